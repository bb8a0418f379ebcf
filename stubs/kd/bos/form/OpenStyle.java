// Stand-in for the host platform (kd.bos): a show parameter's open style.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Modal;
    private String targetKey;

    public ShowType getShowType() { return showType; }

    public void setShowType(ShowType showType) { this.showType = showType; }

    public void setTargetKey(String targetKey) { this.targetKey = targetKey; }
}

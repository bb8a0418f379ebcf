// Stand-in for the host platform (kd.bos): an operation invoked on a form.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String operateType;

    protected AbstractOperate(String operateKey, String operateType) {
        this.operateKey = operateKey;
        this.operateType = operateType;
    }

    public String getOperateKey() { return operateKey; }
}

// Stand-in for the host platform (kd.bos): what to open and how.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String caption;
    private String formName;
    private OperationStatus status;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String pageId = UUID.randomUUID().toString().replace("-", "");
    private String parentPageId;
    private boolean hasRight;

    /** Map keys read: formId, pkId (gives a BillShowParameter), caption, status, customParams. */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p;
        if (map.get("pkId") != null) {
            BillShowParameter b = new BillShowParameter();
            b.setPkId(map.get("pkId"));
            p = b;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId((String) map.get("formId"));
        if (map.get("caption") != null) p.setCaption(String.valueOf(map.get("caption")));
        if (map.get("status") instanceof OperationStatus) p.setStatus((OperationStatus) map.get("status"));
        if (map.get("customParams") instanceof Map) p.setCustomParams((Map<String, Object>) map.get("customParams"));
        return p;
    }

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    public void setCaption(String caption) { this.caption = caption; }

    public String getFormName() { return formName != null ? formName : (caption != null ? caption : formId); }

    public OperationStatus getStatus() { return status; }

    public void setStatus(OperationStatus status) { this.status = status; }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }

    public Map<String, Object> getCustomParams() { return customParams; }

    public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    public void setCustomParams(Map<String, Object> params) {
        if (params != null) customParams.putAll(params);
    }

    public OpenStyle getOpenStyle() { return openStyle; }

    public CloseCallBack getCloseCallBack() { return closeCallBack; }

    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }

    public String getPageId() { return pageId; }

    public void setPageId(String pageId) { this.pageId = pageId; }

    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }

    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
}

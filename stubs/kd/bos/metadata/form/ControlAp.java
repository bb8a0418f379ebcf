// Stand-in for the host platform (kd.bos): control layout metadata (key, id, parent container's id).
package kd.bos.metadata.form;

public class ControlAp<T> {
    private String key;
    private String id;
    private String parentId;

    public ControlAp(String key) { this.key = key; }

    public String getKey() { return key; }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getParentId() { return parentId; }

    public void setParentId(String parentId) { this.parentId = parentId; }
}

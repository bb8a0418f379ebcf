// Stand-in for the host platform (kd.bos): a node of a tree report.
package kd.bos.entity.tree;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() { return id; }

    public String getText() { return text; }

    @Override
    public String toString() { return parentid + " > " + id + " " + text; }
}

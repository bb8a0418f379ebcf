// Stand-in for the host platform (kd.bos): entry rows about to be deleted.
package kd.bos.entity.datamodel.events;

public class BeforeDeleteEntryEventArgs {
    private final String entryKey;
    private final int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteEntryEventArgs(String entryKey, int[] rowIndexs) {
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }

    public boolean isCancel() { return cancel; }
}

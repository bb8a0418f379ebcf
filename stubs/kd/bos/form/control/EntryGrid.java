// Stand-in for the host platform (kd.bos): an entry grid.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(getEntryKey()).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }
}

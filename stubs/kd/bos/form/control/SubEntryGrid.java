// Stand-in for the host platform (kd.bos): a sub-entry grid.
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}

// Stand-in for the host platform (kd.bos): a grid over an entry; selection and focus live in the form model.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public abstract class AbstractGrid extends Control {
    public static class GridState {
        private final int focusRow;
        private final int[] selectedRows;

        public GridState(int focusRow, int[] selectedRows) {
            this.focusRow = focusRow;
            this.selectedRows = selectedRows;
        }

        public int getFocusRow() { return focusRow; }

        public int[] getSelectedRows() { return selectedRows; }
    }

    /** The entry the grid shows: the argument in the metadata, else the control key. */
    public String getEntryKey() { return arg != null ? arg : key; }

    public IDataModel getModel() { return view.getModel(); }

    protected standin.FormModel fm() { return (standin.FormModel) view.getModel(); }

    public void addHyperClickListener(HyperLinkClickListener listener) { listen("hyperlink", listener); }

    public void addRowClickListener(RowClickEventListener listener) { listen("rowclick", listener); }

    public int[] getSelectRows() { return fm().getSelectedRows(getEntryKey()); }

    public void selectRows(int row) { selectRows(new int[] { row }); }

    public void selectRows(int[] rows) { fm().selectRows(getEntryKey(), rows); }

    public GridState getEntryState() {
        return new GridState(fm().getEntryCurrentRowIndex(getEntryKey()), getSelectRows());
    }

    public void clearEntryState() { fm().selectRows(getEntryKey(), new int[0]); }

    public void focusCell(int row, String fieldKey) { fm().setEntryCurrentRowIndex(getEntryKey(), row); }
}

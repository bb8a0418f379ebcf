// Stand-in for the host platform (kd.bos): a join under construction; on/select mutate it, finish runs it.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import standin.MemDataSet;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;
    private String[] mixedSelect;

    public JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    /** One more key pair: a left field equal to a right field. */
    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** Columns taken from the left set and from the right set. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        leftSelect = leftFields;
        rightSelect = rightFields;
        mixedSelect = null;
        return this;
    }

    /** Columns from either side (a name is looked up on the left first). */
    public JoinDataSet select(String[] fields) {
        mixedSelect = fields;
        leftSelect = null;
        rightSelect = null;
        return this;
    }

    public DataSet finish() {
        return MemDataSet.join(left, right, type, on, leftSelect, rightSelect, mixedSelect);
    }
}

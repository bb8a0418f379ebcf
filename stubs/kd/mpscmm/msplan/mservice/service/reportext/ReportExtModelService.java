// Stand-in for the maker's planning module (msplan report extension service): model conversion
// of a report's result set.
package kd.mpscmm.msplan.mservice.service.reportext;

import kd.bos.algo.DataSet;

/**
 * The planning module fits a result set to the report entity's model for its extension fields.
 * Reports here declare no extension fields, so the set comes back as it is: the same columns
 * under the same names, which the batch reports then filter and sort.
 */
public class ReportExtModelService {

    private static final ReportExtModelService INSTANCE = new ReportExtModelService();

    public static ReportExtModelService getInstance() {
        return INSTANCE;
    }

    public DataSet convertDataSet(DataSet dataSet, String reportEntity) {
        return dataSet;
    }
}

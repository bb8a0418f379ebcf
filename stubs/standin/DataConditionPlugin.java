// Stand-in for the maker's manufacturing master-data module (mpdm): the condition dialog mpdm_datacondition.
// Custom params "filter" (a FilterCondition as JSON, may be empty) and "number" (the entity); its entry "rows"
// holds one condition row each; btnok returns {"filter": the rows as FilterCondition JSON, "number"} and closes.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataConditionPlugin extends AbstractFormPlugin {
    private static final String[] COLS = {"fieldname", "comparetype", "value", "logic", "leftbracket", "rightbracket"};

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String filter = (String) getView().getFormShowParameter().getCustomParam("filter");
        if (filter == null || filter.trim().isEmpty()) return;
        for (SimpleFilterRow r : SerializationUtils.fromJsonString(filter, FilterCondition.class).getFilterRow()) {
            int row = getModel().createNewEntryRow("rows");
            Object value = r.getValue() == null || r.getValue().isEmpty() ? null : r.getValue().get(0).getValue();
            Object[] vals = {r.getFieldName(), r.getCompareType(), value, r.getLogic(), r.getLeftBracket(), r.getRightBracket()};
            for (int i = 0; i < COLS.length; i++) getModel().setValue(COLS[i], vals[i], row);
        }
    }

    @Override
    public void click(EventObject e) {
        if (!"btnok".equals(((Control) e.getSource()).getKey())) return;
        List<SimpleFilterRow> rows = new ArrayList<>();
        for (DynamicObject d : getModel().getEntryEntity("rows")) {
            SimpleFilterRow r = new SimpleFilterRow();
            r.setFieldName(d.getString("fieldname"));
            r.setCompareType(d.getString("comparetype"));
            if (d.get("value") != null) r.getValue().add(new FilterValue(d.get("value")));
            if (d.getString("logic") != null) r.setLogic(d.getString("logic"));
            if (d.getString("leftbracket") != null) r.setLeftBracket(d.getString("leftbracket"));
            if (d.getString("rightbracket") != null) r.setRightBracket(d.getString("rightbracket"));
            rows.add(r);
        }
        FilterCondition c = new FilterCondition();
        c.setFilterRow(rows);
        Map<String, Object> data = new HashMap<>();
        data.put("filter", SerializationUtils.toJsonString(c));
        data.put("number", getView().getFormShowParameter().getCustomParam("number"));
        getView().returnDataToParent(data);
        getView().close();
    }
}

/*
 * Carries the use-organization chosen in the product-configuration list filter into the submit
 * operation, and rewrites the result of the savetobomorder operation into one success entry per
 * generated BOM. When the filter container is built, the use-org filter's default id is stored in
 * the page cache. On submit, the live filter value is preferred and the cached default is the
 * fallback, and either is passed as the operation variable useorgIdFilter. After savetobomorder,
 * ids reported back through the operation options replace the stock success ids.
 */
package kd.mmc.pdm.formplugin.productconfig;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @class：ProductConfigureListPlugin
 * @desc： 产品配置列表插件类
 */
public class ProductConfigureListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals("useorg.id", fieldName)) {
                List<Object> defaultValues = filterColumn.getDefaultValues();
                // Without a default there is nothing to cache, and a later submit falls back on
                // whatever the page cache already holds.
                if (defaultValues.isEmpty()) {
                    continue;
                }
                Object defaultValue = defaultValues.get(0);
                // Only the first default is kept, as a string, and this is the value
                // beforeDoOperation falls back on.
                getPageCache().put("useorgIdFilter", defaultValue.toString());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (StringUtils.equals("submit", operate.getOperateKey())) {
            ControlFilters controlFilters = this.getControlFilters();
            Map<String, ControlFilter> filters = controlFilters.getFilters();
            ControlFilter useorg = filters.get("useorg.id");
            // If there is no live use-org filter, or it has no values, the default cached by
            // filterContainerInit is used instead.
            if (null == useorg || useorg.getValue().isEmpty()) {
                String string = getPageCache().get("useorgIdFilter");
                operate.getOption().setVariableValue("useorgIdFilter", string);
            } else {
                // When several orgs are selected, only the first is passed to the operation.
                Object object = useorg.getValue().get(0);
                operate.getOption().setVariableValue("useorgIdFilter", object.toString());
            }
        }

    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (StringUtils.equals("savetobomorder", afterDoOperationEventArgs.getOperateKey())) {
            FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
            OperateOption savetobomorder = source.getOption();
            // The stock success ids are cleared so that only the entries built below are reported.
            afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().clear();
            // The operation signals generated BOMs by setting SuccssSize, and the ids come in
            // SuccssIds separated by ';'. For example, "1001;1002" yields two success entries.
            if (savetobomorder.containsVariable("SuccssSize")) {
                String succssId = savetobomorder.getVariableValue("SuccssIds");
                String[] succssIds = succssId.split(";");
                StringBuilder builder = new StringBuilder();
                for (String string : succssIds) {
                    afterDoOperationEventArgs.getOperationResult().addSuccessPkId(String.format(
                            ResManager.loadKDString("生成订单BOM[%1$s]", "ProductConfigureListPlugin_0",
                                    "mmc-pdm-formplugin", new Object[0]), string));
                    builder.append(string);
                }
                // The notification is shown only when the operation result still counts as
                // successful, with a display time of 10000.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    String successMsg = builder.toString();
                    this.getView()
                            .showSuccessNotification(String.format(
                                    ResManager.loadKDString("生成订单BOM[%1$s],执行成功。",
                                            "ProductConfigureListPlugin_1", "mmc-pdm-formplugin", new Object[0]),
                                    successMsg), 10000);
                }
            }
        }
    }
}

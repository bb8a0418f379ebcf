/*
 * Form plugin for the ECO type. It enables estimatestatusday only when statustype is B, both at
 * load and on each statustype change, and fills group number defaults at load. With group numbers
 * disabled, groupkeytype is hidden and set to C when empty; otherwise ctrlstrategy is set to 5 on
 * every bind.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 *
 * ECO类型
 *
 */
public class EcoTypeEditPlugin extends AbstractFormPlugin {

    /** {@inheritDoc} */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A null statustype is treated as A, which disables the day field.
        String exectype = getModel().getValue("statustype") == null ? "A"
            : getModel().getValue("statustype").toString();
        setDayEnable(exectype);

        if (PlatformUtils.isDisableGroupNo()) {
            // 禁用组号时隐藏组号类型字段
            this.getView().setVisible(Boolean.FALSE, "groupkeytype");

            Object groupkeytype = getModel().getValue("groupkeytype");
            if (groupkeytype == null || "".equals(groupkeytype)) {
                // 默认值为C
                getModel().setValue("groupkeytype", "C");
            }

        } else {
            // 默认值为5
            getModel().setValue("ctrlstrategy", "5");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change entry's new value is read, and a null new value counts as A.
        ChangeData cd = e.getChangeSet()[0];
        Object obj = cd.getNewValue();
        if ("statustype".equals(key)) {
            this.setDayEnable(obj == null ? "A" : obj.toString());
        } else if ("adjustacttime".equals(key)) {

        }
    }


    /**
     * 物料清单状态周期设置天数字段开启/关闭
     * @param value
     */
    public void setDayEnable(String value){
        // Values other than A or B leave the field's enabled state as it was.
        if ("B".equals(value)){
            this.getView().setEnable(Boolean.TRUE, "estimatestatusday");
        }else if ("A".equals(value)){
            this.getView().setEnable(Boolean.FALSE, "estimatestatusday");
        }
    }
}

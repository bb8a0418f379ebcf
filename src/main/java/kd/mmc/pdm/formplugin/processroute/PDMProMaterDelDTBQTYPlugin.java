/*
 * Backs a dialog, built the same way as the sibling plugin, that splits a material quantity for a
 * process step. Opening it loads the passed quantity, unit and fixed scrap, locks the quantity and
 * stores the original fixed scrap in the page cache. Edits follow the same rules: "all" fills the
 * quantity, unchecking it zeroes it, fixed scrap may not exceed the stored value and returns to it
 * when the full quantity is issued. A successful "sure" operation returns allqty, dtbqty, step and
 * fixscrap to the parent page and closes the dialog.
 */
package kd.mmc.pdm.formplugin.processroute;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 替工序投料替代料提交插件
 */
public class PDMProMaterDelDTBQTYPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key=e.getOperateKey();
        OperationResult op=e.getOperationResult();
        // Values go back to the parent only when the sure operation succeeded; otherwise the
        // dialog stays open.
        if("sure".equals(key)&&op.isSuccess()){
            Map<String,Object> map = new HashMap<>();
            Object allqty = getModel().getValue("allqty");//全部领料
            Object dtbqty = getModel().getValue("dtbqty");//投料数量
            Object step = getModel().getValue("step");//工序区间
            Object fixscrap = getModel().getValue("fixscrap");//需要携带过去的 固定损耗
            map.put("allqty",allqty);
            map.put("dtbqty",dtbqty);
            map.put("step",step);
            map.put("fixscrap",fixscrap);
            this.getView().returnDataToParent(map); // 把值带回父页面
            this.getView().close();
        }

    }

    /**
     * 数据已绑定到页面，但是界面数据未加载完成
     * @param e EventObject
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 触发时机：在“新增”单据时，触发该事件
     * 1:新建单据进入表单时，触发该事件。
     * 2:点“新增下张”时，触发该事件。
     * @param e EventObject
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Custom parameters from the parent supply unit, qty, fixscrap and usagetype; qty is read
        // through its text form into a BigDecimal.
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        String unit = (String)map.get("unit");
        BigDecimal qty = new BigDecimal(this.getView().getFormShowParameter().getCustomParam("qty").toString());//数量
        this.getModel().setValue("qty", qty);
        this.getModel().setValue("unit", unit);
        Object fixscrap = map.get("fixscrap");
        if(fixscrap != null){
            String fixscrapStr = fixscrap.toString();
            this.getModel().setValue("fixscrap", new BigDecimal(fixscrapStr));
            // The original fixed scrap, stored as text, acts as the ceiling and the restore value
            // in propertyChanged.
            this.getPageCache().put("fixscrap", fixscrapStr);
        }
        // The quantity is fixed by the parent, so the field is made read-only.
        this.getView().setEnable(Boolean.FALSE, new String[]{"qty"});
        String usageType = (String)this.getView().getFormShowParameter().getCustomParam("usagetype");
        //如果是"组合" 则显示工序区间
        if("C".equals(usageType)){
            this.getView().setVisible(Boolean.TRUE, new String[]{"step"});
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"step"});
        }
    }

    /**
     * 值变化事件
     * @param e PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A checked allqty makes dtbqty equal the full qty, even if the user then types a
        // different dtbqty.
        if ("allqty".equals(key) || "dtbqty".equals(key)) {
            Boolean allqty = (Boolean) this.getModel().getValue("allqty");
            if (allqty) {
                BigDecimal qty = (BigDecimal) this.getModel().getValue("qty");
                this.getModel().setValue("dtbqty", qty);
            } else {
                // Zeroing happens only when allqty itself is unchecked, not on dtbqty edits.
                if ("allqty".equals(key)) {
                    this.getModel().setValue("dtbqty", Integer.valueOf(0));
                }
            }
            this.getView().updateView();
        }else if ("fixscrap".equals(key)){
            // Example: stored fixed scrap 5 and new entry 6 shows the tip and sets the field back
            // to 5; an entry of 4 is kept.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            String fixscrap = this.getPageCache().get("fixscrap");
            if(newValue != null && fixscrap != null){
                BigDecimal newFixScrap = new BigDecimal(newValue.toString());
                BigDecimal fixScrapFlag = new BigDecimal(fixscrap);
                if(newFixScrap.compareTo(fixScrapFlag) > 0){
                    this.getView().showTipNotification(ResManager.loadKDString("固定损耗分配数量不可大于当前固定损耗",
                            "PDMProMaterDelDTBQTYPlugin_0",
                            "mmc-pdm-formplugin", new Object[0]));
                    // Wrapping the reset in beginInit/endInit stops it from firing propertyChanged
                    // again.
                    this.getModel().beginInit();
                    this.getModel().setValue("fixscrap", fixScrapFlag);
                    this.getModel().endInit();
                }
            }
        }
        // Example: qty 8 and dtbqty 8 means the whole quantity is issued, so fixed scrap is reset
        // to the full stored value.
        if("dtbqty".equals(key) || "fixscrap".equals(key)){
            BigDecimal qty = (BigDecimal) this.getModel().getValue("qty");
            BigDecimal dtbqty = (BigDecimal) this.getModel().getValue("dtbqty");
            if(dtbqty.compareTo(qty) == 0){
                String fixscrap = this.getPageCache().get("fixscrap");
                if(fixscrap != null){
                    BigDecimal fixScrapFlag = new BigDecimal(fixscrap);
                    this.getModel().setValue("fixscrap", fixScrapFlag);
                }
            }
        }
    }

}

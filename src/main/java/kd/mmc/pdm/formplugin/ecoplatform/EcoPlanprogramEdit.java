/*
 * Bill plugin that empties the pentryentity entry just before the save and submit operations run.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 *
 * ECO计划方案编辑插件，保存或提交前清空pentryentity分录
 *
 */
public class EcoPlanprogramEdit extends AbstractBillPlugIn {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The event source is cast to AbstractOperate to read the operation key, and any other key
        // leaves the entry untouched.
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        if ("save".equals(key) || "submit".equals(key)) {
            this.getModel().deleteEntryData("pentryentity");
        }
    }
}

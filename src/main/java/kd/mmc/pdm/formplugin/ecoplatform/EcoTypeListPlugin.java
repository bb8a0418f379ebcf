/*
 * Handles the "setdefault" operation on the change-type list, so that at most the chosen record of
 * pdm_ecotype keeps isdefault set. beforeDoOperation checks the single selected row: it must not
 * already be the default and its enable value must be "1". If another record is already the
 * default, it cancels the run and asks the user to confirm. On Yes, confirmCallBack runs the
 * operation again with an "afterconfirm" option that skips these checks. afterDoOperation then
 * sets the flag on the selected record, clears it on every other default, saves them and refreshes
 * the list.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 变更类型
 *
 */
public class EcoTypeListPlugin extends AbstractListPlugin {

   // 日志
    private static Log logger = LogFactory.getLog(EcoTypeListPlugin.class);
   //设置默认
    private static String OP_SETDEFAULT = "setdefault";

   //列表控件标识
    private static final String BILLLISTAP = "billlistap";

    /**
     * 操作前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
      //获取当前操作
        FormOperate operate = (FormOperate) args.getSource();
        //获取当前操作标识
        String operateKey = operate.getOperateKey();
        //点击设置默认按钮
        if (OP_SETDEFAULT.equals(operateKey)) {
          //定义公共大字符串值对象
            RefObject<String> afterConfimObj = new RefObject();
          //获取操作的TrygetVariableValue，看看是否定义过
            if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfimObj)) {
                // The variable is only present when confirmCallBack re-invokes the operation after
                // the user answered Yes, so the checks below are skipped on that second pass. The
                // selection is read again in afterDoOperation.
                return;
            }
          //根据控件标识获取列表
            BillList billlistap = (BillList) this.getView().getControl("billlistap");
            //获取当前选中行
            ListSelectedRowCollection selectedRowCollection = billlistap.getSelectedRows();
            // 选择了多行时，进行提示
            int rows = selectedRowCollection.size();
            // Anything other than exactly one row is rejected. afterDoOperation takes reservecids[0]
            // as the new default.
            if (rows != 1) {
              //设置默认，提示语
                String tip = ResManager.loadKDString("设置默认只能单行操作。", "EcoTypeListPlugin_01", "mmc-pdm-formplugin");
              //提示只能单行操作
                this.getView().showTipNotification(tip);
                // Cancelling here stops the operation, so the default-switching step in
                // afterDoOperation is not reached for a bad selection.
                args.setCancel(true);
                return;
            }
          //获取选择行的ID
            Object[] reservecids = selectedRowCollection.getPrimaryKeyValues();
          //将ID和in条件比较
            QFilter f = new QFilter("id", "in", (Object) reservecids);
          //加载动态对象
            DynamicObject ecoType = BusinessDataServiceHelper.loadSingle("pdm_ecotype", "id,number,isdefault,status,enable", new QFilter[]{f});
          //看看isdefault是否是TRUE
            if (ecoType.getBoolean("isdefault")) {
              //已经设置为默认，请勿重复操作
                String tip = String.format(ResManager.loadKDString("变更类型[%1$s]，已设置为默认，请勿重复操作。", "EcoTypeListPlugin_02", "mmc-pdm-formplugin"), ecoType.getString("number"));
                // Re-selecting the record that is already the default is refused, so no pointless
                // save is run.
                this.getView().showTipNotification(tip);
                args.setCancel(true);
                return;
            }
          //如果类型不为可用状态，则提示不允许设置为默认值
            if(!"1".equals(ecoType.getString("enable"))){
                // Only the string "1" in enable passes; any other value, including a missing one,
                // blocks setting the default.
                String tip = String.format(ResManager.loadKDString("变更类型[%1$s]，使用状态不等于可用，不允许设置为默认值。", "EcoTypeListPlugin_03", "mmc-pdm-formplugin"), ecoType.getString("number"));
                this.getView().showTipNotification(tip);
                args.setCancel(true);
                return;
            }
          //查询isdefault为TRUE的类型设置为默认
            f = new QFilter("isdefault", "=", true);
          //加载动态对象
            ecoType = BusinessDataServiceHelper.loadSingle("pdm_ecotype", "id,number,createorg.name", new QFilter[]{f});
          //如果有默认，则提示重新设置
            if (ecoType != null) {
              //创建组织已设置默认的变更类型，是否重新设置？
                String tip = String.format(ResManager.loadKDString("创建组织:[%1$s]已设置默认的变更类型[%2$s],是否需要重新设置?", "EcoTypeListPlugin_04", "mmc-pdm-formplugin"), ecoType.getDynamicObject("createorg").getString("name"), ecoType.getString("number"));
                // The callback id equals the operation key, which is how confirmCallBack tells
                // this answer apart from other message boxes.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(OP_SETDEFAULT, this);
              //再次弹出对话框
                this.getView().showConfirm(tip, MessageBoxOptions.YesNo, confirmCallBackListener);
                // The run is cancelled even when the user will say Yes, because the confirmed run
                // comes from the re-invocation. When no default exists yet, this branch is skipped
                // and the operation goes straight on to afterDoOperation.
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Does the actual switch after the operation has run. It re-reads the list selection, so it
     * relies on the same single row still being selected as when it was checked.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        String key = args.getOperateKey();
        if (OP_SETDEFAULT.equals(key)) {
            ListSelectedRowCollection selectedRowCollection = billlistap.getSelectedRows();
            //获取选中行的主键值
            Object[] reservecids = selectedRowCollection.getPrimaryKeyValues();
            //id等于选中行的主键值
            QFilter f1 = new QFilter("id", "in", (Object) reservecids);
            //或默认是是TRUE的数据
            QFilter f2 = new QFilter("isdefault", "=", true);
            // Or-ing the filters loads the selected record and all current defaults in one query.
            // For example, with id 7 selected and id 3 the current default, both are loaded; 7
            // gets true and 3 gets false.
            f1.or(f2);
            //加载动态对象集合
            DynamicObject[] ecoTypes = BusinessDataServiceHelper.load("pdm_ecotype", "id,number,isdefault", new QFilter[]{f1});
            // Objects.equals compares the loaded key with the selected key, so both must have the
            // same boxed type to match.
            for (DynamicObject ecoType : ecoTypes) {
              //如果选中是默认的单据
                if (Objects.equals(ecoType.getPkValue(), reservecids[0])) {
                  //设置为默认
                    ecoType.set("isdefault", true);
                } else {
                  //取消默认
                    ecoType.set("isdefault", false);
                }
            }
            // All loaded records are written in one update, so the old default is cleared in the
            // same save that sets the new one.
            SaveServiceHelper.update(ecoTypes);
            getView().showSuccessNotification(ResManager.loadKDString("设置默认值成功.", "EcoTypeListPlugin_05", "mmc-pdm-formplugin"));
            // The refresh makes the list show the new isdefault values.
            billlistap.refresh();
        }
    }

    /**
     * Only a Yes answer re-runs the operation. On No nothing happens, because the first run was
     * already cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (OP_SETDEFAULT.equals(callBackId)) {
          //选中的按钮的ID
            MessageBoxResult result = messageBoxClosedEvent.getResult();
          //如果点击是确定
            if (MessageBoxResult.Yes.equals(result)) {
              //创建一个OperateOption
                final OperateOption option = OperateOption.create();
              //变更值
                option.setVariableValue("afterconfirm", "true");
              //再次调用设置默认操作
                this.getView().invokeOperation(OP_SETDEFAULT, option);
            }
        }
    }
}

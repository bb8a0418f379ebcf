/*
 * Form plugin for the ECO estimate result view. It opens source and supply bills read-only in a
 * new main tab, shows the update result message in a modal dialog, and keeps the supply bill
 * number from being edited. Entry hyperlink clicks and clicks on the supplybillno field both get a
 * form id from the bill type's billformid, then pass it with the bill id to openBillInfoShowPage.
 * propertyChanged writes back the old supply bill number, using a page cache flag so its own
 * write-back is ignored. beforeClosed clears the change marks on the two clickable fields, and
 * afterBindData hides the group number fields when group numbers are disabled.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 *
 * ECO评估结果表单插件
 *
 */
public class EcoEstimateResultPlugin extends AbstractFormPlugin
        implements HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(EcoEstimateResultPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both header fields act as clickable links, and their clicks arrive in click below.
        addClickListeners("supplybillno");
        addClickListeners("updateecoresultmsg");

        // 监听超链接点击事件
        EntryGrid grid = this.getControl("entryentity");
        // Hyperlink cells in the entryentity grid report to hyperLinkClick on this plugin.
        grid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        if ((e == null) || (e.getFieldName() == null)) {
            return;
        }
        String fieldName = e.getFieldName();
        // Only the requirebillno column is handled, and hyperlinks on any other field do nothing.
        if ("requirebillno".equals(fieldName)) {// 引用来源单据编号
            int rowIndex = e.getRowIndex();
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity",
                    rowIndex);
            if (dynamicObject == null) {
                return;
            }
            Long reqBillId = dynamicObject.getLong("requirebillid");
            // An id that PlatformUtils.isNullLong rejects stops the jump before the bill type is
            // read.
            if (PlatformUtils.isNullLong(reqBillId)) {
                return;
            }

            DynamicObject billType = dynamicObject.getDynamicObject("requirebilltype");
            // The target form id is the primary key of the billformid object on the row's source
            // bill type. An empty id ends without opening anything.
            String entityName = (String) ((DynamicObject) billType.getDynamicObject("billformid"))
                    .getPkValue();
            if (StringUtils.isEmpty(entityName)) {
                return;
            }
            openBillInfoShowPage(entityName, reqBillId);
        }
    }

    /**
     * 打开查看页面
     *
     * @param billNumber formindentifier
     * @param billId 单据内码
     */
    public void openBillInfoShowPage(String billNumber, Long billId) {
        // Opens the bill given by form id and primary key in a new main tab, in view status, so it
        // cannot be edited there.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(billNumber);
        showParameter.setPkId(billId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);

        this.getView().showForm(showParameter);
    }

    /**
     * 属性值变化后触发此事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The flag is kept as a string in the page cache. It is set to true just before this
        // method writes the old value back, so a change event raised by that write-back returns
        // here instead of looping.
        Object isIgnoreChangeListener = this.getPageCache().get("isIgnoreChangeListener");
        if ("true".equals(isIgnoreChangeListener)) {// 是否忽略监听值变化，是：true；否：false
            return;
        }

        ChangeData[] changeDatas = e.getChangeSet();
        IDataEntityProperty dataEntityProperty = e.getProperty();
        String propertyName = dataEntityProperty.getName();
        if (MMCUtils.isEmptyString(propertyName)) {
            return;
        }

        // changeData有多条，要使用第一条
        ChangeData changeData = changeDatas[0];
        // Only the first change entry's old value is used, and a null entry gives null.
        Object propertyOldValueObj = changeData == null ? null : changeData.getOldValue();
        // Any edit to supplybillno is undone: the old value is written back and the field
        // repainted, so typing X over Y leaves Y.
        if (propertyName.equalsIgnoreCase("supplybillno")) {// 供应单据编号
            this.getPageCache().put("isIgnoreChangeListener", "true");
            this.getModel().setValue("supplybillno", propertyOldValueObj);
            this.getView().updateView("supplybillno");
            // Reset to false so later edits are handled again.
            this.getPageCache().put("isIgnoreChangeListener", "false");
        }
    }

    /**
     * 单据关闭前处理
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 供应单据编号
        int ordinal = this.getModel().getProperty("supplybillno").getOrdinal();
        // Clearing the business-changed mark on supplybillno by its property ordinal keeps the
        // value written back in propertyChanged from marking the data as changed when the form
        // closes.
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);

        // updateecoresultmsg gets the same treatment, since it is also a clickable field.
        ordinal = this.getModel().getProperty("updateecoresultmsg").getOrdinal();
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
    }

    /**
     * {@inheritDoc}
     *
     * @param event
     * @see kd.bos.form.plugin.AbstractFormPlugin#click(java.util.EventObject)
     */
    @Override
    public void click(EventObject event) {
        super.click(event);

        if (event == null) {
            return;
        }
        Control srcC = null;
        Object srcObj = event.getSource();

        // Only a Control source yields a key. Any other source leaves srcKey null, and the method
        // returns below.
        srcC = (srcObj instanceof Control) ? (Control) srcObj : null;
        String srcKey = (srcC == null) ? null : srcC.getKey();

        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }

        if (StringUtils.isBlank(srcKey)) {
            return;
        }

        if ("supplybillno".equalsIgnoreCase(srcKey)) {// 供应单据编号
            // Header version of the row jump in hyperLinkClick. It reads supplybillid and
            // supplybilltype from the header instead of row fields.
            Long billId = (Long) this.getModel().getValue("supplybillid");
            if (PlatformUtils.isNullLong(billId)) {
                return;
            }

            DynamicObject billType = (DynamicObject) this.getModel().getValue("supplybilltype");
            String entityName = (String) ((DynamicObject) billType.getDynamicObject("billformid"))
                    .getPkValue();
            if (StringUtils.isEmpty(entityName)) {
                return;
            }
            openBillInfoShowPage(entityName, billId);
        } else if ("updateecoresultmsg".equalsIgnoreCase(srcKey)) {// 更新结果信息
            // A null or empty message opens no dialog.
            String msg = (String) this.getModel().getValue("updateecoresult");

            // 弹窗显示更新结果信息
            if (!StringUtils.isEmpty(msg)) {
                FormShowParameter showParameter = new FormShowParameter();
                // The text reaches the pdm_ecologdetial dialog as the custom parameter msgString,
                // and the close callback uses the same form id as its action id.
                showParameter.setFormId("pdm_ecologdetial");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.setCustomParam("msgString", msg);
                showParameter.setCloseCallBack(new CloseCallBack(this, "pdm_ecologdetial"));
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param e
     * @see kd.bos.form.plugin.AbstractFormPlugin#afterBindData(java.util.EventObject)
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Depends on a platform-wide setting, so the same form shows or hides these fields for
        // every record.
        if (PlatformUtils.isDisableGroupNo()) {
            // 禁用组号时隐藏组号相关字段
            this.getView().setVisible(Boolean.FALSE, "groupkeynumbers", "entrygroupno",
                    "requiregroupkey", "groupnokey");
        }

    }
}

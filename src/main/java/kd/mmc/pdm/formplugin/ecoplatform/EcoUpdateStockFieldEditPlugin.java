/*
 * An edit form plugin for the auto-check type that stops the "deleteentry" operation when any
 * selected row of the entry grid is flagged as a system preset. The registerListener,
 * afterCopyData and beforeDeleteEntry overrides only call the base class.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

 /**
  * 自动检测类型编辑页面插件
  *
  */
public class EcoUpdateStockFieldEditPlugin extends AbstractFormPlugin {

     // 日志
     private static final Log log = LogFactory.getLog(EcoUpdateStockFieldEditPlugin.class);
     // 业务对象标识
     private static final String FIELD_OBJECTENTITY = "bizobject";
     // 系统默认
     private static final String FIELD_SYSDEFALUT = "sysdefault";
     //字段编码
     private static final String FIELD_FIELDNUMBER = "fieldnumber";
     //字段名称
     private static final String FIELD_FIELDNAME = "fieldname";
     //系统默认
     private static final String FIELD_ENTRYSYSDEFALUT = "entrysysdefault";

     /**
      * The key of the entry grid whose selected rows are checked before a delete.
      */
     private static final String KEY_ENTRYENTITY = "entryentity";

     /**
      * 注册监听器
      * @param e
      */
     @Override
     public void registerListener(EventObject e) {
          super.registerListener(e);
     }

     /**
      * 拷贝数据，在调用拷贝方法后，其他插件可重写该方法增加额外的操作
      * @param e
      */
     @Override
     public void afterCopyData(EventObject e) {
          super.afterCopyData(e);
     }

     /**
      * 删除分录行前触发
      * @param e
      */
     @Override
     public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
          super.beforeDeleteEntry(e);
     }

     @Override
     public void beforeDoOperation(BeforeDoOperationEventArgs args) {
          super.beforeDoOperation(args);
          FormOperate formOperate = (FormOperate)args.getSource();
          String operateKey = formOperate.getOperateKey();
          //删除行
          if("deleteentry".equalsIgnoreCase(operateKey)){
               // The grid control gives the selected row indexes, and those indexes are used to
               // read the flag from the model.
               EntryGrid entryGrid = this.getView().getControl(KEY_ENTRYENTITY);
               //选择的行
               int[] selectRows = entryGrid.getSelectRows();
               //循环选择的行
               for(int i=0;i<selectRows.length;i++){
                    // Each index refers to a row in the entry, so getValue reads that row's
                    // entrysysdefault flag.
                    int row = selectRows[i];
                    //如果为系统默认则提示不允许删除
                    if((Boolean)this.getModel().getValue(FIELD_ENTRYSYSDEFALUT,row)){
                         String tip = ResManager.loadKDString("系统预置的数据不允许删除","EcoUpdateStockFieldEditPlugin_01","mmc-pdm-formplugin");
                         this.getView().showTipNotification(tip);
                         // One flagged row cancels the whole delete, so none of the selected rows
                         // is removed. The loop does not stop at the first hit, so the notice is
                         // shown once for each flagged row.
                         args.setCancel(true);
                    }
               }
          }
     }
}

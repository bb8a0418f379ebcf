package kd.mmc.pdm.formplugin.batchmftbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.bom.batchmftbom.MFTBOMLogEntry;
import kd.mmc.pdm.common.util.MMCUtils;

public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener,
    BeforeF7SelectListener, HyperLinkClickListener {
  private static final Log logger = LogFactory.getLog(BatchMFTBomRangeEditPlugin.class);
  private List<String> modifyField = new ArrayList<>();
  private String changeTypeParam = "A";
  /**
   * This date is taken when the plugin instance is created, not when each row is added.
   */
  private Date effectiveDate = new Date();
  private final static Object LocaleDynamicObjectCollection;

  static {
    LocaleDynamicObjectCollection = null;
  }

  /**
   * Returns null for a null object, an empty property name, a non-locale collection, a missing
   * current locale, or when no row has a locale id.
   */
  public static LocaleString LocaleDynamicObjectCollectionToLocaleString(Object ldocObj,
      String propName) {
    if (ldocObj == null || StringUtils.isEmpty(propName)) {
      return null;
    }
    LocaleString ls = new LocaleString();
    LocaleDynamicObjectCollection ldoc =
        (LocaleDynamicObjectCollection) ((ldocObj instanceof LocaleDynamicObjectCollection)
            ? ldocObj : null);
    IDataEntityProperty localeDEP = ((ldoc == null) ? null : ldoc.getLocaleIdProperty());
    String localeDEPName = ((localeDEP == null) ? null : localeDEP.getName());
    int ldocSize = ((ldoc == null) ? 0 : ldoc.size());
    Object localeIDObj =
        ((ldoc == null || localeDEP == null) ? null : ldoc.getCurrentLocaleValue(localeDEP));
    String localeID = ((localeIDObj == null) ? null : localeIDObj.toString());
    // The current locale value only decides whether to copy anything. Every row with a non-empty
    // locale id is copied, whatever its language.
    if (!StringUtils.isEmpty(localeID)) {
      // 按语言标识收集每一行的多语言文本
      for (int ldocIndex = 0; ldocIndex < ldocSize && ldoc != null && !ldoc.isEmpty(); ldocIndex ++) {
        DynamicObject ldo = (DynamicObject) ldoc.get(ldocIndex);
        if (ldo != null && !StringUtils.isEmpty(localeDEPName)) {
          String tmpLocaleID = ldo.getString(localeDEPName);
          if (!StringUtils.isEmpty(tmpLocaleID)) {
            String localeText = ldo.getString(propName);
            ls.setItem(tmpLocaleID, localeText);
          }
        }
      }
    }
    return ls.size() == 0 ? null : ls;
  }

  /**
   * Returns null when the object is not an OrmLocaleValue or has no non-empty keys. Keys with
   * empty text are skipped.
   */
  public static LocaleString OrmLocaleValueToLocaleString(Object olvObj) {
    if (olvObj == null) {
      return null;
    }
    LocaleString ls = new LocaleString();
    OrmLocaleValue olv = (OrmLocaleValue) ((olvObj instanceof OrmLocaleValue) ? olvObj : null);
    Set olvKeySet = ((olv == null) ? null : olv.keySet());
    Iterator olvIterator = ((olvKeySet == null) ? null : olvKeySet.iterator());
    if (olvIterator != null) {
      while (olvIterator.hasNext()) {
        Object olvKeyObj = olvIterator.next();
        String olvKey = ((olvKeyObj == null) ? null : olvKeyObj.toString());
        if (!StringUtils.isEmpty(olvKey)) {
          String olvValue = olv.get(olvKey);
          ls.setItem(olvKey, olvValue);
        }
      }
    }
    return ls.size() == 0 ? null : ls;
  }

  /**
   * New rows on setupentry get no defaults.
   */
  public void afterAddRow(AfterAddRowEventArgs event) {
    IFormView fv = getView();
    IDataModel dm = getModel();
    String epName = event.getEntryProp().getName();
    RowDataEntity[] rdes = event.getRowDataEntities();
    if (rdes == null || rdes.length == 0) {
      return;
    }
    IPageCache pc = getPageCache();
    // 新增行数
    int rdesSize = rdes.length;
    switch (epName) {
      case "entry": {
        // 基本信息
        addRowEntry(fv, dm, rdes, rdesSize);
      }
      break;
      case "qtyentry": {
        // 批量信息
        addRowQtyEntry(fv, dm, pc, rdesSize, rdes);
      }
      break;
      case "setupentry": {
        // 设变和替代
      }
      break;
      default:
        break;
    }
  }

  // 添加行时给生效日期赋值
  private void addRowEntry(IFormView fv, IDataModel dm, RowDataEntity[] rdes, int rdesSize) {
    if (fv == null || dm == null) {
      return;
    }
    if (rdesSize < 1) {
      return;
    }
    for (int i = 0; i < rdes.length; i ++) {
      int index = rdes[i].getRowIndex();
      dm.setValue("entryvaliddate", effectiveDate, index);
      fv.updateView("entryvaliddate", index);
      // 设置默认变更类型并初始化控件状态
      if (!StringUtils.isEmpty(changeTypeParam)) {
        dm.setValue("changetype", changeTypeParam, index);
        fv.updateView("changetype", index);
        initCotrolStatus(changeTypeParam, fv, dm, index);
      }
    }
  }

  private void addRowQtyEntry(IFormView fv, IDataModel dm, IPageCache pc, int rdesSize,
      RowDataEntity[] rdes) {
    if (fv == null || dm == null || rdes == null || rdes.length == 0) {
      return;
    }
    // 获取批量信息分录行数
    int qtyEntryRowCount = 1;
    qtyEntryRowCount = dm.getEntryRowCount("qtyentry");
    BigDecimal maxQtyEntryBatchEndQty = BigDecimal.ZERO;
    // 新增行除外，获取前面的最大批量结束数量
    for (int qtyRowIndex = 0; qtyRowIndex < qtyEntryRowCount; qtyRowIndex ++) {
      // Only rows already present before this add are scanned, which assumes the new rows sit at
      // the end. With 5 rows after adding 2, rows 0 to 2 are scanned.
      if (qtyRowIndex < (qtyEntryRowCount - rdesSize)) {
        BigDecimal qtyEntryBatchEndQty = MMCUtils.getDataModelBigDecimalData(dm,
            "qtyentrybatchendqty", qtyRowIndex, BigDecimal.ZERO);
        if (qtyEntryBatchEndQty.compareTo(maxQtyEntryBatchEndQty) > 0) {
          maxQtyEntryBatchEndQty = qtyEntryBatchEndQty;
        }
      }
    }
    for (int i = 0; i < rdes.length; i ++) {
      DynamicObject entryqtyDObjData =
          MMCUtils.getDataModelDynamicObjectData(dm, "entrymaterial_qty");
      Long entryMDOPK = getDynamicObjectLongPK(entryqtyDObjData);
      // 从页面缓存获取该物料的损耗率
      BigDecimal wastagerate = BigDecimal.ZERO;
      // The cache key is "wastagerate-" plus the material primary key, which is -1 when no
      // material is selected or its key is not a Long. Non-numeric cached text makes the
      // BigDecimal constructor throw.
      String wastratestr = pc.get("wastagerate-" + entryMDOPK);
      if (StringUtils.isNotEmpty(wastratestr)) {
        wastagerate = new BigDecimal(wastratestr);
      }
      dm.setValue("qtyentryscraprate", wastagerate, qtyEntryRowCount - 1);
      DynamicObject rowDO = rdes[i].getDataEntity();
      int rowIndex = rdes[i].getRowIndex();
      // Start and end quantities are set with both the model and the row in init mode, so the grid
      // is refreshed with updateView after endInit.
      dm.beginInit();
      rowDO.beginInit();
      // Each new row starts where the previous highest end left off and spans one unit. With a max
      // end of 10, two new rows get 10–11 and 11–12, because line 198 carries each end forward to
      // the next row.
      BigDecimal newQtyEntryBatchStartQty = maxQtyEntryBatchEndQty.add(BigDecimal.ZERO);
      dm.setValue("qtyentrybatchstartqty", newQtyEntryBatchStartQty, rowIndex);
      BigDecimal newQtyEntryBatchEndQty = newQtyEntryBatchStartQty.add(BigDecimal.ONE);
      dm.setValue("qtyentrybatchendqty", newQtyEntryBatchEndQty, rowIndex);
      maxQtyEntryBatchEndQty = newQtyEntryBatchEndQty;
      rowDO.endInit();
      dm.endInit();
      fv.updateView("qtyentrybatchstartqty", rowIndex);
      fv.updateView("qtyentrybatchendqty", rowIndex);
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs event) {
    super.afterDoOperation(event);
    OperationResult or = event.getOperationResult();
    // Any error or validation message from the operation stops all tab refreshing.
    List evInfoList = ((or == null) ? null : or.getAllErrorOrValidateInfo());
    if (evInfoList != null && !evInfoList.isEmpty()) {
      return;
    }
    String opKey = event.getOperateKey();
    if (StringUtils.isEmpty(opKey)) {
      return;
    }
    Tab entryTab = getControl("tab_entry");
    String tabPageKey = ((entryTab == null) ? null : entryTab.getCurrentTab());
    EntryGrid entryGrid = getControl("entry");
    AbstractGrid.GridState entryGS = ((entryGrid == null) ? null : entryGrid.getEntryState());
    // -1 means there is no grid or no focused row. The three flex tabs are refreshed only with a
    // real row, but -1 is passed through for the match-control and characteristic-rule tabs.
    int entryRowIndex = ((entryGS == null) ? -1 : entryGS.getFocusRow());
    if (StringUtils.isNotEmpty(tabPageKey)) {
      if (("tabpage_entrycontrol".equalsIgnoreCase(tabPageKey)
          || "tabpage_qtyentry".equalsIgnoreCase(tabPageKey)
          || "tabpage_setupentry".equalsIgnoreCase(tabPageKey)) && entryRowIndex >= 0) {
        String pageFlex = getTabFlexName(tabPageKey);
        // 切换上下分录行时刷新对应页签信息
        if (opKey.equalsIgnoreCase("nextentry") || opKey.equalsIgnoreCase("preventry")) {
          BatchBomRangePropertyChange.updateTabPage(pageFlex, true, getView(), getModel());
        } else {
          BatchBomRangePropertyChange.updateTabPage(pageFlex, false, getView(), getModel());
        }
      }
      if ("tabpage_matchctlentry".equalsIgnoreCase(tabPageKey)
          || "tabpage_chararule".equalsIgnoreCase(tabPageKey)) {
        // 更新表格展示信息
        BatchBomEditBusiness.showTabPage(getView(), getModel(), entryRowIndex, tabPageKey);
      }
    }
  }

  /**
   * Returns null for any tab without a flex panel. It is only called with the three keys listed
   * here.
   */
  private String getTabFlexName(String tabPageKey) {
    String pageFlex;
    switch (tabPageKey) {
      case "tabpage_entrycontrol":
        pageFlex = "flex_entrycontrol";
        break;
      case "tabpage_qtyentry":
        pageFlex = "flex_qtyentry";
        break;
      case "tabpage_setupentry":
        pageFlex = "flex_setupentry";
        break;
      default:
        pageFlex = null;
        break;
    }
    return pageFlex;
  }

  /**
   * 从单据体行对象获取主键字段值
   *
   * @param dynamicObj 单据体行对象
   * @return 主键值，对象为空或主键不是Long时返回-1
   */
  public static Long getDynamicObjectLongPK(DynamicObject dynamicObj) {
    if (dynamicObj == null) {
      return -1L;
    }
    Object pkValue = dynamicObj.getPkValue();
    if (pkValue instanceof Long) {
      return (Long) pkValue;
    }
    return -1L;
  }

  /**
   * 写Bom变更日志明细
   */
  private MFTBOMLogEntry writeLogEntry(DynamicObject bomDO, DynamicObject changeEntry,
      StringBuilder logEntryErrorMsg) {
    if (bomDO == null) {
      return null;
    }
    MFTBOMLogEntry logEntry = new MFTBOMLogEntry();
    Long bomId = MMCUtils.getDynamicObjectPK(bomDO);
    logEntry.setBomid(bomId);
    String bomNumber = MMCUtils.getDynamicObjectStringData(bomDO, "number");
    logEntry.setBomnum(bomNumber);
    DynamicObject materialInfoDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "material");
    DynamicObject materialDO =
        MMCUtils.getDynamicObjectDynamicObjectData(materialInfoDO, "masterid");
    Long materialInfoId = MMCUtils.getDynamicObjectPK(materialInfoDO);
    String materialNumber = MMCUtils.getDynamicObjectStringData(materialDO, "number");
    // Material id, number and name are filled only when the material has a master record.
    if (materialDO != null) {
      OrmLocaleValue materialName =
          (OrmLocaleValue) MMCUtils.getDynamicObjectLocaleStringData(materialDO, "name");
      logEntry.setBommaterialid(materialInfoId);
      logEntry.setBommaterialnumber(materialNumber);
      logEntry.setBommatername(materialName);
    }
    MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "masterid");
    MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "version");
    DynamicObject bomauxpropertyDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "auxproperty");
    Long bomauxpropertyId = MMCUtils.getDynamicObjectPK(bomauxpropertyDO);
    logEntry.setBomauxpropertyid(bomauxpropertyId);
    // 存在报错信息设置为失败，否则成功
    if (logEntryErrorMsg != null && !StringUtils.isEmpty(logEntryErrorMsg)) {
      logEntry.setChangestatus("B");
      logEntry.setExeresult(logEntryErrorMsg);
    } else {
      logEntry.setChangestatus("A");
      logEntry.setExeresult(
          new StringBuilder(ResManager.loadKDString("变更成功", "BatchMFTBomRangeEditPlugin_64", "mmc-pdm-formplugin", new Object[0])));
    }
    return logEntry;
  }

  /**
   * 写变更日志主体
   */
  private void writeChangeBomLog(DynamicObjectCollection changeEntryDOC,
      List<MFTBOMLogEntry> logEntryList, Date changeDate, Long orgId) {
    // Nothing is written for null or empty change rows or a null list. An empty list still saves a
    // header with no detail rows.
    if (changeEntryDOC == null || changeEntryDOC.isEmpty() || logEntryList == null) {
      return;
    }
    
    ORM orm = ORM.create();
    DynamicObject batchMFTBomLogDO = orm.newDynamicObject("pdm_batchmftbomlog");
    RequestContext curUserID = RequestContext.getOrCreate();
    Long userId = curUserID.getCurrUserId();
    batchMFTBomLogDO.set("orgchange", orgId);
    // 创建组织取变更组织
    batchMFTBomLogDO.set("createorg", orgId);
    batchMFTBomLogDO.set("createorg_id", orgId);
    // 创建人、修改人取当前登录用户
    batchMFTBomLogDO.set("creator", userId);
    batchMFTBomLogDO.set("modifier", userId);
    batchMFTBomLogDO.set("modifytime", changeDate);
    // 创建时间取变更时间
    batchMFTBomLogDO.set("createtime", changeDate);
    batchMFTBomLogDO.set("createtime", changeDate);
    batchMFTBomLogDO.set("updatetype", "A");
    // The log type comes from the first change row only.
    if (changeEntryDOC.size() > 0) {
      DynamicObject typeDO = changeEntryDOC.get(0);
      String typeStr = MMCUtils.getDynamicObjectStringData(typeDO, "changetype");
      batchMFTBomLogDO.set("type", typeStr);
    }
    // 写日志明细分录
    DynamicObjectCollection logDetailEntryDOC = batchMFTBomLogDO
        .getDynamicObjectCollection("logdetailentry");
    for (MFTBOMLogEntry mftBomLogEntry : logEntryList) {
      DynamicObject logDetailEntry = logDetailEntryDOC.addNew();
      logDetailEntry.set("changestatus", mftBomLogEntry.getChangestatus());
      logDetailEntry.set("bomid", mftBomLogEntry.getBomid());
      logDetailEntry.set("bomnum", mftBomLogEntry.getBomnum());
      logDetailEntry.set("bommaterialid", mftBomLogEntry.getBommaterialid());
      logDetailEntry.set("bommaterialnumber", mftBomLogEntry.getBommaterialnumber());
      // The material name is written into the row's multilingual collection, one row per locale
      // key.
      Object multiTextObj = logDetailEntry.get("multilanguagetext");
      if (multiTextObj instanceof LocaleDynamicObjectCollection) {
        LocaleDynamicObjectCollection multiTextObjDOC = (LocaleDynamicObjectCollection) multiTextObj;
        OrmLocaleValue materialNameL = mftBomLogEntry.getBommatername();
        if (materialNameL != null) {
          materialNameL.keySet().stream().forEach(keyMap -> {
            DynamicObject multiDO = multiTextObjDOC.addNew();
            String value = materialNameL.get(keyMap);
            multiDO.set("localeid", keyMap);
            multiDO.set("bommatername", value);
          });
        }
      }
      logDetailEntry.set("multilanguagetext", multiTextObj);
      logDetailEntry.set("bomauxpropertyid", mftBomLogEntry.getBomauxpropertyid());
      logDetailEntry.set("exeresult", mftBomLogEntry.getExeresult());
    }
    // 带_ctrl、_qty、_set的字段取下划线前的字段名
    List<String> changeFiedList = new ArrayList<>(16);
    // Field names containing "_ctrl", "_qty" or "_set" anywhere are cut at the first underscore.
    // "entryqty_qty" becomes "entryqty", but "entry_valid_ctrl" becomes "entry".
    modifyField.forEach(fieldName -> {
      if(StringUtils.contains(fieldName, "_ctrl") || StringUtils.contains(fieldName, "_qty") || StringUtils.contains(fieldName, "_set")) {
        changeFiedList.add(fieldName.substring(0, fieldName.indexOf("_")));
      }else {
        changeFiedList.add(fieldName);
      }
    });
    BatchBomPageOPUtils.writeModifyContent(changeFiedList, changeEntryDOC, batchMFTBomLogDO, "content", "savecontent");
    // A failed save is only logged and never thrown, so the BOM change itself stands.
    OperationResult executeOperate = OperationServiceHelper.executeOperate("save", "pdm_batchmftbomlog",
        new DynamicObject[] { batchMFTBomLogDO }, OperateOption.create());
    logger.info("变更日志创建组织：" + orgId);
    if (!executeOperate.isSuccess()) {
      List<IOperateInfo> allErrorOrValidateInfo = executeOperate.getAllErrorOrValidateInfo();
      StringBuilder saveErrorInfo = new StringBuilder();
      if (allErrorOrValidateInfo != null) {
        for (IOperateInfo info : allErrorOrValidateInfo) {
          saveErrorInfo.append(info.getMessage()).append("；");
        }
      }
      // 日志保存失败只记录，不影响单据的变更
      logger.info(String.format("BOM批量修改变更日志写入失败。失败信息：%s", saveErrorInfo.toString()));
    } else {
      logger.info(String.format("BOM批量修改变更日志写入成功；变更字段信息：%s；变更显示信息：%s；", batchMFTBomLogDO.get("savecontent_tag"), batchMFTBomLogDO.get("content_tag")));
    }

  }

  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
    // Closing the form never prompts about unsaved changes.
    e.setCheckDataChange(false);
  }

}

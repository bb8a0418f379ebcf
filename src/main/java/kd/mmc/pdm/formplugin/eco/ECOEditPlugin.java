/*
 * Drives the edit form of an engineering change bill whose product grid pentry lists the BOMs to
 * change. The component details of the selected row are edited in a pdm_ecobom form opened inside
 * the entryinfo container. The page cache is the shared state: mmc_eco_entryinfo holds the child
 * page id, mmc_pdm_selectbomid the ecobom id on show, lastindex the last clicked row, and each
 * ecobom id maps to a Base64-serialized working copy of that record. Row clicks, inserts and
 * deletes first flush the child page into its working copy and then reopen the child page through
 * showEcobomPage. On save or submit, beforeDoOperation validates the rows, merges the working
 * copies into stored pdm_ecobom records, deletes records of removed rows and saves, and
 * afterDoOperation writes the bill id, number and material numbers back into the saved components.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BizBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.enums.StatusEnum;
import kd.mmc.pdm.common.util.ECNUtil;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

public class ECOEditPlugin
  extends AbstractBillPlugIn
  implements RowClickEventListener
{
  /**
   * Logger used by setCacheBomEntry to record a framework exception before rethrowing it.
   */
  private static final Log logger = LogFactory.getLog(ECOEditPlugin.class);
  /**
   * Operation, property and control keys of the bill. The method bodies below spell the same keys
   * as string literals instead of referring to these constants, so renaming a key on the form
   * means editing both the constant and every literal use.
   */
  public static final String OPERATION_SAVE = "save";
  public static final String OPERATION_AUDIT = "audit";
  public static final String OPERATION_COPY = "copy";
  public static final String OPERATION_NEW = "new";
  public static final String OPERATION_NEXTPENTRY = "nextpentry";
  public static final String OPERATION_PREVPENTRY = "prevpentry";
  public static final String OPERATION_SUBMIT = "submit";
  public static final String OPERATION_UNAUDIT = "unaudit";
  public static final String OPERATION_UNSUBMIT = "unsubmit";
  /**
   * Page-cache key read by confirmCallBack to restore the previous BOM type of a row when the user
   * declines a bomtype confirmation; the cached value is a primary key parsed as long.
   */
  public static final String PAGECACHE_TYPE = "pc_type";
  public static final String PROP_BILLSTATUS = "billstatus";
  public static final String PROP_ENTRYBOMENTRYID = "entrybomentryid";
  public static final String PROP_ENTRYBOM = "entrybom";
  public static final String PROP_ENTRYINVALIDDATE = "entryinvaliddate";
  public static final String PROP_ENTRYMODE = "entrymode";
  public static final String PROP_ENTRYVALIDDATE = "entryvaliddate";
  public static final String PROP_PENTRY = "pentry";
  public static final String PROP_PENTRYBOM = "pentrybom";
  public static final String PROP_PENTRYECNVERSION = "pentryecnversion";
  public static final String PROP_PENTRYECREASON = "pentryecreason";
  public static final String PROP_PENTRYEXECDATE = "pentryexecdate";
  public static final String PROP_PENTRYEXECMODE = "pentryexecmode";
  public static final String PROP_PENTRYEXECSTATUS = "pentryexecstatus";
  public static final String PROP_PENTRYMATERIALMODEL = "pentrymaterialmodel";
  public static final String PROP_PENTRYNEWVERSION = "pentrynewversion";
  public static final String PROP_PENTRYECN = "pentryecn";
  public static final String PROP_PENTRYOLDVERSION = "pentryoldversion";
  public static final String PROP_PENTRYREPLACENO = "pentryreplaceno";
  public static final String PROP_PENTRYSEQ = "pentryseq";
  public static final String PROP_PENTRYVALIDDATE = "pentryvaliddate";
  /**
   * The Java name says pentry, but the key is entryversioncontrol: the per-row version-control
   * letter that selects behaviour throughout the class, with D marking a row that creates an
   * initial version and B marking a row that keeps its new version.
   */
  public static final String PROP_PENTRYVERSIONCONTROL = "entryversioncontrol";
  public static final String PROP_QTYENTRYSRCID = "qtyentrysrcid";
  public static final String PROP_SETUPENTRYSRCID = "setupentrysrcid";
  public static final String PROP_ECOTYPE = "ecotype";
  public static final String PROP_TYPE = "type";
  public static final String TAB_CHANGE = "tab_change";
  public static final String TABPAGE_PENTRY = "tabpage_pentry";
  public static final String TB_PENTRY = "acptb_pentry";
  public static final String TBI_PENTRYDELETE = "acptbi_pentry_delete";
  public static final String TBI_PENTRYINSERT = "acptbi_pentry_insert";
  public static final String TBI_PENTRYNEW = "acptbi_pentry_new";
  public static final String PRDENTRYVALIDDATE = "prdentryvaliddate";

  /**
   * Runs only after a successful operation: any error or validation info in the result, or an
   * empty operate key, ends it early. For the navigation, new, copy, submit and audit family it
   * toggles the product toolbar, then for save and submit stamps the bill id, bill number and
   * material number into the components of every referenced pdm_ecobom, and for save reloads the
   * child page. Audit hands the event to ECNAfterAuditUtils.throwMsg.
   */
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs event) {
    super.afterDoOperation(event);
    if (event == null) {
      return;
    }

    IFormView fv = getView();
    if (fv == null) {
      return;
    }

    IDataModel dm = fv.getModel();
    if (dm == null) {
      return;
    }

    IPageCache pc = getPageCache();
    if (pc == null) {
      return;
    }

    OperationResult or = event.getOperationResult();
    List evInfoList = (or == null) ? null : or.getAllErrorOrValidateInfo();
    if (!MMCUtils.isEmptyList(evInfoList)) {
      return;
    }

    String opKey = event.getOperateKey();
    if (MMCUtils.isEmptyString(opKey)) {
      return;
    }

    FormShowParameter fsp = fv.getFormShowParameter();
    // A missing show parameter or a missing status counts as VIEW, so the toolbar rule below hides
    // the new and delete items in that case. The bill status lookup passes the AUDITED value as
    // its fallback, which also leads to hiding.
    OperationStatus os = (fsp != null) ? ((fsp.getStatus() == null) ? OperationStatus.VIEW : fsp.getStatus()) : OperationStatus.VIEW;
    String billStatus = MMCUtils.getDataModelStringData(dm, "billstatus", StatusEnum.AUDITED.getValue());
    if (opKey.equalsIgnoreCase("nextpentry") || opKey.equalsIgnoreCase("prevpentry") || opKey.equalsIgnoreCase("new") || opKey.equalsIgnoreCase("copy") || opKey.equalsIgnoreCase("submit") || opKey
      .equalsIgnoreCase("unsubmit") || opKey.equalsIgnoreCase("audit") || opKey.equalsIgnoreCase("unaudit")) {
      // The same visibility rule as afterLoadData: the new and delete buttons of the product
      // toolbar are hidden when the form is in VIEW, or the bill is submitted or audited, and
      // shown otherwise.
      if (os.getValue() == OperationStatus.VIEW.getValue() || billStatus
        .equals(StatusEnum.SUBMITED.getValue()) || billStatus
        .equals(StatusEnum.AUDITED.getValue())) {
        fv.setVisible(Boolean.FALSE, new String[] { "acptbi_pentry_new", "acptbi_pentry_delete" });
      } else {
        fv.setVisible(Boolean.TRUE, new String[] { "acptbi_pentry_new", "acptbi_pentry_delete" });
      }

      // After submit or unsubmit, the row-tracking keys are dropped. With lastindex gone, the next
      // row click sees lastindex -1, so setCacheBomEntry does nothing and any row, row 0 included,
      // is treated as newly selected.
      if (opKey.equalsIgnoreCase("submit") || opKey.equalsIgnoreCase("unsubmit")) {
        String lastindex = pc.get("lastindex");
        if (StringUtils.isNotEmpty(lastindex)) {
          pc.remove("lastindex");
        }
        String selectbomid = pc.get("mmc_pdm_selectbomid");
        if (StringUtils.isNotEmpty(selectbomid)) {
          pc.remove("mmc_pdm_selectbomid");
        }
        fv.updateView();
      }
    }
    if ("save".equalsIgnoreCase(opKey) || "submit".equalsIgnoreCase(opKey)) {
      String id = dm.getDataEntity().getString("id");
      String billNo = dm.getDataEntity().getString("billno");
      DynamicObjectCollection pEntry = dm.getEntryEntity("pentry");
      // Collects the distinct ecobomid values of all product rows. The pdm_ecobom records are then
      // loaded with only the fields needed for the back-fill below.
      Set<Long> ecoBomIds = (Set<Long>)pEntry.stream().map(m -> Long.valueOf(m.getLong("ecobomid"))).collect(Collectors.toSet());
      QFilter qFilter = new QFilter("id", "in", ecoBomIds);
      DynamicObject[] pdmEcoBom = BusinessDataServiceHelper.load("pdm_ecobom", "id,entry,entry.entryecnid,entry.entryecnno,entry.entrymaterialid,entry.entrynumber", new QFilter[] { qFilter }, "id");
      if (pdmEcoBom != null && pdmEcoBom.length > 0) {
        boolean isupdate = false;
        for (DynamicObject ecoBom : pdmEcoBom) {
          DynamicObjectCollection propEntry = ecoBom.getDynamicObjectCollection("entry");
          for (DynamicObject entry : propEntry) {
            // For every component row the ECN id, the ECN number and the material number are
            // compared with the bill's current id, billno and the material reference's number.
            // Example: a component stored with an empty entryecnno on bill ECO-01 gets entryecnno
            // ECO-01 and marks the batch for saving.
            String number = entry.getString("entrymaterialid.number");

            if (PlatformUtils.isDiffString(id, entry.getString("entryecnid"))) {
              entry.set("entryecnid", id);
              isupdate = true;
            }
            if (PlatformUtils.isDiffString(billNo, entry.getString("entryecnno"))) {
              entry.set("entryecnno", billNo);
              isupdate = true;
            }
            if (PlatformUtils.isDiffString(number, entry.getString("entrynumber"))) {
              entry.set("entrynumber", number);
              isupdate = true;
            }
          }
        }
        // One save covers all loaded records, and it runs only when at least one field differed,
        // so an unchanged bill causes no extra write.
        if (isupdate) {
          SaveServiceHelper.save(pdmEcoBom);
        }
      }
    }
    // A non-empty skipCheck value in the page cache suppresses this reload after save. Otherwise
    // the cached child-change description is discarded, because the data was just saved.
    if (opKey.equalsIgnoreCase("save") &&
      StringUtils.isEmpty(getPageCache().get("skipCheck"))) {
      getPageCache().remove("childChange");
      String selectbomid = pc.get("mmc_pdm_selectbomid");
      // Reopens the child page in ADDNEW for the ecobom id still marked as selected, passing
      // checkChange false so no change description is recorded for data that was just saved.
      showEcobomPage(selectbomid, OperationStatus.ADDNEW, false);
    }

    if (opKey.equalsIgnoreCase("audit")) {
      ECNAfterAuditUtils.throwMsg(event, getView());
    }
  }

  public static final String TABPAGESETUPENTRY = "tabpage_setupentry";
  public static final String PROP_PROENTRYMATERIAL = "proentrymaterial";
  public static final String PROP_PROENTRYMATERIALID = "proentrymaterialid";
  public static final String PROP_ECOBOMID = "ecobomid";
  public static final String PROP_ECOBOMDATA = "ecobomdata";
  public static final String PROP_BOMTYPE = "bomtype";
  public static final String PROP_ENTRY = "entry";
  public static final String PDM_ECOBOM = "pdm_ecobom";
  public static final String ENTRYINFO = "entryinfo";
  public static final String PDM_MFTBOM = "pdm_mftbom";
  public static final String PDM_MMC_ECO_ENTRYINFO = "mmc_eco_entryinfo";
  public static final String MMC_PDM_SELECTBOMID = "mmc_pdm_selectbomid";
  public static final String PROP_AUXPROPERTY = "auxproperty";
  public static final String PROP_BOMAUXPROPERTY = "bomauxproperty";
  public static final String PROP_NUMBER = "number";

  /**
   * Applies the toolbar visibility rule after the bill data is loaded, so an opened submitted,
   * audited or view-only bill never shows the product new and delete buttons.
   */
  @Override
  public void afterLoadData(EventObject event) {
    super.afterLoadData(event);
    if (event == null) {
      return;
    }

    IFormView fv = getView();
    if (fv == null) {
      return;
    }

    IDataModel dm = fv.getModel();
    if (dm == null) {
      return;
    }

    FormShowParameter fsp = fv.getFormShowParameter();
    OperationStatus os = (fsp != null) ? ((fsp.getStatus() == null) ? OperationStatus.VIEW : fsp.getStatus()) : OperationStatus.VIEW;
    String billStatus = MMCUtils.getDataModelStringData(dm, "billstatus", StatusEnum.AUDITED.getValue());
    if (os.getValue() == OperationStatus.VIEW.getValue() || billStatus
      .equals(StatusEnum.SUBMITED.getValue()) || billStatus
      .equals(StatusEnum.AUDITED.getValue())) {
      fv.setVisible(Boolean.FALSE, new String[] { "acptbi_pentry_new", "acptbi_pentry_delete" });
    } else {
      fv.setVisible(Boolean.TRUE, new String[] { "acptbi_pentry_new", "acptbi_pentry_delete" });
    }
  }

  public static final String CHILDCHANGE = "childChange";

  public static final String CLOSECONFIRM = "closeConfirm";

  public static final String SKIPCHECK = "skipCheck";

  public static final String PROP_PURPOSE = "purpose";

  /**
   * Both calls are made for their side effect of storing the serialization cache type and the
   * group-number switch in the page cache; their return values are not used here.
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    getSerialiationCacheType();
    getIsDisableGroupno();
  }

  /**
   * Save pipeline. For save and submit it first validates each product row and fills defaults,
   * then flushes the child page into its working copy, then merges each row's working copy into
   * the stored pdm_ecobom (or takes the copy as a new record). It then removes records of rows
   * dropped since the last save and saves everything in one call. Any other operate key, new
   * included, passes through untouched, and a failed validation cancels the operation.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void beforeDoOperation(BeforeDoOperationEventArgs event) {
    super.beforeDoOperation(event);
    if (event == null) {
      return;
    }

    IFormView fv = getView();
    if (fv == null) {
      return;
    }

    IDataModel dm = fv.getModel();
    if (dm == null) {
      return;
    }

    IPageCache pc = getPageCache();
    if (pc == null) {
      return;
    }

    Object srcObj = event.getSource();
    // Only an AbstractOperate source carries an operate key; any other source ends the method with
    // nothing done.
    AbstractOperate srcAO = (srcObj == null) ? null : ((srcObj instanceof AbstractOperate) ? (AbstractOperate)srcObj : null);
    String opKey = (srcAO == null) ? null : srcAO.getOperateKey();
    if (MMCUtils.isEmptyString(opKey)) {
      return;
    }

    DynamicObject org = (DynamicObject)fv.getModel().getValue("org");
    String billno = String.valueOf(fv.getModel().getValue("billno"));
    String serialiationCacheType = getSerialiationCacheType();
    if (!"new".equals(opKey)) {
      if ("save".equals(opKey) || "submit".equals(opKey)) {

        DynamicObjectCollection pentry = dm.getEntryEntity("pentry");
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        if (pentry != null) {
          DynamicObject defaultEcoType = getDefaultEcoType();
          for (int i = 0; i < pentry.size(); i++) {
            DynamicObject entry = (DynamicObject)pentry.get(i);
            DynamicObject productid = entry.getDynamicObject("proentrymaterialid");
            DynamicObject product = entry.getDynamicObject("proentrymaterial");
            DynamicObject bomType = entry.getDynamicObject("bomtype");
            // Each failing row is reported with the bill number and a 1-based row number, and the
            // whole operation is cancelled. Example: the third row (i = 2) without a product is
            // reported as row 3. Only the first failing row is reported, because the method
            // returns at once.
            if (null == productid && null == product) {
              int v = i + 1;
              fv.showTipNotification(String.format(ResManager.loadKDString("%1$s:第%2$s条产品分录的产品编码不能为空。", "ECOEditPlugin_23", "mmc-pdm-formplugin", new Object[0]), new Object[] { billno,
                      Integer.valueOf(v) }));
              event.setCancel(true);
              return;
            }
            if (bomType == null) {
              int v = i + 1;
              fv.showTipNotification(String.format(ResManager.loadKDString("%1$s:第%2$s条产品分录的BOM类型不能为空。", "ECOEditPlugin_40", "mmc-pdm-formplugin", new Object[0]), new Object[] { billno,
                      Integer.valueOf(v) }));
              event.setCancel(true);

              return;
            }
            // When only the master material is set and the BOM type's purpose is A or C, the
            // production info of that material for the bill's org is looked up. It must exist and
            // be flagged ismainproduct; it is then written to proentrymaterial so the merge below
            // sees it.
            if (product == null && isNeedMaterialMft(bomType)) {
              DynamicObject mft = MaterialMftQueryHelper.getDataCacheByMaterial(productid, org);

              if (mft == null || !mft.getBoolean("ismainproduct")) {
                int v = i + 1;
                fv.showTipNotification(String.format(ResManager.loadKDString("%1$s:第%2$s条产品分录的产品编码没有对应的物料生产信息，或者物料生产信息不是可主产品。", "ECOEditPlugin_41", "mmc-pdm-formplugin", new Object[0]), new Object[] { billno,
                        Integer.valueOf(v) }));
                event.setCancel(true);
                return;
              }
              entry.set("proentrymaterial", mft);
            }

            // A zero ecobomid marks a row that has no ecobom yet; such rows are left out of the
            // bulk load of existing records.
            Long ecoBomId = entry.getLong("ecobomid");
            if (ecoBomId != null && !ecoBomId.equals(Long.valueOf(0L))) {
              ecoBomIdSet.add(ecoBomId);
            }
            // Rows without a change type get the org's default type. getDefaultEcoType returns
            // null when the bill has no org, which leaves the field empty.
            DynamicObject ecoTyppe = entry.getDynamicObject("ecotype");
            if (ecoTyppe == null) {
              entry.set("ecotype", defaultEcoType);
            }
          }
        }
        // The child page holds the latest edits of the selected row, so it is flushed into the
        // page cache before the merge. If that page's model is not loaded, the operation is
        // cancelled without a message.
        String entrypageid = pc.get("mmc_eco_entryinfo");
        DynamicObject currentEcoBom = null;
        if (StringUtils.isNotEmpty(entrypageid)) {
          DynamicObjectCollection dycol = null;
          Object yieldrate = null;
          String seq = null;
          IDataModel ebomDM = fv.getView(entrypageid).getModel();
          if (ebomDM == null || !ebomDM.isDataLoaded()) {
            event.setCancel(true);
            return;
          }
          dycol = ebomDM.getEntryEntity("entry");
          yieldrate = ebomDM.getValue("yieldrate");
          Object group = ebomDM.getValue("group");
          Object configuredcode = ebomDM.getValue("configuredcode");
          // productno is the 1-based product row number, which getControlVersion turns into a
          // 0-based index. Example: productno 2 reads entryversioncontrol of grid row 1. An empty
          // productno skips the lookup and gives an empty control version.
          seq = ebomDM.getValue("productno").toString();
          String ecobomid = pc.get("mmc_pdm_selectbomid");
          // With a cached working copy, its components are replaced by the child grid's rows, and
          // for a D row the header fields group, yieldrate and configuredcode are copied too.
          // Without one, the child page's whole data entity becomes the cached copy.
          if (StringUtils.isNotEmpty(ecobomid)) {
            String fmmEcobomStr = pc.get(ecobomid);
            if (StringUtils.isNotEmpty(fmmEcobomStr)) {
              DynamicObject fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(fmmEcobomStr, serialiationCacheType);
              currentEcoBom = fmmEcobom;
              if (fmmEcobom != null) {
                fmmEcobom.set("entry", dycol);
                String contVersion = ("".equals(seq) ? "" : getControlVersion(Integer.parseInt(seq)));
                if ("D".equals(contVersion)) {
                  fmmEcobom.set("group", group);
                  fmmEcobom.set("yieldrate", yieldrate);
                  fmmEcobom.set("configuredcode", configuredcode);
                }
                pc.put(ecobomid, ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType));
              }
            } else {
              DynamicObject ebomObj = ebomDM.getDataEntity();
              pc.put(ecobomid, ECNLocalCacheUtils.serializeToBase64(ebomObj, serialiationCacheType));
            }
          }
        }

        if (pentry != null) {
          List<DynamicObject> saveDataList = new ArrayList<>(pentry.size());

          Map<Long, DynamicObject> existEcoBomMap = new HashMap<>(16);

          if (!ecoBomIdSet.isEmpty()) {
            // The empty pdm_ecobom instance is created only to obtain the entity type needed to
            // load full records by their ids.
            DynamicObject ecoBomDy = ORM.create().newDynamicObject("pdm_ecobom");
            DynamicObject[] dyColl = BusinessDataServiceHelper.load(ecoBomIdSet.toArray(), ecoBomDy.getDynamicObjectType());
            if (dyColl != null && dyColl.length > 0) {
              for (int i = 0; i < dyColl.length; i++) {
                existEcoBomMap.put(Long.valueOf(dyColl[i].getLong("id")), dyColl[i]);
              }
            }
          }

          for (DynamicObject dynamicObj : pentry) {
            String ecobomid = dynamicObj.getString("ecobomid");
            DynamicObject bomType = dynamicObj.getDynamicObject("bomtype");
            DynamicObject fmmEcobom = null;

            // The copy flushed above is reused for the selected row instead of being deserialized
            // again; ids are compared as strings.
            if (currentEcoBom != null && ecobomid.equals(currentEcoBom.getString("id"))) {
              fmmEcobom = currentEcoBom;
            } else {
              String ecobomStr = pc.get(ecobomid);
              if (StringUtils.isNotEmpty(ecobomStr)) {
                fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(ecobomStr, serialiationCacheType);
              }
            }

            if (fmmEcobom != null) {
              DynamicObject material = dynamicObj.getDynamicObject("proentrymaterial");
              DynamicObject materialid = dynamicObj.getDynamicObject("proentrymaterialid");
              // Empty material references are stored as 0, and productno is set to the row's seq.
              fmmEcobom.set("materialid", (materialid == null) ? Long.valueOf(0L) : materialid.getPkValue());
              fmmEcobom.set("material", (material == null) ? Long.valueOf(0L) : material.getPkValue());
              if (fmmEcobom != null && dynamicObj != null) {
                fmmEcobom.set("productno", dynamicObj.get("seq"));
              }

              // For a row whose record already exists, the stored record receives the working
              // copy's components, number, materials and product number. Both productno writes
              // carry the same row seq. A D row also takes the yield rate, group, version,
              // auxiliary property and configured code. Rows without a stored record save the
              // working copy itself.
              DynamicObject ecobomDO = existEcoBomMap.get(Long.valueOf(ecobomid));
              if (ecobomDO != null && fmmEcobom != null) {
                ecobomDO.set("entry", fmmEcobom.getDynamicObjectCollection("entry"));
                if (dynamicObj != null) {
                  ecobomDO.set("productno", dynamicObj.get("seq"));
                }
                ecobomDO.set("number", fmmEcobom.get("number"));
                ecobomDO.set("material", fmmEcobom.get("material"));
                ecobomDO.set("materialid", fmmEcobom.get("materialid"));
                ecobomDO.set("productno", fmmEcobom.get("productno"));

                if ("D".equals(dynamicObj.getString("entryversioncontrol"))) {
                  ecobomDO.set("yieldrate", fmmEcobom.get("yieldrate"));
                  ecobomDO.set("group", fmmEcobom.getDynamicObject("group"));
                  ecobomDO.set("version", fmmEcobom.get("version"));
                  ecobomDO.set("auxproperty", fmmEcobom.get("auxproperty"));
                  ecobomDO.set("configuredcode", fmmEcobom.get("configuredcode"));
                  ecobomDO.set("materialid", fmmEcobom.get("materialid"));
                }

                ecobomDO.set("createorg", org);
                ecobomDO.set("type", bomType);
                saveDataList.add(ecobomDO);
              } else if (fmmEcobom != null) {
                fmmEcobom.set("createorg", org);
                fmmEcobom.set("type", bomType);
                saveDataList.add(fmmEcobom);
              }
            }
          }
          // Runs before the save below because it compares the rows with the bill as last stored
          // and deletes the BOM versions and pdm_ecobom records of rows that were dropped or
          // changed.
          doSecondSaveDeal();

          if (saveDataList.size() > 0) {
            // Component rows need their sequence, master material and reference fields filled
            // before the batch save.
            saveDataList = setSubMaterial(saveDataList);
            SaveServiceHelper.save(saveDataList.<DynamicObject>toArray(new DynamicObject[saveDataList.size()]));
          }
        }
      }
    }
  }

  /**
   * Prepares each record's component rows for saving. entryseq copies the row's seq. A row with a
   * production material takes its masterid as entrymaterialid; a row with only a master material
   * gets its production info looked up by master id and the record's createorg. Each mode B row
   * copies entryrefno and entrygroupno from the first mode C row sharing its entrybomentryid.
   * Example: B and C rows both pointing to BOM entry 77 give the B row the C row's reference and
   * group numbers.
   */
  private List<DynamicObject> setSubMaterial(List<DynamicObject> saveDataList) {
    DynamicObject org = (DynamicObject)getModel().getValue("org");
    for (DynamicObject obj : saveDataList) {
      DynamicObjectCollection entry = obj.getDynamicObjectCollection("entry");
      for (DynamicObject subobj : entry) {
        DynamicObject entrymaterial = subobj.getDynamicObject("entrymaterial");
        subobj.set("entryseq", subobj.get("seq"));
        if (null != entrymaterial) {
          subobj.set("entrymaterialid", entrymaterial.get("masterid"));
        } else {
          DynamicObject entrymaterialid = subobj.getDynamicObject("entrymaterialid");
          if (entrymaterialid != null) {
            // Reads createorg from the record, which beforeDoOperation sets on every record it
            // adds to the save list before this method runs.
            DynamicObject materialmft = MaterialMftQueryHelper.getDataCacheByMaterialID(entrymaterialid.getLong("id"), obj.getDynamicObject("createorg").getLong("id"), null);
            if (materialmft != null) {
              subobj.set("entrymaterial", materialmft);
            }
          }
        }
        String entryMode = subobj.getString("entrymode");
        if ("B".equals(entryMode)) {
          Long bomentryId = subobj.getLong("entrybomentryid");
          for (DynamicObject subobj2 : entry) {
            String entryMode2 = subobj2.getString("entrymode");
            Long bomentryId2 = subobj2.getLong("entrybomentryid");
            if ("C".equals(entryMode2) && bomentryId2.equals(bomentryId)) {
              subobj.set("entryrefno", subobj2.getString("entryrefno"));
              subobj.set("entrygroupno", subobj2.getString("entrygroupno"));
              break;
            }
          }
        }
      }
      obj.set("entry", entry);
    }
    return saveDataList;
  }

  /**
   * Compares the bill as last stored with the current product rows and deletes stale data. Stored
   * rows whose version control is B map their ecobom id to their new version and their BOM. The
   * new version is deleted when a row is no longer B, when a B row now points to another BOM, or
   * when the row was removed. A removed row's pdm_ecobom record is deleted too, and its local
   * cache is cleared when the cache type is lccache.
   */
  private void doSecondSaveDeal() {
    IFormView fv = getView();
    IDataModel dm = fv.getModel();
    DynamicObjectCollection pentry = dm.getEntryEntity("pentry");
    String billNo = dm.getValue("billno").toString();
    Long billId = dm.getDataEntity().getLong("id");
    QFilter filter = new QFilter("billno", "=", billNo);
    // A saved bill is found by its id; a bill without an id is looked up by its bill number
    // instead.
    if (billId != null && !billId.equals(0L)) {
      filter = new QFilter("id", "=", billId);
    }
    DynamicObject bomeco = BusinessDataServiceHelper.loadSingle("pdm_bom_eco", "id,billno,pentry.ecobomid,pentry.pentrybom,pentry.entryversioncontrol,pentry.pentrynewversion", new QFilter[] { filter });

    if (null == bomeco) {
      return;
    }
    DynamicObjectCollection ecoPentry = bomeco.getDynamicObjectCollection("pentry");
    if (ecoPentry.isEmpty()) {
      return;
    }

    List<String> oldIdList = new ArrayList<>();
    Map<String, DynamicObject> enOldMap = new HashMap<>();
    Map<String, DynamicObject> enOldBomMap = new HashMap<>();
    for (DynamicObject obj : ecoPentry) {

      String versionCtrl = obj.getString("entryversioncontrol");
      String ecobomid = obj.getString("ecobomid");
      if ("B".equals(versionCtrl)) {
        enOldMap.put(ecobomid, obj.getDynamicObject("pentrynewversion"));
        enOldBomMap.put(ecobomid, obj.getDynamicObject("pentrybom"));
      }

      oldIdList.add(ecobomid);
    }

    List<String> newIdList = new ArrayList<>();
    List<Object> removeKey = new ArrayList<>(10);
    for (DynamicObject obj : pentry) {
      String ecobomid = obj.getString("ecobomid");
      newIdList.add(ecobomid);
      if (oldIdList.contains(ecobomid)) {
        String versionCtrl = obj.getString("entryversioncontrol");
        if (!"B".equals(versionCtrl)) {
          DynamicObject newVersion = enOldMap.get(ecobomid);
          if (newVersion != null)
            removeKey.add(newVersion.getPkValue());
          continue;
        }
        DynamicObject bom = obj.getDynamicObject("pentrybom");
        DynamicObject oldBom = enOldBomMap.get(ecobomid);
        // Example: stored row with ecobom 5 had BOM 100 and new version 900; if row 5 now points
        // to BOM 101, version 900 is queued for deletion. A B row keeping BOM 100 keeps its
        // version.
        if (oldBom != null && !bom.getPkValue().equals(oldBom.getPkValue())) {
          DynamicObject newVersion = enOldMap.get(ecobomid);
          if (newVersion != null) {
            removeKey.add(newVersion.getPkValue());
          }
        }
      }
    }

    // After removing the current ids, oldIdList holds only the ecobom ids of rows deleted since
    // the last save.
    oldIdList.removeAll(newIdList);
    for (String ecobomid : oldIdList) {
      DynamicObject newVersion = enOldMap.get(ecobomid);
      if (newVersion != null) {
        removeKey.add(newVersion.getPkValue());
      }
    }
    if (!removeKey.isEmpty()) {
      DeleteServiceHelper.delete("bd_bomversion_new", new QFilter[] { new QFilter("id", "in", removeKey) });
    }

    if (!oldIdList.isEmpty()) {
      // The string ids are trimmed and parsed to long for the in-filter on pdm_ecobom.
      List<Long> longList = (List<Long>)oldIdList.stream().map(s -> Long.valueOf(Long.parseLong(s.trim()))).collect(Collectors.toList());
      DeleteServiceHelper.delete("pdm_ecobom", new QFilter[] { new QFilter("id", "in", longList) });

      Set<String> ecoBomIdSet = (Set<String>)oldIdList.stream().map(s -> s.trim()).collect(Collectors.toSet());
      clearEhCacheData(ecoBomIdSet, getSerialiationCacheType());
    }
  }

  /**
   * seq is the 1-based product number; the value of row seq-1 is returned through String.valueOf,
   * so an empty field comes back as the text null.
   */
  private String getControlVersion(int seq) {
    IFormView fv = getView();
    IDataModel dm = fv.getModel();

    String conVersion = String.valueOf(dm.getValue("entryversioncontrol", seq - 1));

    return conVersion;
  }

  /**
   * Narrows the selection lists of three product-row fields. For pentrynewversion it hides the
   * row's old version and limits versions to the row's material. For pentrybom it delegates to
   * createBomf7. For proentrymaterialid it filters materials by the BOM type's purpose and
   * registers a close callback.
   */
  public void beforeF7Select(BeforeF7SelectEvent event) {
    if (event == null) {
      return;
    }

    IFormView fv = getView();
    if (fv == null) {
      return;
    }

    IDataModel dm = fv.getModel();
    if (dm == null) {
      return;
    }

    MainEntityType met = dm.getDataEntityType();
    if (met == null) {
      return;
    }

    int rowIndex = event.getRow();
    IDataEntityProperty srcDEP = event.getProperty();
    String srcDEPName = (srcDEP == null) ? null : srcDEP.getName();
    if (MMCUtils.isEmptyString(srcDEPName)) {
      return;
    }

    if ("pentrynewversion".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {

      FormShowParameter fsp = event.getFormShowParameter();
      if (fsp == null) {
        return;
      }

      ListShowParameter lsp = (fsp instanceof ListShowParameter) ? (ListShowParameter)fsp : null;
      ListFilterParameter lfp = (lsp == null) ? null : lsp.getListFilterParameter();
      if (lfp == null) {
        return;
      }

      List qFilterList = new ArrayList();

      DynamicObject pEntryOldVersionDO = MMCUtils.getDataModelDynamicObjectData(dm, "pentryoldversion", rowIndex);
      Object pEntryOldVersionPKObj = (pEntryOldVersionDO == null) ? null : pEntryOldVersionDO.getPkValue();

      // A missing key becomes -1, and only positive keys add a filter.
      Long pEntryOldVersionPK = (pEntryOldVersionPKObj == null) ? Long.valueOf(-1L) : Long.valueOf(Long.parseLong(pEntryOldVersionPKObj.toString()));
      if (pEntryOldVersionPK.longValue() > 0L) {
        qFilterList.add(new QFilter("masterid", "!=", pEntryOldVersionPK));
      }

      DynamicObject pEntryBOMMaterialDO = getMaterialMasterByRow(dm, rowIndex);
      Object pEntryBOMMaterialPKObj = (pEntryBOMMaterialDO == null) ? null : pEntryBOMMaterialDO.getPkValue();

      Long pEntryBOMMaterialPK = (pEntryBOMMaterialPKObj == null) ? Long.valueOf(-1L) : Long.valueOf(Long.parseLong(pEntryBOMMaterialPKObj.toString()));
      if (pEntryBOMMaterialPK.longValue() > 0L) {
        qFilterList.add(new QFilter("material", "=", pEntryBOMMaterialPK));
      } else {
        // Without a material on the row, the list is restricted to versions whose masterid is null
        // instead of being left open.
        qFilterList.add(new QFilter("masterid", "is null", null));
      }

      if (!MMCUtils.isEmptyList(qFilterList)) {
        lfp.setQFilters(qFilterList);
        lsp.setListFilterParameter(lfp);
        event.setFormShowParameter((FormShowParameter)lsp);
      }
    }

    if ("pentrybom".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
      createBomf7(event);
    }

    if ("proentrymaterialid".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {

      ListShowParameter fsp = (ListShowParameter)event.getFormShowParameter();
      if (fsp == null) {
        return;
      }

      // getMaterialIdFilter returns null when the row has no BOM type or the purpose is not A, B
      // or C, and then the list keeps its default filter.
      QFilter filter = getMaterialIdFilter(rowIndex);
      if (filter != null) {
        fsp.getListFilterParameter().setFilter(filter);
      }

      ListShowParameter lsp = fsp;
      // The callback id bd_materialinfo routes the chosen material to closedCallBack, which writes
      // it into the selected row.
      CloseCallBack ccb = new CloseCallBack(this, "bd_materialinfo");
      if (null != lsp)
        lsp.setCloseCallBack(ccb);
    }
  }

  /**
   * Handles the list pages opened by the F7 handlers. pdm_bom writes the chosen BOMs into the
   * selected product row and, for several choices, into new rows below it. bd_materialinfo writes
   * the chosen material into the selected row. Any other id, or missing return data, does nothing.
   */
  @Override
  @SuppressWarnings("unused")
  public void closedCallBack(ClosedCallBackEvent event) {
    super.closedCallBack(event);
    if (event == null) {
      return;
    }

    IFormView fv = getView();
    if (fv == null) {
      return;
    }

    IDataModel dm = fv.getModel();
    if (dm == null) {
      return;
    }

    AbstractFormDataModel afdm = (dm instanceof AbstractFormDataModel) ? (AbstractFormDataModel)dm : null;
    if (afdm == null) {
      return;
    }

    MainEntityType met = dm.getDataEntityType();
    if (met == null) {
      return;
    }

    String actID = event.getActionId();
    Object returnDataObj = event.getReturnData();
    ListSelectedRowCollection returnLSRC = (returnDataObj instanceof ListSelectedRowCollection) ? (ListSelectedRowCollection)returnDataObj : null;

    int returnLSRCSize = (returnLSRC == null || returnLSRC.isEmpty()) ? 0 : returnLSRC.size();
    if (MMCUtils.isEmptyString(actID) || returnDataObj == null) {
      return;
    }

    if ("pdm_bom".equalsIgnoreCase(actID) && returnLSRCSize > 0) {

      Set<Long> returnBOMPKSet = new HashSet<>(16);

      for (int index = 0; index < returnLSRCSize; index++) {
        ListSelectedRow returnLSR = returnLSRC.get(index);
        if (returnLSR != null) {

          Object returnPKObj = returnLSR.getPrimaryKeyValue();

          Long returnPK = (returnPKObj == null) ? Long.valueOf(-1L) : Long.valueOf(Long.parseLong(returnPKObj.toString()));
          if (returnPK.longValue() > 0L) {
            returnBOMPKSet.add(returnPK);
          }
        }
      }

      Set<String> bomTypePurseSet = new HashSet<>(16);
      DynamicObjectCollection pentrys = getModel().getEntryEntity("pentry");
      // A chosen BOM that already sits on any product row aborts the whole selection with a
      // business exception naming that BOM's number, before anything is written.
      for (int i = 0; i < pentrys.size(); i++) {
        DynamicObject pentbom = (DynamicObject)((DynamicObject)pentrys.get(i)).get("pentrybom");
        if (pentbom != null) {
          Long id = Long.valueOf(Long.parseLong(pentbom.getPkValue().toString()));
          if (returnBOMPKSet.contains(id)) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("%1$s已存在,请勿重复选择。", "ECOEditPlugin_16", "mmc-pdm-formplugin", new Object[0]), new Object[] {
                  pentbom.getString("number") }));
          }
        }
        DynamicObject bomType = ((DynamicObject)pentrys.get(i)).getDynamicObject("bomtype");
        if (bomType != null) {
          bomTypePurseSet.add(bomType.getString("purpose"));
        }
      }

      if (MMCUtils.isEmptySet(returnBOMPKSet)) {
        return;
      }

      String selectProperties = "id,createorg,number,type,type.purpose,version,material,materialid,ecn,auxproperty,ecn.number,optioncontrol";

      DynamicObject[] bomDOs = BusinessDataServiceHelper.load("pdm_mftbom", selectProperties, new QFilter[] { new QFilter("id", "in", returnBOMPKSet) });
      if (MMCUtils.isEmptyArray(bomDOs)) {
        return;
      }

      BasedataEdit pEntryNewVersionBE = (BasedataEdit)getControl("pentrynewversion");
      DynamicProperty pEntryDP = met.getProperty("pentry");
      EntryProp pEntryEP = (pEntryDP == null) ? null : ((pEntryDP instanceof EntryProp) ? (EntryProp)pEntryDP : null);
      DynamicObjectType pEntryDOT = (pEntryEP == null) ? null : pEntryEP.getDynamicCollectionItemPropertyType();
      DynamicProperty pEntryNewVersionDP = (pEntryDOT == null) ? null : pEntryDOT.getProperty("pentrynewversion");

      // All row writes below run between beginInit and endInit, and the grid is refreshed
      // explicitly with updateView afterwards.
      dm.beginInit();
      Long tempPk = null;
      EntryGrid grid = (EntryGrid)fv.getControl("pentry");
      int[] selectRows = grid.getSelectRows();
      DynamicObject bomType = null;
      Date validdate = new Date();
      DynamicObject defEcoType = getDefaultEcoType();
      for (DynamicObject bomDO : bomDOs) {
        if (bomDO != null) {

          Object bomPKObj = bomDO.getPkValue();
          if (bomPKObj != null) {

            Long bomPK = Long.valueOf(Long.parseLong(bomPKObj.toString()));
            bomType = bomDO.getDynamicObject("type");
            Long bomTypeId = Long.valueOf(bomType.getLong("id"));
            DynamicObject bomMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "material");
            Long bomMaterialPK = ECNUtil.getDynamicObjectId(bomMaterialDO);

            DynamicObject bomVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "version");
            Long bomVersionPK = ECNUtil.getDynamicObjectId(bomVersionDO);

            DynamicObject ecn = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "ecn");
            String ECNVersion = MMCUtils.getDynamicObjectStringData(ecn, "number");

            DynamicObject auxproperty = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "auxproperty");
            Long auxpropertyPK = ECNUtil.getDynamicObjectId(auxproperty);

            DynamicObject bomMaterialMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "materialid");
            Object bomMaterialMasterPKObj = (bomMaterialMasterDO == null) ? null : bomMaterialMasterDO.getPkValue();

            Long bomMaterialMasterPK = (bomMaterialMasterPKObj == null) ? Long.valueOf(-1L) : Long.valueOf(Long.parseLong(bomMaterialMasterPKObj.toString()));
            // A BOM without a usable production material (null, 0 or -1) falls back to the
            // production info of its master material for the BOM's creating org.
            if (bomMaterialPK == null || bomMaterialPK.equals(Long.valueOf(0L)) || bomMaterialPK.equals(Long.valueOf(-1L))) {
              bomMaterialDO = MaterialMftQueryHelper.getDataCacheByMaterialID(bomMaterialMasterPK, bomDO
                  .getDynamicObject("createorg")
                  .getLong("id"), null);
              if (bomMaterialDO != null) {
                bomMaterialPK = Long.valueOf(bomMaterialDO.getLong("id"));
              }
            }
            // With one BOM chosen, it fills the first selected grid row. With several, the first
            // BOM fills that row and is remembered in tempPk; each other BOM gets a new row
            // created at the index right after the selected row, with today as valid date and the
            // default change type. Each filled row has its material field locked.
            if (returnBOMPKSet.size() == 1) {
              dm.setValue("pentrybom", bomPK, selectRows[0]);
              dm.setValue("bomtype", bomTypeId, selectRows[0]);
              dm.setValue("proentrymaterial", bomMaterialPK, selectRows[0]);
              dm.setValue("proentrymaterialid", bomMaterialMasterPK, selectRows[0]);
              dm.setValue("bomauxproperty", auxpropertyPK, selectRows[0]);
              dm.setValue("pentryecn", ECNVersion, selectRows[0]);
              dm.setValue("pentryoldversion", bomVersionPK, selectRows[0]);
              fv.setEnable(Boolean.FALSE, selectRows[0], new String[] { "proentrymaterialid" });
            }
            else {

              if (tempPk == null) {
                dm.setValue("pentrybom", bomPK, selectRows[0]);
                dm.setValue("bomtype", bomTypeId, selectRows[0]);
                dm.setValue("proentrymaterial", bomMaterialPK, selectRows[0]);
                dm.setValue("proentrymaterialid", bomMaterialMasterPK, selectRows[0]);
                dm.setValue("pentryecn", ECNVersion, selectRows[0]);
                dm.setValue("bomauxproperty", auxpropertyPK, selectRows[0]);
                dm.setValue("pentryoldversion", bomVersionPK, selectRows[0]);
                fv.setEnable(Boolean.FALSE, selectRows[0], new String[] { "proentrymaterialid" });
                tempPk = bomPK;
              }
              if (bomPK != null && !bomPK.equals(tempPk)) {
                DynamicObject obj = dm.getDataEntity();
                DynamicObjectCollection coll = obj.getDynamicObjectCollection("pentry");
                DynamicObjectType entryType = coll.getDynamicObjectType();
                DynamicObject dynobj = new DynamicObject(entryType);
                dynobj.set("pentrybom", bomDO);
                dynobj.set("bomtype", bomDO.getDynamicObject("type"));
                dynobj.set("proentrymaterial", bomMaterialDO);
                dynobj.set("proentrymaterialid", bomMaterialMasterDO);
                dynobj.set("bomauxproperty", auxproperty);
                dynobj.set("pentryoldversion", bomVersionDO);
                dynobj.set("pentryvaliddate", validdate);
                dynobj.set("ecotype", defEcoType);
                int seqi = dm.createNewEntryRow("pentry", selectRows[0] + 1, dynobj);
                fv.setEnable(Boolean.FALSE, seqi, new String[] { "proentrymaterialid" });
              }
            }
          }
        }
      }
      dm.endInit();
      fv.updateView("pentry");
      // Shows the first selected row in the child page and then builds its working copy.
      // updateCacheBom reads the row stored under lastindex in the page cache but writes the ids
      // to the row given here.
      productEntryShow(selectRows[0]);

      updateCacheBom(selectRows[0]);
    }

    // Only the first returned material is used; its key goes into proentrymaterialid of the first
    // selected grid row.
    if ("bd_materialinfo".equalsIgnoreCase(actID) && returnLSRCSize > 0) {

      ListSelectedRow returnLSR = returnLSRC.get(0);

      Object returnPKObj = returnLSR.getPrimaryKeyValue();

      Long returnPK = (returnPKObj == null) ? Long.valueOf(-1L) : Long.valueOf(Long.parseLong(returnPKObj.toString()));
      EntryGrid grid = (EntryGrid)getView().getControl("pentry");
      int[] selectRows = grid.getSelectRows();
      getModel().setValue("proentrymaterialid", returnPK, selectRows[0]);
    }
  }

  /**
   * Builds or refreshes the working copy for a product row after its BOM changed. The source row
   * is the one under lastindex, and seq is the row that receives the ids; both must be valid
   * indexes. An existing copy takes the BOM's header fields and loses its components. A row with
   * ecobomid 0 gets a new pdm_ecobom with a generated id. Either way the copy is marked selected
   * and the child page reopens in ADDNEW.
   */
  private void updateCacheBom(int seq) {
    IFormView fv = getView();
    IDataModel dm = fv.getModel();
    IPageCache pc = fv.getPageCache();
    String indexSeq = getView().getPageCache().get("lastindex");
    DynamicObject entryDO = fv.getModel().getEntryRowEntity("pentry", Integer.parseInt(indexSeq));
    String ebomid = MMCUtils.getDynamicObjectStringData(entryDO, "ecobomid");
    DynamicObject pentrybom = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "pentrybom");
    String bomnumber = (pentrybom == null) ? null : MMCUtils.getDynamicObjectStringData(pentrybom, "number");
    Object bomObject = (pentrybom == null) ? null : pentrybom.getPkValue();
    // Keys are used only when they are Long values; anything else is stored as 0.
    Long bomid = (bomObject == null) ? Long.valueOf(0L) : ((bomObject instanceof Long) ? (Long)bomObject : Long.valueOf(0L));
    DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "proentrymaterial");
    Object materialObject = (material == null) ? null : material.getPkValue();

    Long materailid = (materialObject == null) ? Long.valueOf(0L) : ((materialObject instanceof Long) ? (Long)materialObject : Long.valueOf(0L));

    DynamicObject masterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "proentrymaterialid");

    DynamicObject baseunitDO = (masterialDO == null) ? null : MMCUtils.getDynamicObjectDynamicObjectData(masterialDO, "baseunit");
    Object baseunitDOObj = (baseunitDO == null) ? null : baseunitDO.getPkValue();
    Long materialMasterid = (masterialDO == null) ? Long.valueOf(0L) : masterialDO.getLong("id");
    Long baseunitDOObjPK = (baseunitDOObj == null) ? Long.valueOf(0L) : Long.valueOf(Long.parseLong(baseunitDOObj.toString()));

    DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "version");

    DynamicObject configuredcode = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "configuredcode");

    Object versionObj = (version == null) ? null : version.getPkValue();
    Long versionid = (versionObj == null) ? Long.valueOf(0L) : ((versionObj instanceof Long) ? (Long)versionObj : Long.valueOf(0L));
    DynamicObject type = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "type");
    Object typeObj = (type == null) ? null : type.getPkValue();
    Long typeid = (typeObj == null) ? Long.valueOf(0L) : ((typeObj instanceof Long) ? (Long)typeObj : Long.valueOf(0L));
    DynamicObject createorg = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "createorg");
    Object createorgPK = (createorg == null) ? null : createorg.getPkValue();
    Long createorgid = (createorgPK == null) ? Long.valueOf(0L) : ((createorgPK instanceof Long) ? (Long)createorgPK : Long.valueOf(0L));
    Date validdate = MMCUtils.getDynamicObjectDateData(entryDO, "pentryvaliddate");
    String serialiationCacheType = getSerialiationCacheType();
    // A non-zero ecobomid with no cached string changes nothing: neither the cache nor the child
    // page is touched.
    if (!"0".equals(ebomid)) {
      String ebomstr = getView().getPageCache().get(ebomid);
      if (null != ebomstr) {
        DynamicObject ecobom = ECNLocalCacheUtils.deSerializeFromBase64(ebomstr, serialiationCacheType);

        ecobom.set("number", bomnumber);
        ecobom.set("material", material);
        ecobom.set("materialid", materialMasterid);
        ecobom.set("createorg", createorg);
        ecobom.set("type", type);
        ecobom.set("version", version);
        ecobom.set("status", "A");
        ecobom.set("bomid", String.valueOf(bomid));
        ecobom.set("pentryvaliddate", validdate);
        ecobom.set("qtybaseunit", baseunitDO);
        ecobom.set("productno", Integer.valueOf(seq + 1));
        ecobom.set("configuredcode", configuredcode);
        ecobom.set("optioncontrol",
            MMCUtils.getDynamicObjectStringData(pentrybom, "optioncontrol"));
        // The components are cleared so that the previous BOM's component rows are not carried
        // into the copy for the new BOM.
        ecobom.set("entry", null);
        String ecobomJson = ECNLocalCacheUtils.serializeToBase64(ecobom, serialiationCacheType);
        pc.put("mmc_pdm_selectbomid", String.valueOf(ebomid));
        pc.put(String.valueOf(ebomid), ecobomJson);
        dm.setValue("ecobomid", ebomid, seq);
        dm.setValue("ecobomdata", ebomid, seq);
        showEcobomPage("", OperationStatus.ADDNEW, true);
      }
    } else {
      DynamicObject ecobom = BusinessDataServiceHelper.newDynamicObject("pdm_ecobom");

      // The new record's id is generated now, so the page cache, the grid's ecobomid and
      // ecobomdata all share it before the record is ever saved.
      long fmmbomid = ORM.create().genLongId("pdm_ecobom");
      ecobom.set("id", Long.valueOf(fmmbomid));
      ecobom.set("number", bomnumber);
      ecobom.set("material", materailid);
      ecobom.set("materialid", materialMasterid);
      ecobom.set("createorg", createorgid);
      ecobom.set("type", typeid);
      ecobom.set("version", versionid);
      ecobom.set("status", "A");
      ecobom.set("bomid", String.valueOf(bomid));
      ecobom.set("pentryvaliddate", validdate);
      ecobom.set("qtybaseunit", baseunitDOObjPK);
      ecobom.set("configuredcode", configuredcode);
      ecobom.set("productno", Integer.valueOf(seq + 1));
      ecobom.set("optioncontrol",
          MMCUtils.getDynamicObjectStringData(pentrybom, "optioncontrol"));
      String ecobomJson = ECNLocalCacheUtils.serializeToBase64(ecobom, serialiationCacheType);
      pc.put("mmc_pdm_selectbomid", String.valueOf(fmmbomid));
      pc.put(String.valueOf(fmmbomid), ecobomJson);
      dm.setValue("ecobomid", Long.valueOf(fmmbomid), seq);
      dm.setValue("ecobomdata", Long.valueOf(fmmbomid), seq);
      showEcobomPage("", OperationStatus.ADDNEW, true);
    }
  }

  /**
   * Selects the given product row and loads its BOM type, product number, BOM number, materials,
   * version and option control into the child page header. It then deletes every component row of
   * that page and pushes the page to the client in ADDNEW. The child page id must already be in
   * the page cache.
   */
  private void productEntryShow(int seqIndex) {
    IFormView fv = getView();
    IDataModel dm = getModel();
    EntryGrid grid = (EntryGrid)fv.getControl("pentry");
    grid.selectRows(seqIndex);
    DynamicObject entryDO = fv.getModel().getEntryRowEntity("pentry", seqIndex);

    DynamicObject pentrybom = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "pentrybom");
    String bomnumber = (pentrybom == null) ? null : MMCUtils.getDynamicObjectStringData(pentrybom, "number");
    String seq = entryDO.getString("seq");
    DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "proentrymaterial");
    Object materialObject = (material == null) ? null : material.getPkValue();
    Long materailid = (materialObject == null) ? Long.valueOf(0L) : ((materialObject instanceof Long) ? (Long)materialObject : Long.valueOf(0L));

    DynamicObject masterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "proentrymaterialid");
    Object materialMatserObject = (masterialDO == null) ? null : masterialDO.getPkValue();
    Long materailmasterid = (materialMatserObject == null) ? Long.valueOf(0L) : ((materialMatserObject instanceof Long) ? (Long)materialMatserObject : Long.valueOf(0L));

    DynamicObject baseunitDO = (masterialDO == null) ? null : MMCUtils.getDynamicObjectDynamicObjectData(masterialDO, "baseunit");
    Object baseunitDOObj = (baseunitDO == null) ? null : baseunitDO.getPkValue();
    DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "version");
    Object versionObj = (version == null) ? null : version.getPkValue();
    Long versionid = (versionObj == null) ? Long.valueOf(0L) : ((versionObj instanceof Long) ? (Long)versionObj : Long.valueOf(0L));
    Date pentryvaliddate = new Date();
    DynamicObject auxproperty = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "auxproperty");
    Long auxpropertyPK = ECNUtil.getDynamicObjectId(auxproperty);

    String pageid = fv.getPageCache().get("mmc_eco_entryinfo");

    IFormView efv = fv.getView(pageid);

    efv.getModel().setValue("type", entryDO.getDynamicObject("bomtype"));
    efv.getModel().setValue("productno", seq);
    efv.getModel().setValue("number", bomnumber);
    efv.getModel().setValue("material", materailid);
    efv.getModel().setValue("materialid", materailmasterid);
    efv.getModel().setValue("version", versionid);
    efv.getModel().setValue("optioncontrol",
        MMCUtils.getDynamicObjectStringData(pentrybom, "optioncontrol"));

    IDataModel subdm = efv.getModel();
    DynamicObjectCollection subDyncol = subdm.getEntryEntity("entry");
    if (subDyncol.size() != 0) {
      ArrayList<Integer> indexList = new ArrayList<>();
      for (int i = 0; i < subDyncol.size(); i++) {
        indexList.add(Integer.valueOf(i));
      }
      int[] delIndexes = indexList.stream().mapToInt(Integer::intValue).toArray();
      subdm.deleteEntryRows("entry", delIndexes);
    }

    efv.setStatus(OperationStatus.ADDNEW);
    fv.sendFormAction(efv);
  }

  /**
   * Handles the answers to four confirmations. bomtype restores the previous type or drops the
   * row's ecobom. pentryvaliddate restores the previous date or rebuilds the components for the
   * new one. continue_close closes without saving on the exit button. ecotype restores the
   * previous type or copies the row's valid date into every component's act time. No and Cancel
   * mean keep the old value; Yes and OK mean apply.
   */
  @Override
  @SuppressWarnings("unused")
  public void confirmCallBack(MessageBoxClosedEvent event) {
    super.confirmCallBack(event);
    if (event == null) {
      return;
    }

    IFormView fv = getView();
    if (fv == null) {
      return;
    }

    IDataModel dm = fv.getModel();
    if (dm == null) {
      return;
    }

    IPageCache pc = getPageCache();
    if (pc == null) {
      return;
    }

    String callBackID = event.getCallBackId();
    if (MMCUtils.isEmptyString(callBackID)) {
      return;
    }

    MessageBoxResult mbr = event.getResult();
    if (mbr == null) {
      return;
    }

    if ("bomtype".equalsIgnoreCase(callBackID)) {
      String rowStr = pc.get("bomtype-row");
      int rowIndex = StringUtils.isEmpty(rowStr) ? -1 : Integer.parseInt(rowStr);
      if (rowIndex < 0) {
        return;
      }

      dm.beginInit();

      if (mbr.compareTo(MessageBoxResult.No) == 0 || mbr
        .compareTo(MessageBoxResult.Cancel) == 0) {
        String typeOldPKStr = pc.get("pc_type");

        // A blank cached type becomes -1, and the row's type is then cleared instead of restored.
        Long typeOldPK = (MMCUtils.isEmptyString(typeOldPKStr) ? Long.valueOf(-1L) : Long.valueOf(Long.parseLong(typeOldPKStr)));
        dm.setValue("bomtype", (typeOldPK.longValue() > 0L) ? typeOldPK : null, rowIndex);
      } else if (mbr.compareTo(MessageBoxResult.Yes) == 0 || mbr
        .compareTo(MessageBoxResult.OK) == 0) {
        // Accepting the new type discards the row's ecobom: its working copy leaves the page cache
        // and any stored record is deleted. A failed delete is rethrown as a business exception
        // with its own error code.
        String ecobomid = MMCUtils.getDataModelStringData(dm, "ecobomid", rowIndex);
        if (StringUtils.isNotEmpty(ecobomid) &&
          !"0".equals(ecobomid)) {
          try {
            pc.remove(ecobomid);
            boolean isExist = QueryServiceHelper.exists("pdm_ecobom", ecobomid);
            if (isExist) {
              DeleteServiceHelper.delete("pdm_ecobom", new QFilter[] { new QFilter("id", "=", Long.valueOf(Long.parseLong(ecobomid))) });
            }
          } catch (Exception e1) {
            throw new KDBizException(e1, new ErrorCode("delete-ecobom-fial",
                  String.format(ResManager.loadKDString("删除pdm_ecobom失败", "ECOEditPlugin_21", "mmc-pdm-formplugin", new Object[0]), new Object[0])), new Object[0]);
          }
        }

        // All selection keys are removed so that the child page is reopened blank and the next row
        // click starts fresh.
        String lastindex = pc.get("lastindex");
        if (StringUtils.isNotEmpty(lastindex)) {
          pc.remove("lastindex");
        }
        String entryinfo = pc.get("mmc_eco_entryinfo");
        if (StringUtils.isNotEmpty(entryinfo)) {
          pc.remove("mmc_eco_entryinfo");
        }
        String selectBomId = pc.get("mmc_pdm_selectbomid");
        if (StringUtils.isNotEmpty(selectBomId)) {
          pc.remove("mmc_pdm_selectbomid");
        }
        showEcobomPage("", OperationStatus.ADDNEW, true);
      }

      dm.endInit();
      fv.updateView("bomtype", rowIndex);
      fv.updateView("pentry");
    }
    else if ("pentryvaliddate".equals(callBackID)) {
      dm.beginInit();
      String validDataStr = pc.get("pentryvaliddate");
      // The previous date was cached as epoch milliseconds by propertyChanged, and the row index
      // next to it.
      Date validData = MMCUtils.isEmptyString(validDataStr) ? null : new Date(Long.parseLong(validDataStr));
      String rowStr = pc.get("pentryvaliddate-row");
      int row = (rowStr == null) ? -1 : Integer.parseInt(rowStr);
      if (validData == null || row < 0) {
        return;
      }
      if (mbr.compareTo(MessageBoxResult.No) == 0 || mbr
        .compareTo(MessageBoxResult.Cancel) == 0) {
        dm.setValue("pentryvaliddate", validData, row);
      } else if (mbr.compareTo(MessageBoxResult.Yes) == 0 || mbr
        .compareTo(MessageBoxResult.OK) == 0) {

        Date newValidDate = MMCUtils.getDataModelDateData(dm, "pentryvaliddate", row);

        String pgid = pc.get("mmc_eco_entryinfo");
        if (StringUtils.isNotEmpty(pgid)) {
          IFormView efv = getView().getView(pgid);
          if (efv == null) {
            return;
          }
          IDataModel ebomDM = efv.getModel();
          if (ebomDM == null) {
            return;
          }
          DynamicObjectCollection entrys = ebomDM.getEntryEntity("entry");
          List<Integer> del = new ArrayList<>();
          // Accepting the new date gives every mode A component the new valid date and act time,
          // while components in modes B, C and E are deleted from the child grid. Example:
          // components in modes A, B and E leave only the A row, with the new date.
          for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = (DynamicObject)entrys.get(i);
            String mode = MMCUtils.getDynamicObjectStringData(entry, "entrymode");
            if (StringUtils.equals(mode, "A")) {
              ebomDM.setValue("entryvaliddate", newValidDate, i);
              ebomDM.setValue("acttime", newValidDate, i);
            } else if (StringUtils.equals(mode, "B") || StringUtils.equals(mode, "C") ||
              StringUtils.equals(mode, "E")) {
              del.add(Integer.valueOf(i));
            }
          }
          int[] delIndexes = del.stream().mapToInt(Integer::intValue).toArray();
          ebomDM.deleteEntryRows("entry", delIndexes);
          efv.updateView("entry");
          efv.updateView("pentryvaliddate");
          fv.sendFormAction(efv);
        }
      }
      dm.endInit();
      fv.updateView("pentryvaliddate", row);
      fv.updateView("pentry");
    }
    else if ("continue_close".equals(callBackID)) {
      // 6 is the key the close confirmation in checkChildChange assigns to its exit-without-saving
      // button. On it, closeConfirm is set so the next beforeClosed pass skips the prompt, and
      // close is invoked again. Any other answer only forgets the cached change description.
      if (mbr.getValue() == 6) {
        getPageCache().remove("childChange");
        getPageCache().put("closeConfirm", "true");
        getView().invokeOperation("close");
      } else {
        getPageCache().remove("childChange");
      }

    } else if ("ecotype".equalsIgnoreCase(callBackID)) {
      String rowStr = pc.get("ecotype-row");
      String ecotypeStr = pc.get("ecotype");
      int rowIndex = StringUtils.isEmpty(rowStr) ? -1 : Integer.parseInt(rowStr);
      // The previous change type key and row come from the page cache, written by the ecotype
      // branch of propertyChanged; a missing value of either ends the handler.
      long ecoTye = StringUtils.isEmpty(ecotypeStr) ? -1L : Long.parseLong(ecotypeStr);
      if (rowIndex < 0 || ecoTye < 0L) {
        return;
      }
      if (mbr.compareTo(MessageBoxResult.No) == 0 || mbr
        .compareTo(MessageBoxResult.Cancel) == 0) {
        dm.setValue("ecotype", Long.valueOf(ecoTye), rowIndex);
        getView().updateView("pentry");
      } else {
        String pgid = getPageCache().get("mmc_eco_entryinfo");
        if (StringUtils.isEmpty(pgid)) {
          return;
        }
        IFormView efv = getView().getView(pgid);
        if (efv == null) {
          return;
        }
        IDataModel edm = efv.getModel();
        if (edm == null) {
          return;
        }
        dm.beginInit();
        Date pentryvaliddate = (Date)dm.getValue("pentryvaliddate", rowIndex);
        DynamicObjectCollection entrys = edm.getEntryEntity("entry");
        for (DynamicObject entry : entrys) {
          // Accepting copies the product row's valid date into the act time of every component in
          // the child page.
          entry.set("acttime", pentryvaliddate);
        }
        dm.endInit();
        efv.updateView();
        fv.sendFormAction(efv);
      }
    }
  }

  /**
   * Handles the product toolbar. New appends a row with its material field locked, today as valid
   * date and the default change type. Delete removes the selected rows, drops their working copies
   * and selection keys, clears their local cache entries and reopens a blank child page. Insert
   * adds a row at the selected position, selects it and saves the child page's components into the
   * working copy it showed.
   */
  @Override
  public void itemClick(ItemClickEvent event) {
    super.itemClick(event);
    if (event == null) {
      return;
    }

    IFormView fv = getView();
    if (fv == null) {
      return;
    }
    IDataModel dm = fv.getModel();
    if (dm == null) {
      return;
    }

    String itemKey = event.getItemKey();
    if (MMCUtils.isEmptyString(itemKey)) {
      return;
    }

    MainEntityType met = dm.getDataEntityType();
    if (met == null) {
      return;
    }
    IPageCache pc = getPageCache();
    if (pc == null) {
      return;
    }

    DynamicProperty pEntryDP = met.getProperty("pentry");
    EntryProp pEntryEP = (pEntryDP == null) ? null : ((pEntryDP instanceof EntryProp) ? (EntryProp)pEntryDP : null);

    if (itemKey.equalsIgnoreCase("acptbi_pentry_new")) {

      int seqIndex = dm.createNewEntryRow("pentry");
      fv.setEnable(Boolean.valueOf(false), seqIndex, new String[] { "proentrymaterialid" });

      dealPenrtryDate(seqIndex);
    }

    if (itemKey.equalsIgnoreCase("acptbi_pentry_delete")) {

      EntryGrid pEntryEG = (EntryGrid)getControl("pentry");
      AbstractGrid.GridState pEntryGS = (pEntryEG == null) ? null : pEntryEG.getEntryState();
      int[] pEntryRowIndexes = (pEntryGS == null) ? new int[0] : pEntryGS.getSelectedRows();

      if (pEntryRowIndexes.length <= 0) {
        fv.showTipNotification(ResManager.loadKDString("请选择一行产品。", "ECOEditPlugin_25", "mmc-pdm-formplugin", new Object[0]));

        return;
      }
      int count = 0;

      String serialiationCacheType = getSerialiationCacheType();

      Set<String> keyStringSet = new HashSet<>(16);

      // Each earlier deletion shifts later rows up by one, so the index is reduced by the number
      // of rows already deleted. Example: selected rows 1 and 3 delete row 1, then row 3-1=2. This
      // needs the selected indexes in ascending order.
      for (int pEntryRowIndex : pEntryRowIndexes) {
        pEntryRowIndex -= count;
        count++;

        DynamicObject pEntryBOMDO = MMCUtils.getDataModelDynamicObjectData(dm, "pentrybom", pEntryRowIndex);
        if (null != pEntryBOMDO) {
          Object pEntryBOMDOPKObj = (pEntryBOMDO == null) ? null : pEntryBOMDO.getPkValue();

          Long pEntryBOMPK = (pEntryBOMDOPKObj == null) ? Long.valueOf(-1L) : Long.valueOf(Long.parseLong(pEntryBOMDOPKObj.toString()));
          // A BOM with a non-positive key ends the handler at once, before any later selected rows
          // are deleted and before the cache clean-up below runs.
          if (pEntryBOMPK.longValue() <= 0L) {
            return;
          }

          DynamicObject entryRow = dm.getEntryRowEntity("pentry", pEntryRowIndex);
          String ecobomid = entryRow.getString("ecobomid");
          if (StringUtils.isNotEmpty(ecobomid)) {
            pc.remove(ecobomid);
            keyStringSet.add(ecobomid);
          }
        }

        dm.deleteEntryRow("pentry", pEntryRowIndex);
      }
      if (pEntryEG != null) {
        pEntryEG.clearEntryState();
      }

      String lastindex = pc.get("lastindex");
      if (StringUtils.isNotEmpty(lastindex)) {
        pc.remove("lastindex");
      }
      String selectbomid = pc.get("mmc_pdm_selectbomid");
      if (StringUtils.isNotEmpty(selectbomid)) {
        pc.remove("mmc_pdm_selectbomid");
        // The working copy of the row shown last is removed together with the selection key.
        pc.remove(selectbomid);
      }

      String entryinfo = pc.get("mmc_eco_entryinfo");
      if (StringUtils.isNotEmpty(entryinfo)) {
        pc.remove("mmc_eco_entryinfo");
      }

      clearEhCacheData(keyStringSet, serialiationCacheType);
      showEcobomPage("", OperationStatus.ADDNEW, true);

      return;
    }

    if (itemKey.equalsIgnoreCase("acptbi_pentry_insert")) {

      EntryGrid entryGrid = (EntryGrid)getView().getControl("pentry");
      int[] selectedId = entryGrid.getSelectRows();
      if (null == selectedId || selectedId.length == 0) {
        fv.showTipNotification(ResManager.loadKDString("请选择一行产品。", "ECOEditPlugin_25", "mmc-pdm-formplugin", new Object[0]));

        return;
      }
      // The new row is created at the index of the first selected row, and that new row becomes
      // the selection.
      int seqIndex = dm.insertEntryRow("pentry", entryGrid.getSelectRows()[0]);
      fv.setEnable(Boolean.valueOf(false), seqIndex, new String[] { "proentrymaterialid" });

      dealPenrtryDate(seqIndex);

      entryGrid.selectRows(seqIndex);
      dealInsertEvent(pc, fv);
    }
  }

  /**
   * Saves the child page's current components into the working copy that was on show, then drops
   * the selection key and reopens a blank child page. Nothing is saved when no working copy is
   * cached or the child page cannot be found.
   */
  private void dealInsertEvent(IPageCache pc, IFormView fv) {
    String selectbomid = pc.get("mmc_pdm_selectbomid");
    String bomstr = pc.get(selectbomid);
    DynamicObject fmmEcobom = null;
    String serialiationCacheType = getSerialiationCacheType();
    if (StringUtils.isNotBlank(bomstr)) {
      fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(bomstr, serialiationCacheType);

      String pgid = pc.get("mmc_eco_entryinfo");
      IFormView efv = getView().getView(pgid);
      if (efv == null) {
        return;
      }
      IDataModel edm = efv.getModel();
      if (edm == null) {
        return;
      }
      DynamicObjectCollection entrycol = edm.getEntryEntity("entry");
      fmmEcobom.set("entry", entrycol);
      String fbomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
      pc.put(selectbomid, fbomstr);
    }
    if (StringUtils.isNotEmpty(selectbomid)) {
      pc.remove("mmc_pdm_selectbomid");
    }
    showEcobomPage("", OperationStatus.ADDNEW, true);
  }

  /**
   * Gives a new product row today as its valid date and the org's default change type.
   */
  private void dealPenrtryDate(int i) {
    Date validdate = new Date();
    IDataModel model = getView().getModel();
    model.setValue("pentryvaliddate", validdate, i);
    model.setValue("ecotype", getDefaultEcoType(), i);
  }

  /**
   * Passes each changed value of the event, one per affected row, to the two-argument overload
   * together with the property name.
   */
  @Override
  public void propertyChanged(PropertyChangedArgs event) {
    if (event == null) {
      return;
    }
    super.propertyChanged(event);
    IDataEntityProperty dataEntityProperty = event.getProperty();
    String propertyName = (dataEntityProperty == null) ? null : dataEntityProperty.getName();
    if (MMCUtils.isEmptyString(propertyName)) {
      return;
    }
    ChangeData[] changeDatas = event.getChangeSet();
    for (ChangeData changeData : changeDatas) {
      propertyChanged(propertyName, changeData);
    }
  }

  /**
   * Dispatches a single value change by property name. A page-cache flag isIgnoreChangeListener
   * set to true turns off all handling. Old and new values are taken as Date or DynamicObject when
   * they have that type, and stay null otherwise.
   */
  protected void propertyChanged(String propertyName, ChangeData propertyValue) {
    if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
      return;
    }
    if (MMCUtils.isEmptyString(propertyName)) {
      return;
    }

    IFormView fv = getView();
    if (fv == null) {
      return;
    }

    IPageCache pc = getPageCache();
    if (pc == null) {
      return;
    }

    IDataModel dm = fv.getModel();
    if (dm == null) {
      return;
    }

    MainEntityType met = dm.getDataEntityType();
    if (met == null) {
      return;
    }

    ChangeData propertyValueCD = propertyValue;
    Object propertyOldValueObj = propertyValueCD.getOldValue();
    Date propertyOldData = (propertyOldValueObj instanceof Date) ? (Date)propertyOldValueObj : null;
    DynamicObject propertyOldValueDO = (propertyOldValueObj == null) ? null : ((propertyOldValueObj instanceof DynamicObject) ? (DynamicObject)propertyOldValueObj : null);
    Object propertyOldValuePKObj = (propertyOldValueDO == null) ? null : propertyOldValueDO.getPkValue();
    if (propertyOldValuePKObj == null) {
      Long.valueOf(-1L);
    } else {
      Long.valueOf(Long.parseLong(propertyOldValuePKObj.toString()));
    }
    int rowIndex = (propertyValueCD != null) ? propertyValueCD.getRowIndex() : -1;
    Object propertyValueObj = (propertyValueCD == null) ? propertyValue : propertyValueCD.getNewValue();
    DynamicObject propertyValueDO = (propertyValueObj instanceof DynamicObject) ? (DynamicObject)propertyValueObj : null;
    Date propertyValueDate = (propertyValueObj instanceof Date) ? (Date)propertyValueObj : null;
    DynamicProperty pEntryDP = met.getProperty("pentry");
    EntryProp pEntryEP = (pEntryDP == null) ? null : ((pEntryDP instanceof EntryProp) ? (EntryProp)pEntryDP : null);
    DynamicObjectType pEntryDOT = (pEntryEP == null) ? null : pEntryEP.getDynamicCollectionItemPropertyType();
    DynamicProperty pEntryNewVersionDP = (pEntryDOT == null) ? null : pEntryDOT.getProperty("pentrynewversion");
    String serialiationCacheType = getSerialiationCacheType();
    if (propertyName.equalsIgnoreCase("bomtype")) {
      Object newValue = (propertyValue == null) ? null : propertyValue.getNewValue();
      // A new BOM type is copied into the child page header right away.
      changeSubPageType(newValue);
    } else if (propertyName.equalsIgnoreCase("pentrybom")) {
      Object tempvalue = propertyValue.getNewValue();
      String newValue = String.valueOf(tempvalue);
      int newIndex = -1;
      if (propertyValue != null) {
        newIndex = propertyValue.getRowIndex();
      }
      // String.valueOf turns a cleared value into the text null, which clears the row's material
      // and version fields and the child page. A chosen BOM fills the row and its working copy.
      if ("null".equals(newValue)) {
        clearPageContent(fv, dm, newIndex);
      } else {
        updateProductEntryShow(newIndex, tempvalue);
        updateCacheBom(newIndex);
      }
    } else if (propertyName.equalsIgnoreCase("pentryvaliddate")) {
      DynamicObject obj = dm.getEntryRowEntity("pentry", rowIndex);
      DynamicObject ecoType = MMCUtils.getDataModelDynamicObjectData(dm, "ecoType", rowIndex);
      if (obj.get("pentrybom") == null || obj.get("proentrymaterialid") == null) {
        return;
      }
      if (propertyValueDate == null && propertyOldData != null) {
        propertyValueDate = propertyOldData;
        dm.setValue("pentryvaliddate", propertyValueDate, rowIndex);
        return;
      }
      if (propertyValueDate != null && propertyOldData == null) {
        return;
      }
      String pgid = getPageCache().get("mmc_eco_entryinfo");
      if (StringUtils.isEmpty(pgid)) {
        return;
      }
      IFormView efv = getView().getView(pgid);
      if (efv == null) {
        return;
      }
      IDataModel edm = efv.getModel();
      if (edm == null) {
        return;
      }
      edm.setValue("pentryvaliddate", propertyValueDate);
      DynamicObject type = MMCUtils.getDataModelDynamicObjectData(dm, "bomtype", rowIndex);
      boolean isEcn = (type != null && type.getBoolean("isecnversion"));
      boolean isUpdate = false;
      List<Integer> idxs = new ArrayList<>();
      DynamicObjectCollection entrys = edm.getEntryEntity("entry");
      for (int i = 0; i < entrys.size(); i++) {
        DynamicObject entry = (DynamicObject)entrys.get(i);
        String mode = MMCUtils.getDynamicObjectStringData(entry, "entrymode");
        if (StringUtils.equals(mode, "A")) {
          idxs.add(Integer.valueOf(i));
        } else if (StringUtils.isNotBlank(mode)) {
          isUpdate = true;
        }
      }
      // Example: on the first row (index 0), with a component in mode B, the confirmation names
      // row 1; the old date is cached as milliseconds, or 0 when there was none.
      if (!isEcn && isUpdate) {
        pc.put("pentryvaliddate", (propertyOldData == null) ? "0" : String.valueOf(propertyOldData.getTime()));
        pc.put("pentryvaliddate-row", String.valueOf(rowIndex));
        fv.showConfirm(String.format(ResManager.loadKDString("产品分录第%s行，修改[生效日期]，会自动删除该产品分录对应的组件分录中非新增的组件，确定修改?", "ECOEditPlugin_26", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(rowIndex + 1) }),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("pentryvaliddate"));
      } else {
        boolean adjustActTime = Boolean.FALSE;
        if (ecoType != null) {
          adjustActTime = ecoType.getBoolean("adjustacttime");
        }
        if (adjustActTime) {
          for (Integer i : idxs) {
            edm.setValue("entryvaliddate", propertyValueDate, i.intValue());
            edm.setValue("acttime", propertyValueDate, i.intValue());
          }
          efv.updateView("entry");
          efv.updateView("pentryvaliddate");
          fv.sendFormAction(efv);
        }
      }
    } else if (propertyName.equalsIgnoreCase("entryversioncontrol")) {
      if (null != propertyValue) {
        initVersionControll(fv, propertyValue, dm);
      }
    } else if (propertyName.equalsIgnoreCase("proentrymaterialid")) {
      Object newValue = propertyValue.getNewValue();
      String strNewValue = String.valueOf(newValue);
      int newIndex = -1;
      if (null != propertyValue) {
        newIndex = propertyValue.getRowIndex();
      }
      // Clearing the material also drops the row's working copy and resets its ecobomid to 0, so a
      // later material starts a new ecobom.
      if ("null".equals(strNewValue)) {
        clearPageContent(fv, dm, newIndex);
        claerPageCacheByEcobomid(newIndex);
      } else {
        // A D row needs an enabled BOM code rule; without one bomCodeNumberStart clears the row's
        // materials and handling stops.
        boolean fg = bomCodeNumberStart(fv, newIndex);
        if (!fg) {
          return;
        }
        clearSubPageEntry();
        DynamicObject entryDO = getModel().getEntryRowEntity("pentry", newIndex);
        DynamicObject bomType = entryDO.getDynamicObject("bomtype");
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        // A material cannot be set before the BOM type: the row is reset to the old material and a
        // message names the 1-based row.
        if (bomType == null) {
          getView().showMessage(String.format(ResManager.loadKDString("第%s行产品分录信息请先录入BOM类型", "ECOEditPlugin_42", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(newIndex + 1) }));
          dm.setValue("proentrymaterialid", propertyOldValueObj, newIndex);
          return;
        }
        // Purposes A and C need production info flagged as main product for the bill's org. It is
        // then stored in proentrymaterial, and the child header shows it; other purposes show the
        // master material only.
        if (isNeedMaterialMft(bomType)) {
          DynamicObject materialMasterId = (DynamicObject)newValue;
          DynamicObject mft = MaterialMftQueryHelper.getDataCacheByMaterial(materialMasterId, org);
          if (mft == null || !mft.getBoolean("ismainproduct")) {
            getView().showMessage(String.format(ResManager.loadKDString("第%1$s行产品分录的物料%2$s没有生产信息或不是可主产品", "ECOEditPlugin_43", "mmc-pdm-formplugin", new Object[0]), new Object[] { Integer.valueOf(newIndex + 1),
                    materialMasterId.getString("number") }));
            dm.setValue("proentrymaterialid", propertyOldValueObj, newIndex);
            return;
          }
          dm.setValue("proentrymaterial", Long.valueOf(mft.getLong("id")), newIndex);
          showInitVersionInfo(mft, "proentrymaterial", newIndex);
        } else {
          showInitVersionInfo(newValue, "proentrymaterialid", newIndex);
        }
        String ecoBomId = entryDO.getString("ecobomid");
        // Row without an ecobom: a new one is created with a generated id, and for a D row a
        // number from the code rule, which is then shown in the child header. Otherwise the
        // existing working copy, the stored record or a fresh object with that id takes the row's
        // materials and is cached and selected.
        if ("0".equals(ecoBomId)) {
          getEcoBomidAndECOBom(entryDO, newIndex);
          String pgid = getPageCache().get("mmc_eco_entryinfo");
          if (StringUtils.isEmpty(pgid)) {
            return;
          }
          IFormView efv = getView().getView(pgid);
          IDataModel subdm = efv.getModel();
          String selectId = pc.get("mmc_pdm_selectbomid");
          String bomString = pc.get(selectId);
          DynamicObject bom = ECNLocalCacheUtils.deSerializeFromBase64(bomString, serialiationCacheType);
          subdm.setValue("number", bom.get("number"));
          getView().sendFormAction(efv);
        } else {
          String bomstr = pc.get(ecoBomId);
          DynamicObject fmmEcobom = null;
          if (StringUtils.isNotBlank(bomstr)) {
            fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(bomstr, serialiationCacheType);
          } else if (QueryServiceHelper.exists("PDM_ECOBOM", ecoBomId)) {
            fmmEcobom = BusinessDataServiceHelper.loadSingle(ecoBomId, "pdm_ecobom");
          } else {
            fmmEcobom = BusinessDataServiceHelper.newDynamicObject("pdm_ecobom");
            fmmEcobom.set("id", ecoBomId);
          }
          fmmEcobom.set("material", entryDO.getDynamicObject("proentrymaterial"));
          fmmEcobom.set("materialid", entryDO.getDynamicObject("proentrymaterialid"));
          String fbomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
          pc.put(ecoBomId, fbomstr);
          pc.put("mmc_pdm_selectbomid", String.valueOf(ecoBomId));
        }
        // A D row then gets the newest currently valid BOM version of the chosen material as its
        // new version.
        setProductNewVersion(newValue, "proentrymaterialid", newIndex);
      }
    } else if (propertyName.equalsIgnoreCase("pentrynewversion")) {
      Object newValue = (propertyValue == null) ? null : propertyValue.getNewValue();
      int newIndex = (propertyValue == null) ? -1 : propertyValue.getRowIndex();
      // A new version shows in the child header for a D row and is stored in the row's working
      // copy when one is cached.
      showInitVersionInfo(newValue, propertyName, newIndex);
      DynamicObject entryDO = getModel().getEntryRowEntity("pentry", newIndex);
      String ecobomid = String.valueOf(entryDO.get("ecobomid"));
      if (null != ecobomid && !"".equals(ecobomid)) {
        String bomstr = pc.get(ecobomid);
        if (!StringUtils.isEmpty(bomstr)) {
          DynamicObject fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(bomstr, serialiationCacheType);
          fmmEcobom.set("version", (DynamicObject)newValue);
          String fbomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
          pc.put(ecobomid, fbomstr);
          pc.put("mmc_pdm_selectbomid", String.valueOf(ecobomid));
        }
      }
    } else if (propertyName.equalsIgnoreCase("bomauxproperty")) {
      // Stores the chosen auxiliary property in the row's working copy, which must already be
      // cached, and marks that copy as selected.
      Object newValue = (propertyValue == null) ? null : propertyValue.getNewValue();
      int newIndex = -1;
      if (propertyValue != null) {
        newIndex = propertyValue.getRowIndex();
      }
      DynamicObject entryDO = getModel().getEntryRowEntity("pentry", newIndex);
      String ecobomid = String.valueOf(entryDO.get("ecobomid"));
      if (null != ecobomid && !"".equals(ecobomid)) {
        String bomstr = pc.get(ecobomid);
        DynamicObject fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(bomstr, serialiationCacheType);
        fmmEcobom.set("auxproperty", (DynamicObject)newValue);
        String fbomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
        pc.put(ecobomid, fbomstr);
        pc.put("mmc_pdm_selectbomid", String.valueOf(ecobomid));
      }
    } else if ("ecotype".equalsIgnoreCase(propertyName)) {
      // Confirmation is asked only when the change type moves from one that allows act-time
      // adjustment to one that does not; the old type key and row are cached for confirmCallBack.
      if (propertyOldValueDO != null && propertyValueDO != null) {
        boolean adjustActTimeOld = propertyOldValueDO.getBoolean("adjustacttime");
        boolean adjustActTimeNew = propertyValueDO.getBoolean("adjustacttime");
        if (!adjustActTimeNew && adjustActTimeOld) {
          pc.put("ecotype", String.valueOf(propertyOldValueDO.getPkValue()));
          pc.put("ecotype-row", String.valueOf(rowIndex));
          String number = propertyValueDO.getString("number");
          fv.showConfirm(String.format(ResManager.loadKDString("%s变更类型对应【允许实施调整时间】字段已经变化，是否把组件实施时间更新为产品信息行生效时间？", "ECOEditPlugin_38", "mmc-pdm-formplugin", new Object[0]), new Object[] { number }),
              MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ecotype"));
        }
      }
      String pgid = getPageCache().get("mmc_eco_entryinfo");
      if (StringUtils.isEmpty(pgid)) {
        return;
      }
      IFormView efv = getView().getView(pgid);
      if (efv == null) {
        return;
      }
      IDataModel edm = efv.getModel();
      if (edm == null) {
        return;
      }
      efv.updateView();
      // The child page is pushed to the client unless the row is a D row with a material.
      if (!isInitVersonAndSendEcoType(rowIndex)) {
        fv.sendFormAction(efv);
      }
    }
  }

  /**
   * True only for a product row that has a master material and version control D.
   */
  protected boolean isInitVersonAndSendEcoType(int rowIndex) {
    DynamicObject entryDO = getModel().getEntryRowEntity("pentry", rowIndex);
    if (entryDO.getDynamicObject("proentrymaterialid") != null) {
      String versionControl = entryDO.getString("entryversioncontrol");
      if (versionControl != null && "D".equals(versionControl)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks that a D row can get a BOM number: an enabled code rule for pdm_mftbom must exist.
   * Without it the user is told, both material fields of the row are cleared and false is
   * returned. Rows with another version control always pass.
   */
  private boolean bomCodeNumberStart(IFormView fv, int index) {
    DynamicObject entryDO = getModel().getEntryRowEntity("pentry", index);
    String versionControl = entryDO.getString("entryversioncontrol");
    DynamicObject org = (DynamicObject)fv.getModel().getValue("org");
    BusinessDataServiceHelper.newDynamicObject("pdm_ecobom");
    if ("D".equals(versionControl)) {
      QFilter filter1 = new QFilter("bizobjectid", "=", "pdm_mftbom");
      QFilter filter2 = new QFilter("enable", "=", "1");
      Boolean flag = QueryServiceHelper.exists("bos_coderule", new QFilter[] { filter1, filter2 });
      if (flag) {
        return true;
      }
      fv.showTipNotification(ResManager.loadKDString("BOM编码规则不存在或未启用，请核验。", "ECOEditPlugin_27", "mmc-pdm-formplugin", new Object[0]));
      fv.getModel().setValue("proentrymaterial", null, index);
      fv.getModel().setValue("proentrymaterialid", null, index);
      return false;
    }
    return true;
  }

  /**
   * Fills a product row from the newly chosen BOM: type, the BOM itself, production and master
   * material, auxiliary property and old version, and copies the header values into the child
   * page. A BOM without a master material takes it from the production material; one without a
   * production material looks it up by master material and the BOM's creating org. The row's
   * working copy loses its components.
   */
  private void updateProductEntryShow(int newIndex, Object tempvalue) {
    IFormView fv = getView();
    IDataModel dm = getModel();
    DynamicObject entryDO = fv.getModel().getEntryRowEntity("pentry", newIndex);
    String seq = entryDO.getString("seq");
    DynamicObject newBom = (DynamicObject)tempvalue;
    DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "material");
    DynamicObject masterialDO = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "materialid");
    DynamicObject org = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "createorg");
    Object materialObject = (material == null) ? null : material.getPkValue();
    Long materailid = (materialObject == null) ? Long.valueOf(0L) : ((materialObject instanceof Long) ? (Long)materialObject : Long.valueOf(0L));
    if (masterialDO == null) {
      masterialDO = (material == null) ? null : MMCUtils.getDynamicObjectDynamicObjectData(material, "masterid");
    }
    Long materialMasterid = (masterialDO == null) ? Long.valueOf(0L) : masterialDO.getLong("id");
    if (material == null || materailid.equals(0L)) {
      material = MaterialMftQueryHelper.getDataCacheByMaterialID(materialMasterid, org.getLong("id"), null);
      if (material != null) {
        materailid = material.getLong("id");
      }
    }
    String bomnumber = MMCUtils.getDynamicObjectStringData(newBom, "number");
    DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "version");
    DynamicObject configuredcode = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "configuredcode");
    Object versionObj = (version == null) ? null : version.getPkValue();
    Long versionid = (versionObj == null) ? Long.valueOf(0L) : ((versionObj instanceof Long) ? (Long)versionObj : Long.valueOf(0L));
    DynamicObject auxproperty = MMCUtils.getDynamicObjectDynamicObjectData(newBom, "auxproperty");
    Object auxpropertyPKObj = (auxproperty == null) ? null : auxproperty.getPkValue();
    // No auxiliary property is written as -1.
    Long auxpropertyPK = (auxpropertyPKObj == null) ? Long.valueOf(-1L) : Long.valueOf(Long.parseLong(auxpropertyPKObj.toString()));
    String ecobomid = entryDO.getString("ecobomid");
    IPageCache pc = fv.getPageCache();
    String bomString = pc.get(ecobomid);
    String serialiationCacheType = getSerialiationCacheType();
    if (!StringUtils.isEmpty(bomString)) {
      DynamicObject tempbom = ECNLocalCacheUtils.deSerializeFromBase64(bomString, serialiationCacheType);
      if (tempbom != null) {
        tempbom.set("entry", null);
        String fbomstr = ECNLocalCacheUtils.serializeToBase64(tempbom, serialiationCacheType);
        pc.put(ecobomid, fbomstr);
      }
    }
    dm.setValue("bomtype", newBom.getDynamicObject("type"), newIndex);
    dm.setValue("pentrybom", newBom, newIndex);
    dm.setValue("proentrymaterial", materailid, newIndex);
    dm.setValue("proentrymaterialid", materialMasterid, newIndex);
    dm.setValue("bomauxproperty", auxpropertyPK, newIndex);
    dm.setValue("pentryoldversion", versionid, newIndex);
    String pageid = fv.getPageCache().get("mmc_eco_entryinfo");
    IFormView efv = fv.getView(pageid);
    efv.getModel().setValue("productno", seq);
    efv.getModel().setValue("number", bomnumber);
    efv.getModel().setValue("material", materailid);
    efv.getModel().setValue("materialid", materialMasterid);
    efv.getModel().setValue("version", versionid);
    efv.getModel().setValue("type", newBom.getDynamicObject("type"));
    if (null != configuredcode) {
      efv.getModel().setValue("configuredcode", configuredcode.getPkValue());
    }
    fv.updateView("pentry");
    fv.sendFormAction(efv);
  }

  /**
   * Copies a BOM type into the child page header once that page has loaded data.
   */
  private void changeSubPageType(Object newValue) {
    IPageCache pc = getView().getPageCache();
    String entrypageid = pc.get("mmc_eco_entryinfo");
    IFormView efv = getView().getView(entrypageid);
    IDataModel ebomDM = efv.getModel();
    if (!ebomDM.isDataLoaded()) {
      return;
    }
    ebomDM.setValue("type", newValue);
    getView().sendFormAction(efv);
  }

  /**
   * For a D row with a value, finds the material's master record and material attribute,
   * defaulting the attribute to FABRICATEDPART. The lookup runs when the master and org keys are
   * positive and either the material enables versions or the BOM type is versioned. The two
   * branches differ only in whether the attribute is PURCHASEDPART and run the same query, so any
   * non-blank attribute leads to it.
   */
  private void setProductNewVersion(Object newValue, String propertyName, int newIndex) {
    IDataModel dm = getModel();
    if (null != newValue) {
      String conVersion = dm.getValue("entryversioncontrol", newIndex).toString();
      if ("D".equals(conVersion)) {
        DynamicObject pmarterial = (DynamicObject)newValue;
        DynamicObject ppmarterial = null;
        String entryMaterialAttr = MaterialAttrEnum.FABRICATEDPART.getValue();
        DynamicObject org = (DynamicObject)dm.getValue("org");
        if ("proentrymaterial".equals(propertyName)) {
          ppmarterial = MMCUtils.getDynamicObjectDynamicObjectData(pmarterial, "masterid");
          entryMaterialAttr = MMCUtils.getDynamicObjectStringData(pmarterial, "materialattr", "");
        } else if ("proentrymaterialid".equals(propertyName)) {
          ppmarterial = pmarterial;
          if (ppmarterial != null) {
            DynamicObject mft = MaterialMftQueryHelper.getDataCacheByMaterial(ppmarterial, org);
            if (mft != null) {
              entryMaterialAttr = MMCUtils.getDynamicObjectStringData(mft, "materialattr", "");
            }
          }
        }
        Long pmarterialPkId = Long.valueOf(0L);
        if (ppmarterial != null) {
          pmarterialPkId = Long.valueOf(Long.parseLong(ppmarterial.getPkValue().toString()));
        }
        Long orgpk = Long.valueOf(Long.parseLong(org.getPkValue().toString()));
        DynamicObject type = (DynamicObject)dm.getValue("bomtype", newIndex);
        boolean isVersion = MMCUtils.getDynamicObjectBooleanData(type, "isversion");
        Boolean isenablematerialversion = MMCUtils.getDynamicObjectBooleanData(ppmarterial, "isenablematerialversion");
        if (StringUtils.isNotBlank(entryMaterialAttr)) {
          if (!entryMaterialAttr.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue())
              && pmarterialPkId.longValue() > 0L && orgpk.longValue() > 0L && (isenablematerialversion || isVersion)) {
            QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataProFilter("bd_bomversion_new", orgpk, "id");
            QFilter qFilterMater = new QFilter("material", "=", pmarterialPkId);
            Date date = new Date();
            QFilter qFilterDate = new QFilter("effectdate", "<=", date);
            qFilterDate.and(new QFilter("invaliddate", ">", date));
            // Versions valid today for the material under the org's base-data filter are sorted by
            // name descending, at most five, and the first is taken. Example: V1, V2 and V3 give
            // V3.
            DynamicObjectCollection versions = QueryServiceHelper.query("bd_bomversion_new", "id,name", new QFilter[] { qFilterOrg, qFilterDate, qFilterMater }, "name desc", 5);
            if (versions != null && !versions.isEmpty()) {
              dm.setValue("pentrynewversion", ((DynamicObject)versions.get(0)).get("id"), newIndex);
            } else {
              dm.setValue("pentrynewversion", null);
            }
          }
          if (entryMaterialAttr.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue())
              && pmarterialPkId.longValue() > 0L && orgpk.longValue() > 0L && (isenablematerialversion || isVersion)) {
            QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataProFilter("bd_bomversion_new", orgpk, "id");
            QFilter qFilterMater = new QFilter("material", "=", pmarterialPkId);
            Date date = new Date();
            QFilter qFilterDate = new QFilter("effectdate", "<=", date);
            qFilterDate.and(new QFilter("invaliddate", ">", date));
            DynamicObjectCollection versions = QueryServiceHelper.query("bd_bomversion_new", "id,name", new QFilter[] { qFilterOrg, qFilterDate, qFilterMater }, "name desc", 5);
            if (versions != null && !versions.isEmpty()) {
              dm.setValue("pentrynewversion", ((DynamicObject)versions.get(0)).get("id"), newIndex);
            } else {
              dm.setValue("pentrynewversion", null);
            }
          }
        }
      }
    }
  }

  /**
   * Deletes every component row of the child page and pushes it to the client; an empty grid or an
   * unloaded page is left alone.
   */
  private void clearSubPageEntry() {
    String pgid = getPageCache().get("mmc_eco_entryinfo");
    if (StringUtils.isEmpty(pgid)) {
      return;
    }
    IFormView efv = getView().getView(pgid);
    IDataModel subdm = efv.getModel();
    if (!subdm.isDataLoaded()) {
      return;
    }
    DynamicObjectCollection subDyncol = subdm.getEntryEntity("entry");
    if (subDyncol.size() != 0) {
      ArrayList<Integer> indexList = new ArrayList<>();
      for (int i = 0; i < subDyncol.size(); i++) {
        indexList.add(Integer.valueOf(i));
      }
      int[] delIndexes = indexList.stream().mapToInt(Integer::intValue).toArray();
      subdm.deleteEntryRows("entry", delIndexes);
      getView().sendFormAction(efv);
    }
  }

  /**
   * Shows a new product material or version in the child header, but only for a D row: a
   * production material also fills its master. The child page is set to ADDNEW and pushed in every
   * case once its id is cached.
   */
  private void showInitVersionInfo(Object newValue, String propertyName, int newIndex) {
    String pgid = getPageCache().get("mmc_eco_entryinfo");
    if (StringUtils.isEmpty(pgid)) {
      return;
    }
    IFormView efv = getView().getView(pgid);
    IDataModel subdm = efv.getModel();
    String versionControl = String.valueOf(getModel().getValue("entryversioncontrol", newIndex));
    if (versionControl.equals("D")) {
      if (propertyName.equalsIgnoreCase("proentrymaterial")) {
        subdm.setValue("material", newValue);
        DynamicObject materialMasterId = getMaterialMasterByObject(newValue);
        subdm.setValue("materialid", materialMasterId);
      }
      if (propertyName.equalsIgnoreCase("proentrymaterialid")) {
        subdm.setValue("materialid", newValue);
      }
      if (propertyName.equalsIgnoreCase("pentrynewversion")) {
        subdm.setValue("version", (DynamicObject)newValue);
      }
    }
    efv.setStatus(OperationStatus.ADDNEW);
    getView().sendFormAction(efv);
  }

  /**
   * Reacts to the row's version-control letter. D is allowed only on the first product row; on any
   * other row a message is shown and the old letter restored. Switching to D clears the BOM,
   * unlocks the material field and locks the BOM field, because an initial version starts without
   * a BOM. Leaving D clears the row and unlocks the BOM field. Any other switch empties the
   * child's components.
   */
  private void initVersionControll(IFormView fv, ChangeData propertyValue, IDataModel dm) {
    String newValue = String.valueOf(propertyValue.getNewValue());
    String oldValue = String.valueOf(propertyValue.getOldValue());
    int newIndex = propertyValue.getRowIndex();
    if ("D".equals(newValue)) {
      if (newIndex > 0) {
        getView().showMessage(ResManager.loadKDString("当前系统的初始版本只允许体现在产品分录的第一行分录中.", "ECOEntryPlugin_28", "mmc-pdm-formplugin", new Object[0]));
        dm.setValue("entryversioncontrol", oldValue, newIndex);
        return;
      }
      dm.setValue("pentrybom", null, newIndex);
      fv.setEnable(Boolean.valueOf(true), newIndex, new String[] { "proentrymaterialid" });
      fv.setEnable(Boolean.valueOf(false), newIndex, new String[] { "pentrybom" });
    } else if ("D".equals(oldValue)) {
      clearPageContent(fv, dm, newIndex);
      fv.setEnable(Boolean.TRUE, newIndex, new String[] { "pentrybom" });
    } else {
      changeNotInit();
    }
  }

  private void changeNotInit() {
    String pgid = getPageCache().get("mmc_eco_entryinfo");
    if (StringUtils.isEmpty(pgid)) {
      return;
    }
    IFormView efv = getView().getView(pgid);
    IDataModel subdm = efv.getModel();
    if (!subdm.isDataLoaded()) {
      return;
    }
    DynamicObjectCollection subDyncol = subdm.getEntryEntity("entry");
    if (subDyncol.size() != 0) {
      ArrayList<Integer> indexList = new ArrayList<>();
      for (int i = 0; i < subDyncol.size(); i++) {
        indexList.add(Integer.valueOf(i));
      }
      int[] delIndexes = indexList.stream().mapToInt(Integer::intValue).toArray();
      subdm.deleteEntryRows("entry", delIndexes);
    }
    efv.updateView("entry");
    getView().sendFormAction(efv);
  }

  /**
   * Forgets the row's working copy and resets its ecobomid to 0.
   */
  private void claerPageCacheByEcobomid(int index) {
    IPageCache pc = getView().getPageCache();
    String ecoBomid = String.valueOf(getModel().getValue("ecobomid", index));
    pc.remove(ecoBomid);
    getModel().setValue("ecobomid", "0", index);
  }

  /**
   * Clears the row's materials, old and new version and auxiliary property, then the child
   * header's number, material and version and all its components.
   */
  private void clearPageContent(IFormView fv, IDataModel dm, int seq) {
    dm.setValue("proentrymaterial", null, seq);
    dm.setValue("proentrymaterialid", null, seq);
    dm.setValue("pentryoldversion", null, seq);
    dm.setValue("bomauxproperty", null, seq);
    dm.setValue("pentrynewversion", null, seq);
    String pgid = getPageCache().get("mmc_eco_entryinfo");
    if (StringUtils.isEmpty(pgid)) {
      return;
    }
    IFormView efv = getView().getView(pgid);
    IDataModel subdm = efv.getModel();
    if (!subdm.isDataLoaded()) {
      return;
    }
    subdm.setValue("number", null);
    subdm.setValue("material", null);
    subdm.setValue("version", null);
    clearEcoBomEntry(efv);
    fv.updateView("pentry");
    fv.sendFormAction(efv);
  }

  /**
   * Routes the F7 selection of the new version, the BOM and the master material fields to
   * beforeF7Select, and row clicks on the product grid to entryRowClick.
   */
  @Override
  public void registerListener(EventObject event) {
    super.registerListener(event);
    if (event == null) {
      return;
    }
    addItemClickListeners(new String[] { "acptb_pentry" });
    BasedataEdit pEntryNewVersionBE = (BasedataEdit)getControl("pentrynewversion");
    if (pEntryNewVersionBE != null) {
      pEntryNewVersionBE.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            public void beforeF7Select(BeforeF7SelectEvent bf7se) {
              ECOEditPlugin.this.beforeF7Select(bf7se);
            }
          });
    }
    BasedataEdit pentrybom = (BasedataEdit)getControl("pentrybom");
    if (pentrybom != null) {
      pentrybom.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            public void beforeF7Select(BeforeF7SelectEvent bf7se) {
              ECOEditPlugin.this.beforeF7Select(bf7se);
            }
          });
    }
    BizBasedataEdit pentryMaterial = (BizBasedataEdit)getControl("proentrymaterialid");
    if (pentryMaterial != null) {
      pentryMaterial.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            public void beforeF7Select(BeforeF7SelectEvent bf7se) {
              ECOEditPlugin.this.beforeF7Select(bf7se);
            }
          });
    }
    EntryGrid entryGrid = (EntryGrid)getView().getControl("pentry");
    entryGrid.addRowClickListener(this);
  }

  /**
   * Switching product rows. A click on the row already shown does nothing. Otherwise the row shown
   * before is flushed into its working copy and the clicked row is recorded in lastindex. A row
   * with a material then shows its ecobom: a new one for ecobomid 0, VIEW when the bill status is
   * not A, else EDIT only for a stored record with no cached copy and ADDNEW otherwise. A row
   * without a material is cleared and shown blank.
   */
  public void entryRowClick(RowClickEvent evt) {
    IFormView fv = getView();
    if (fv == null) {
      return;
    }
    IPageCache pc = getPageCache();
    if (pc == null) {
      return;
    }
    IDataModel dm = fv.getModel();
    if (dm == null) {
      return;
    }
    String status = MMCUtils.getDataModelStringData(dm, "billstatus");
    EntryGrid entryGrid = (EntryGrid)evt.getSource();
    if (StringUtils.equals("pentry", entryGrid.getKey())) {
      int index = evt.getRow();
      int lastindex = -1;
      if (index >= 0) {
        if (StringUtils.isNotEmpty(pc.get("lastindex"))) {
          lastindex = Integer.parseInt(pc.get("lastindex"));
        }
        DynamicObject entrypro = getModel().getEntryRowEntity("pentry", index);
        DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(entrypro, "proentrymaterialid");
        if (index == lastindex) {
          return;
        }
        if (null != material) {
          setCacheBomEntry(lastindex, status);
          pc.put("lastindex", String.valueOf(index));
          DynamicObject entryDO = getModel().getEntryRowEntity("pentry", index);
          if (entryDO == null) {
            return;
          }
          String ebomid = MMCUtils.getDynamicObjectStringData(entryDO, "ecobomid");
          if ("0".equals(ebomid)) {
            getEcoBomidAndECOBom(entryDO, index);
            showEcobomPage("", OperationStatus.ADDNEW, true);
          } else {
            pc.put("mmc_pdm_selectbomid", ebomid);
            if (StringUtils.isNotEmpty(ebomid)) {
              if (!"A".equals(status)) {
                showEcobomPage(ebomid, OperationStatus.VIEW, true);
              } else {
                boolean isexist = QueryServiceHelper.exists("pdm_ecobom", Long.valueOf(ebomid));
                String ebomstr = pc.get(ebomid);
                // Before showing, a D row's cached copy takes the row's new version as its
                // version.
                String str = initVersionSetNewVersion(ebomstr, index);
                pc.put(ebomid, str);
                if (isexist && StringUtils.isEmpty(ebomstr)) {
                  showEcobomPage(ebomid, OperationStatus.EDIT, true);
                } else {
                  showEcobomPage("", OperationStatus.ADDNEW, true);
                }
              }
            } else {
              showEcobomPage("", OperationStatus.ADDNEW, true);
            }
          }
        } else {
          dm.setValue("proentrymaterial", null, index);
          dm.setValue("proentrymaterialid", null, index);
          dm.setValue("pentryoldversion", null, index);
          dm.setValue("bomauxproperty", null, index);
          dm.setValue("pentrynewversion", null, index);
          setCacheBomEntry(lastindex, status);
          Object obj = dm.getValue("ecobomid", index);
          String ecobomid = null;
          if (obj == null) {
            ecobomid = "";
          } else {
            ecobomid = obj.toString();
          }
          pc.put("mmc_pdm_selectbomid", ecobomid);
          showEcobomPage("", OperationStatus.ADDNEW, true);
          pc.put("lastindex", String.valueOf(index));
        }
      }
    }
  }

  /**
   * Saves the child page into the working copy of the row shown last. This happens only for a real
   * row index, bill status A and a loaded child page. A row without an ecobom id first gets a
   * generated one. Without a cached copy, the child page's data entity becomes the copy. Otherwise
   * the copy takes the child's components, and for a D row its group, yield rate and configured
   * code.
   */
  private void setCacheBomEntry(int lastindex, String status) {
    if (lastindex >= 0 && "A".equals(status)) {
      IPageCache pc = getView().getPageCache();
      IFormView fv = getView();
      IDataModel dm = fv.getModel();
      String entrypageid = pc.get("mmc_eco_entryinfo");
      IDataModel ebomDM = fv.getView(entrypageid).getModel();
      String serialiationCacheType = getSerialiationCacheType();
      Boolean isLoad = (ebomDM == null) ? Boolean.FALSE.booleanValue() : ebomDM.isDataLoaded();
      if (StringUtils.isNotEmpty(entrypageid) && isLoad) {
        try {
          DynamicObjectCollection dycol = null;
          Object yieldrate = null;
          Object group = null;
          Object configuredcode = null;
          if (ebomDM != null) {
            dycol = ebomDM.getEntryEntity("entry");
            yieldrate = ebomDM.getValue("yieldrate");
            group = ebomDM.getValue("group");
            configuredcode = ebomDM.getValue("configuredcode");
          }
          DynamicObject entryRowEntity = dm.getEntryRowEntity("pentry", lastindex);
          Long ecobomid = (entryRowEntity == null) ? Long.valueOf(0L) : entryRowEntity.getLong("ecobomid");
          if (ecobomid == null || ecobomid.equals(0L)) {
            ecobomid = ORM.create().genLongId("pdm_ecobom");
            dm.setValue("ecobomid", ecobomid, lastindex);
          }
          String ecobomids = String.valueOf(ecobomid);
          String fmmEcobomStr = pc.get(ecobomids);
          if (StringUtils.isEmpty(fmmEcobomStr)) {
            DynamicObject ebomObj;
            if (ebomDM == null) {
              ebomObj = new DynamicObject();
            } else {
              ebomObj = ebomDM.getDataEntity();
            }
            ebomObj.set("id", ecobomid);
            pc.put(ecobomids, ECNLocalCacheUtils.serializeToBase64(ebomObj, serialiationCacheType));
          } else {
            DynamicObject fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(fmmEcobomStr, serialiationCacheType);
            if (fmmEcobom != null) {
              fmmEcobom.set("entry", dycol);
              if (null != entryRowEntity) {
                String contrVersion = entryRowEntity.getString("entryversioncontrol");
                if ("D".equals(contrVersion)) {
                  fmmEcobom.set("group", group);
                  fmmEcobom.set("yieldrate", yieldrate);
                  fmmEcobom.set("configuredcode", configuredcode);
                }
              }
              pc.put(ecobomids, ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType));
            }
          }
        } catch (KDException e) {
          logger.info(e.toString());
          // A framework exception is logged and rethrown, so the row switch that triggered the
          // flush fails too.
          throw e;
        }
      }
      return;
    }
  }

  /**
   * Returns the cached copy string with the row's new version applied for a D row; a null string
   * is returned as it is.
   */
  private String initVersionSetNewVersion(String ebomstr, int index) {
    DynamicObjectCollection dyncol = getModel().getEntryEntity("pentry");
    DynamicObject dyn = (DynamicObject)dyncol.get(index);
    String versionCtr = dyn.getString("entryversioncontrol");
    DynamicObject newversion = (DynamicObject)dyn.get("pentrynewversion");
    if (null == ebomstr) {
      return ebomstr;
    }
    String serialiationCacheType = getSerialiationCacheType();
    DynamicObject fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(ebomstr, serialiationCacheType);
    if ("D".equals(versionCtr)) {
      fmmEcobom.set("version", newversion);
    }
    String bomstr = ECNLocalCacheUtils.serializeToBase64(fmmEcobom, serialiationCacheType);
    return bomstr;
  }

  /**
   * Creates a fresh pdm_ecobom working copy for a product row with a generated id. The BOM number,
   * type, version and creating org come from the row's BOM, the materials from the row. A D row
   * takes its new version and a number from the pdm_mftbom code rule for the bill's org. The copy
   * is cached, marked selected and its id written to the row.
   */
  private void getEcoBomidAndECOBom(DynamicObject entryDO, int index) {
    IFormView fv = getView();
    IDataModel dm = fv.getModel();
    IPageCache pc = fv.getPageCache();
    DynamicObject pentrybom = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "pentrybom");
    String bomnumber = (pentrybom == null) ? null : MMCUtils.getDynamicObjectStringData(pentrybom, "number");
    Object bomObject = (pentrybom == null) ? null : pentrybom.getPkValue();
    Long bomid = (bomObject == null) ? Long.valueOf(0L) : ((bomObject instanceof Long) ? (Long)bomObject : Long.valueOf(0L));
    DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "proentrymaterial");
    Object materialObject = (material == null) ? null : material.getPkValue();
    Long.valueOf((materialObject == null) ? 0L : ((materialObject instanceof Long) ? ((Long)materialObject).longValue() : 0L));
    // The master material is taken from the production material when set, else from the row's own
    // master material field.
    DynamicObject masterialDO = (material == null) ? null : MMCUtils.getDynamicObjectDynamicObjectData(material, "masterid");
    if (masterialDO == null) {
      masterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "proentrymaterialid");
    }
    DynamicObject baseunitDO = (masterialDO == null) ? null : MMCUtils.getDynamicObjectDynamicObjectData(masterialDO, "baseunit");
    Long baseunitDOObjPK = ECNUtil.getDynamicObjectId(baseunitDO);
    DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "version");
    Object versionObj = (version == null) ? null : version.getPkValue();
    Long versionid = (versionObj == null) ? Long.valueOf(0L) : ((versionObj instanceof Long) ? (Long)versionObj : Long.valueOf(0L));
    DynamicObject type = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "type");
    Object typeObj = (type == null) ? null : type.getPkValue();
    Long.valueOf((typeObj == null) ? 0L : ((typeObj instanceof Long) ? ((Long)typeObj).longValue() : 0L));
    DynamicObject createorg = MMCUtils.getDynamicObjectDynamicObjectData(pentrybom, "createorg");
    Object createorgPK = (createorg == null) ? null : createorg.getPkValue();
    Long createorgid = (createorgPK == null) ? Long.valueOf(0L) : ((createorgPK instanceof Long) ? (Long)createorgPK : Long.valueOf(0L));
    Date validdate = MMCUtils.getDynamicObjectDateData(entryDO, "pentryvaliddate");
    String versionControl = entryDO.getString("entryversioncontrol");
    DynamicObject org = (DynamicObject)fv.getModel().getValue("org");
    DynamicObject ecobom = BusinessDataServiceHelper.newDynamicObject("pdm_ecobom");
    DynamicObject newversion = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "pentrynewversion");
    long fmmbomid = ORM.create().genLongId("pdm_ecobom");
    ecobom.set("id", Long.valueOf(fmmbomid));
    ecobom.set("number", bomnumber);
    ecobom.set("material", material);
    ecobom.set("materialid", masterialDO);
    ecobom.set("createorg", createorgid);
    ecobom.set("type", type);
    ecobom.set("version", versionid);
    ecobom.set("status", "A");
    ecobom.set("bomid", String.valueOf(bomid));
    ecobom.set("pentryvaliddate", validdate);
    ecobom.set("qtybaseunit", baseunitDOObjPK);
    if ("D".equals(versionControl)) {
      ecobom.set("version", newversion);
      String newnumber = CodeRuleServiceHelper.getNumber("pdm_mftbom", ecobom, String.valueOf(org.getPkValue()));
      ecobom.set("number", newnumber);
    }
    // productno is the 1-based row number: index 2 gives 3.
    ecobom.set("productno", Integer.valueOf(index + 1));
    String ecobomJson = ECNLocalCacheUtils.serializeToBase64(ecobom, getSerialiationCacheType());
    pc.put("mmc_pdm_selectbomid", String.valueOf(fmmbomid));
    pc.put(String.valueOf(fmmbomid), ecobomJson);
    dm.setValue("ecobomid", Long.valueOf(fmmbomid), index);
  }

  /**
   * Opens pdm_ecobom in the entryinfo container, for the given key when one is passed and empty
   * otherwise, with the given status. The change description must be read from the old child page
   * before that page is closed, which is why it comes first. The new page id is stored so that
   * every other method finds the child page through mmc_eco_entryinfo.
   */
  public void showEcobomPage(String pkid, OperationStatus opstatus, boolean checkChange) {
    IFormView fv = getView();
    if (fv == null) {
      return;
    }
    IPageCache pc = getPageCache();
    if (pc == null) {
      return;
    }
    BaseShowParameter lsp = new BaseShowParameter();
    String pageId = lsp.getPageId();
    lsp.setFormId("pdm_ecobom");
    lsp.getOpenStyle().setTargetKey("entryinfo");
    lsp.getOpenStyle().setShowType(ShowType.InContainer);
    if (StringUtils.isNotEmpty(pkid)) {
      lsp.setPkId(pkid);
    }
    lsp.setParentFormId(fv.getFormShowParameter().getFormId());
    lsp.setStatus(opstatus);
    if (checkChange) {
      cacheChildChangeData();
    }
    String oldpage = pc.get("mmc_eco_entryinfo");
    if (!StringUtils.isEmpty(oldpage)) {
      IFormView efv = fv.getView(oldpage);
      pc.put("mmc_eco_entryinfo", null);
      efv.close();
    }
    fv.showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "ECOEditPlugin_28", "mmc-pdm-formplugin", new Object[0])));
    fv.showForm(lsp);
    pc.put("mmc_eco_entryinfo", pageId);
  }

  /**
   * Opens the child page for the first product row before binding and records it as selected with
   * lastindex 0. Status A opens it for editing. Other statuses open it read-only, recording child
   * changes except for status C. A bill without rows or without an ecobom on the first row gets a
   * blank page.
   */
  public void beforeBindData(EventObject evt) {
    IFormView fv = getView();
    if (fv == null) {
      return;
    }
    IDataModel dm = fv.getModel();
    if (dm == null) {
      return;
    }
    IPageCache pc = getPageCache();
    if (pc == null) {
      return;
    }
    DynamicObjectCollection pentry = dm.getEntryEntity("pentry");
    String status = MMCUtils.getDataModelStringData(dm, "billstatus");
    if (pentry.size() > 0) {
      DynamicObject entry = (DynamicObject)pentry.get(0);
      String ecobomid = (entry == null) ? "" : entry.getString("ecobomid");
      if (StringUtils.isNotEmpty(ecobomid) && !"0".equals(ecobomid)) {
        pc.put("mmc_pdm_selectbomid", ecobomid);
        pc.put("lastindex", "0");
        if ("A".equals(status)) {
          showEcobomPage(ecobomid, OperationStatus.EDIT, true);
        } else {
          showEcobomPage(ecobomid, OperationStatus.VIEW, !"C".equals(status));
        }
      } else {
        showEcobomPage("", OperationStatus.ADDNEW, true);
      }
    } else {
      showEcobomPage("", OperationStatus.ADDNEW, true);
    }
  }

  /**
   * Decides whether closing needs a prompt. Only status A bills are checked for data changes, and
   * the change flag of every row's ecobomid is reset so that ids generated by this class alone do
   * not count. With the lccache cache type, the current ecobom ids are stored for pageRelease. If
   * the bill itself is unchanged, the child page is checked.
   */
  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
    IFormView fv = getView();
    if (fv == null) {
      return;
    }
    IDataModel dm = fv.getModel();
    if (dm == null) {
      return;
    }
    e.setSkipNoField(true);
    dm.getDataEntity(true);
    String billStatus = MMCUtils.getDataModelStringData(dm, "billstatus");
    if (StringUtils.equals(billStatus, "A")) {
      e.setCheckDataChange(true);
      DynamicObjectCollection entrys = dm.getEntryEntity("pentry");
      for (DynamicObject entry : entrys) {
        int ordinal = entry.getDynamicObjectType().getProperty("ecobomid").getOrdinal();
        entry.getDataEntityState().setBizChanged(ordinal, false);
      }
    } else {
      e.setCheckDataChange(false);
    }
    if ("lccache".equalsIgnoreCase(getSerialiationCacheType())) {
      Set<String> ecoBomIdSet = getEcoBomIdSet();
      getPageCache().put("clearEcoBomIds", ecoBomIdSet.toString());
    }
    if (!fv.getModel().getDataChanged() && StringUtils.equals(billStatus, "A")) {
      checkChildChange(e);
    }
  }

  /**
   * Prompts before closing when the child page has unsaved edits, returning true when it cancelled
   * the close. skipCheck disables it. The number field and fields matching the stored record do
   * not count as changes. The change description is reworded for the BOM number. Example: a header
   * text with BOM B001 becomes a text about the component info of BOM code B001. Button key 2
   * means back to edit and 6 means exit.
   */
  private boolean checkChildChange(BeforeClosedEvent e) {
    if (StringUtils.isNotEmpty(getPageCache().get("skipCheck"))) {
      return false;
    }
    IFormView view = getView().getView(getPageCache().get("mmc_eco_entryinfo"));
    int number = view.getModel().getDataEntity().getDynamicObjectType().getProperty("number").getOrdinal();
    view.getModel().getDataEntity().getDataEntityState().setBizChanged(number, false);
    comCtrl(view);
    boolean check = view.getModel().getDataChanged();
    Map<Integer, String> map = new HashMap<>();
    map.put(2, ResManager.loadKDString("返回编辑", "ECOEditPlugin_29", "mmc-pdm-formplugin", new Object[0]));
    map.put(6, ResManager.loadKDString("直接退出", "ECOEditPlugin_30", "mmc-pdm-formplugin", new Object[0]));
    if (check && StringUtils.isEmpty(getPageCache().get("closeConfirm"))) {
      String changeDesc = view.getModel().getChangeDesc();
      if (StringUtils.isNotEmpty(changeDesc)) {
        String bomNumber = String.valueOf(view.getModel().getValue("number"));
        if (changeDesc.indexOf(ResManager.loadKDString("单据头", "ECOEditPlugin_31", "mmc-pdm-formplugin", new Object[0])) == 0) {
          changeDesc = changeDesc.replace(ResManager.loadKDString("单据头", "ECOEditPlugin_31", "mmc-pdm-formplugin", new Object[0]),
              String.format(ResManager.loadKDString("BOM编码为[%1$s]的组件信息", "ECOEditPlugin_32", "mmc-pdm-formplugin", new Object[0]), new Object[] { bomNumber }));
        } else if (changeDesc.indexOf(ResManager.loadKDString("组件信息", "ECOEditPlugin_34", "mmc-pdm-formplugin", new Object[0])) == 0) {
          changeDesc = String.format(ResManager.loadKDString("BOM编码为[%1$s]的", "ECOEditPlugin_33", "mmc-pdm-formplugin", new Object[0]), new Object[] { bomNumber }) + changeDesc;
        }
        getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "ECOEditPlugin_36", "mmc-pdm-formplugin", new Object[0]), changeDesc,
            MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("continue_close"), map);
        e.setCancel(true);
        return true;
      }
    } else {
      // When the child page shows no change, or closing was already confirmed, the description
      // cached by cacheChildChangeData before the child page was last replaced is used instead.
      String changeDesc = getPageCache().get("childChange");
      if (StringUtils.isNotEmpty(changeDesc)) {
        getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "ECOEditPlugin_36", "mmc-pdm-formplugin", new Object[0]), changeDesc,
            MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("continue_close"), map);
        e.setCancel(true);
        return true;
      }
    }
    return false;
  }

  /**
   * Resets the change flags of the child page's *_ctrl fields so that values equal to the stored
   * record do not trigger the close prompt. This only applies to a saved record. Several flags are
   * always reset. The rest are reset only when the stored component whose seq equals entryseq_ctrl
   * holds the same value, compared as text.
   */
  private void comCtrl(IFormView view) {
    String seq = String.valueOf(view.getModel().getValue("entryseq_ctrl"));
    Long ecoBomId = view.getModel().getDataEntity().getLong("id");
    if (ecoBomId != null && !ecoBomId.equals(0L)) {
      DynamicObject org = (DynamicObject)view.getModel().getValue("entrysupplyorg_ctrl");
      String orgNumber = null;
      if (null != org) {
        orgNumber = org.getString("number");
      }
      String attr = String.valueOf(view.getModel().getValue("entryownertype_ctrl"));
      String opnum = String.valueOf(view.getModel().getValue("entryoperationnumber_ctrl"));
      String mode = String.valueOf(view.getModel().getValue("entryissuemode_ctrl"));
      String entryprocessseq = String.valueOf(view.getModel().getValue("entryprocessseq_ctrl"));
      String entryisbackflush = String.valueOf(view.getModel().getValue("entryisbackflush_ctrl"));
      String entryleadtime = String.valueOf(view.getModel().getValue("entryleadtime_ctrl"));
      DynamicObject entrywarehouse = (DynamicObject)view.getModel().getValue("entrywarehouse_ctrl");
      String entrywarehousenum = null;
      if (null != entrywarehouse) {
        entrywarehousenum = entrywarehouse.getString("number");
      }
      int entryisjumplevel_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entryisjumplevel_ctrl").getOrdinal();
      view.getModel().getDataEntity().getDataEntityState().setBizChanged(entryisjumplevel_ctrl, false);
      int entryisstockalloc_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entryisstockalloc_ctrl").getOrdinal();
      view.getModel().getDataEntity().getDataEntityState().setBizChanged(entryisstockalloc_ctrl, false);
      int entryisbulkmaterial_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entryisbulkmaterial_ctrl").getOrdinal();
      view.getModel().getDataEntity().getDataEntityState().setBizChanged(entryisbulkmaterial_ctrl, false);
      int entryiskey_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entryiskey_ctrl").getOrdinal();
      view.getModel().getDataEntity().getDataEntityState().setBizChanged(entryiskey_ctrl, false);
      int entrymode_ec = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entrymode_ec").getOrdinal();
      view.getModel().getDataEntity().getDataEntityState().setBizChanged(entrymode_ec, false);
      int entrymaterial_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entrymaterial_ctrl").getOrdinal();
      view.getModel().getDataEntity().getDataEntityState().setBizChanged(entrymaterial_ctrl, false);
      int entryunit_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entryunit_ctrl").getOrdinal();
      view.getModel().getDataEntity().getDataEntityState().setBizChanged(entryunit_ctrl, false);
      String paramstr = "number,entry.seq,entry.entryownertype,entry.entryoperationnumber,entry.entryissuemode,entry.entrysupplyorg,entry.entryprocessseq,entry.entryisbackflush,entry.entryleadtime,entry.entrywarehouse";
      DynamicObject dynaobj = BusinessDataServiceHelper.loadSingle("pdm_ecobom", paramstr, new QFilter[] { new QFilter("id", "=", ecoBomId) });
      if (null == dynaobj) {
        return;
      }
      DynamicObjectCollection col = dynaobj.getDynamicObjectCollection("entry");
      if (null != col && !col.isEmpty()) {
        for (DynamicObject dyn : col) {
          if (seq.equals(dyn.getString("seq"))) {
            int entryseq_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entryseq_ctrl").getOrdinal();
            view.getModel().getDataEntity().getDataEntityState().setBizChanged(entryseq_ctrl, false);
            int entrymaterialattr_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entrymaterialattr_ctrl").getOrdinal();
            view.getModel().getDataEntity().getDataEntityState().setBizChanged(entrymaterialattr_ctrl, false);
            if (dyn.getString("entryownertype").equals(attr)) {
              int entryownertype_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entryownertype_ctrl").getOrdinal();
              view.getModel().getDataEntity().getDataEntityState().setBizChanged(entryownertype_ctrl, false);
            }
            if (dyn.getString("entryoperationnumber").equals(opnum)) {
              int entryoperationnumber_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entryoperationnumber_ctrl").getOrdinal();
              view.getModel().getDataEntity().getDataEntityState().setBizChanged(entryoperationnumber_ctrl, false);
            }
            if (dyn.getString("entryissuemode").equals(mode)) {
              int entryissuemode_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entryissuemode_ctrl").getOrdinal();
              view.getModel().getDataEntity().getDataEntityState().setBizChanged(entryissuemode_ctrl, false);
            }
            DynamicObject dynorg = (DynamicObject)dyn.get("entrysupplyorg");
            String orgnum = null;
            if (null != dynorg) {
              orgnum = dynorg.getString("number");
            }
            // Org numbers count as equal when both are null or both equal; the warehouse check
            // below uses the same rule.
            if ((null != orgnum && orgnum.equals(orgNumber)) || (null == orgnum && orgNumber == null)) {
              int entrysupplyorg_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entrysupplyorg_ctrl").getOrdinal();
              view.getModel().getDataEntity().getDataEntityState().setBizChanged(entrysupplyorg_ctrl, false);
            }
            if (dyn.getString("entryprocessseq").equals(entryprocessseq)) {
              int entryprocessseq_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entryprocessseq_ctrl").getOrdinal();
              view.getModel().getDataEntity().getDataEntityState().setBizChanged(entryprocessseq_ctrl, false);
            }
            if (dyn.getString("entryisbackflush").equals(entryisbackflush)) {
              int entryisbackflush_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entryisbackflush_ctrl").getOrdinal();
              view.getModel().getDataEntity().getDataEntityState().setBizChanged(entryisbackflush_ctrl, false);
            }
            if (dyn.getString("entryleadtime").equals(entryleadtime)) {
              int entryleadtime_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entryleadtime_ctrl").getOrdinal();
              view.getModel().getDataEntity().getDataEntityState().setBizChanged(entryleadtime_ctrl, false);
            }
            DynamicObject dynhouse = (DynamicObject)dyn.get("entrywarehouse");
            String housenum = null;
            if (null != dynhouse) {
              housenum = dynhouse.getString("number");
            }
            if ((null != housenum && housenum.equals(entrywarehousenum)) || (null == housenum && entrywarehousenum == null)) {
              int entrywarehouse_ctrl = view.getModel().getDataEntity().getDynamicObjectType().getProperty("entrywarehouse_ctrl").getOrdinal();
              view.getModel().getDataEntity().getDataEntityState().setBizChanged(entrywarehouse_ctrl, false);
            }
          }
        }
        // further header properties whose change flags are always reset, addressed by ordinal
        int[] fixedOrdinals = { 81, 82, 101, 102, 104, 105, 107 };
        for (int i = 0; i < fixedOrdinals.length; i++) {
          view.getModel().getDataEntity().getDataEntityState().setBizChanged(fixedOrdinals[i], false);
        }
        return;
      }
      return;
    }
  }

  /**
   * Records the child page's change description in childChange before that page is replaced, using
   * the same rewording as checkChildChange. Nothing is recorded when skipCheck is set, the page is
   * missing or has no data, or nothing changed; number changes never count.
   */
  private void cacheChildChangeData() {
    if (StringUtils.isNotEmpty(getPageCache().get("skipCheck"))) {
      return;
    }
    IFormView view = getView().getView(getPageCache().get("mmc_eco_entryinfo"));
    if (null == view) {
      return;
    }
    if (!view.getModel().isDataLoaded()) {
      return;
    }
    int number = view.getModel().getDataEntity().getDynamicObjectType().getProperty("number").getOrdinal();
    view.getModel().getDataEntity().getDataEntityState().setBizChanged(number, false);
    boolean check = view.getModel().getDataChanged();
    if (check) {
      String changeDesc = view.getModel().getChangeDesc();
      if (StringUtils.isNotEmpty(changeDesc)) {
        String bomNumber = String.valueOf(view.getModel().getValue("number"));
        if (changeDesc.indexOf(ResManager.loadKDString("单据头", "ECOEditPlugin_31", "mmc-pdm-formplugin", new Object[0])) == 0) {
          changeDesc = changeDesc.replace(ResManager.loadKDString("单据头", "ECOEditPlugin_31", "mmc-pdm-formplugin", new Object[0]),
              String.format(ResManager.loadKDString("BOM编码为[%1$s]的组件信息", "ECOEditPlugin_32", "mmc-pdm-formplugin", new Object[0]), new Object[] { bomNumber }));
        } else if (changeDesc.indexOf(ResManager.loadKDString("组件信息", "ECOEditPlugin_34", "mmc-pdm-formplugin", new Object[0])) == 0) {
          changeDesc = String.format(ResManager.loadKDString("BOM编码为[%1$s]的", "ECOEditPlugin_33", "mmc-pdm-formplugin", new Object[0]), new Object[] { bomNumber }) + changeDesc;
        }
      }
      getPageCache().put("childChange", changeDesc);
    }
  }

  /**
   * Limits the BOM list of the product row to BOMs that are not already on any product row, of the
   * selected row's BOM type, in status C and enabled. They must also have a type flagged
   * isecnupdate with purpose A, B or C and be created by the bill's org. The list's close callback
   * pdm_bom routes the choice to closedCallBack.
   */
  private void createBomf7(BeforeF7SelectEvent event) {
    IFormView fv = getView();
    if (fv == null) {
      return;
    }
    IDataModel dm = fv.getModel();
    if (dm == null) {
      return;
    }
    MainEntityType met = dm.getDataEntityType();
    if (met == null) {
      return;
    }
    DynamicProperty pEntryDP = met.getProperty("pentry");
    EntryProp pEntryEP = (pEntryDP == null) ? null : ((pEntryDP instanceof EntryProp) ? (EntryProp)pEntryDP : null);
    DynamicObjectType pEntryDOT = (pEntryEP == null) ? null : pEntryEP.getDynamicCollectionItemPropertyType();
    DynamicProperty pEntryBOMDP = (pEntryDOT == null) ? null : pEntryDOT.getProperty("pentrybom");
    BasedataProp pEntryBOMBP = (pEntryBOMDP == null) ? null : ((pEntryBOMDP instanceof BasedataProp) ? (BasedataProp)pEntryBOMDP : null);
    if (pEntryBOMBP == null) {
      return;
    }
    EntryGrid entryGrid = (EntryGrid)getView().getControl("pentry");
    if (entryGrid.getSelectRows().length == 0) {
      return;
    }
    int rowIndex = entryGrid.getSelectRows()[0];
    DynamicObject bomType = (DynamicObject)getModel().getValue("bomtype", rowIndex);
    FormShowParameter fsp = event.getFormShowParameter();
    if (fsp == null) {
      return;
    }
    ListShowParameter lsp = (fsp instanceof ListShowParameter) ? (ListShowParameter)fsp : null;
    ListFilterParameter lfp = (lsp == null) ? null : lsp.getListFilterParameter();
    if (lfp == null) {
      return;
    }
    CloseCallBack ccb = new CloseCallBack(this, "pdm_bom");
    lsp.setCloseCallBack(ccb);
    List qFilterList = new ArrayList();
    List defaultFilterList = FilterUtil.buildBaseDataPropertyQFilters(dm, "pdm_mftbom", pEntryBOMBP, "pdm", "47150e89000000ac");
    if (!MMCUtils.isEmptyList(defaultFilterList)) {
      qFilterList.addAll(defaultFilterList);
    }
    List bomPKList = new ArrayList();
    DynamicObjectCollection pEntryDOC = dm.getEntryEntity("pentry");
    int pEntryDOCSize = MMCUtils.isEmptyList(pEntryDOC) ? 0 : pEntryDOC.size();
    for (int index = 0; index < pEntryDOCSize; index++) {
      DynamicObject pEntryDO = (DynamicObject)pEntryDOC.get(index);
      DynamicObject pEntryBOMDO = MMCUtils.getDynamicObjectDynamicObjectData(pEntryDO, "pentrybom");
      Object pEntryBOMDOPKObj = (pEntryBOMDO == null) ? null : pEntryBOMDO.getPkValue();
      Long pEntryBOMPK = (pEntryBOMDOPKObj == null) ? Long.valueOf(-1L) : Long.valueOf(Long.parseLong(pEntryBOMDOPKObj.toString()));
      // Each BOM key is added once, even when several rows use the same BOM.
      if (pEntryBOMPK.longValue() > 0L && !bomPKList.contains(pEntryBOMPK)) {
        bomPKList.add(pEntryBOMPK);
      }
    }
    if (!MMCUtils.isEmptyList(bomPKList)) {
      qFilterList.add(new QFilter("id", "not in", bomPKList));
    }
    if (bomType != null) {
      qFilterList.add(new QFilter("type", "=", bomType.getPkValue()));
    }
    qFilterList.add(new QFilter("status", "=", "C"));
    qFilterList.add(new QFilter("enable", "=", "1"));
    qFilterList.add(new QFilter("type.isecnupdate", "=", Boolean.valueOf(true)));
    qFilterList.add(new QFilter("type.purpose", "in", Arrays.asList(new String[] { "A", "B", "C" })));
    DynamicObject org = (DynamicObject)getModel().getValue("org");
    if (null != org) {
      qFilterList.add(new QFilter("createorg", "=", Long.valueOf(Long.parseLong(org.getPkValue().toString()))));
    }
    if (!MMCUtils.isEmptyList(qFilterList)) {
      lfp.setQFilters(qFilterList);
      lsp.setListFilterParameter(lfp);
      event.setFormShowParameter((FormShowParameter)lsp);
    }
  }

  /**
   * When the bill is opened with a custom ids parameter holding a single BOM key, the org and type
   * come from that BOM and one product row is created with its type, materials, version and the
   * org's default change type, or 0 when there is none. Without the parameter nothing is
   * prefilled.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    BillShowParameter billShowParameter = (BillShowParameter)getView().getFormShowParameter();
    Long bomId = (Long)billShowParameter.getCustomParam("ids");
    if (bomId == null) {
      return;
    }
    QFilter qFilter = new QFilter("id", "=", bomId);
    DynamicObject bom = QueryServiceHelper.queryOne("pdm_mftbom", "createorg,type,material,materialid,version", qFilter.toArray());
    getModel().setValue("org", bom.get("createorg"));
    getModel().setValue("type", bom.get("type"));
    DynamicObject ecoType = EcoUtils.getDefaultEcoType(bom.getLong("createorg"));
    IDataModel dataModel = getModel();
    AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
    model.beginInit();
    TableValueSetter vs = new TableValueSetter(new String[0]);
    vs.addField("pentrybom", new Object[0]);
    vs.addField("bomtype", new Object[0]);
    vs.addField("proentrymaterial", new Object[0]);
    vs.addField("proentrymaterialid", new Object[0]);
    vs.addField("pentryoldversion", new Object[0]);
    vs.addField("ecotype", new Object[0]);
    vs.addRow(new Object[] { bomId, Long.valueOf(bom.getLong("type")), Long.valueOf(bom.getLong("material")), Long.valueOf(bom.getLong("materialid")),
          Long.valueOf(bom.getLong("version")), Long.valueOf((ecoType == null) ? 0L : ecoType.getLong("id")) });
    model.batchCreateNewEntryRow("pentry", vs);
    model.endInit();
    getView().updateView("pentry");
  }

  /**
   * Deletes every component row of the given child page, sets it to ADDNEW and refreshes its grid;
   * an unloaded page is left alone.
   */
  public void clearEcoBomEntry(IFormView efv) {
    IDataModel subdm = efv.getModel();
    if (!subdm.isDataLoaded()) {
      return;
    }
    DynamicObjectCollection subDyncol = subdm.getEntryEntity("entry");
    if (subDyncol.size() != 0) {
      ArrayList<Integer> indexList = new ArrayList<>();
      for (int i = 0; i < subDyncol.size(); i++) {
        indexList.add(Integer.valueOf(i));
      }
      int[] delIndexes = indexList.stream().mapToInt(Integer::intValue).toArray();
      subdm.deleteEntryRows("entry", delIndexes);
    }
    efv.setStatus(OperationStatus.ADDNEW);
    efv.updateView("entry");
  }

  /**
   * Returns the row's master material, falling back to the master of its production material, or
   * null when neither is set.
   */
  private DynamicObject getMaterialMasterByRow(IDataModel dm, int rowIndex) {
    DynamicObject pEntryBOMMaterialDO = MMCUtils.getDataModelDynamicObjectData(dm, "proentrymaterialid", rowIndex);
    if (pEntryBOMMaterialDO != null) {
      return pEntryBOMMaterialDO;
    }
    DynamicObject pEntryBOMMFTInfoDO = MMCUtils.getDataModelDynamicObjectData(dm, "proentrymaterial", rowIndex);
    if (pEntryBOMMFTInfoDO != null) {
      return pEntryBOMMFTInfoDO.getDynamicObject("masterid");
    }
    return null;
  }

  /**
   * Accepts production info as an object, whose masterid is returned, or as a Long key looked up
   * through the cache helper; any other value or a failed lookup gives null.
   */
  private DynamicObject getMaterialMasterByObject(Object materialMft) {
    if (materialMft != null) {
      if (materialMft instanceof DynamicObject) {
        return ((DynamicObject)materialMft).getDynamicObject("masterid");
      }
      if (materialMft instanceof Long) {
        DynamicObject mft = MaterialMftQueryHelper.getDataCacheByID(materialMft);
        if (mft != null) {
          return mft.getDynamicObject("masterid");
        }
      }
    }
    return null;
  }

  /**
   * Maps the row's BOM type purpose to the allowed configproperties values. B allows 2, plus 3
   * unless the config type is B. C allows only 2. A allows the empty string and 1. A missing type
   * or another purpose returns null, meaning no filter. Example: purpose B with config type A
   * gives 2 and 3.
   */
  public QFilter getMaterialIdFilter(int rowIndex) {
    IFormView view = getView();
    IDataModel dm = view.getModel();
    QFilter filter = null;
    DynamicObject typeObj = (DynamicObject)dm.getValue("bomtype", rowIndex);
    if (typeObj == null) {
      return filter;
    }
    String purpose = typeObj.getString("purpose");
    String configType = typeObj.getString("configtype");
    if ("B".equals(purpose)) {
      List<String> list = new ArrayList<>(10);
      list.add("2");
      if (!"B".equals(configType)) {
        list.add("3");
      }
      filter = new QFilter("configproperties", "in", list);
    } else if ("C".equals(purpose)) {
      filter = new QFilter("configproperties", "=", "2");
    } else if ("A".equals(purpose)) {
      List<String> list = new ArrayList<>(10);
      list.add("");
      list.add("1");
      filter = new QFilter("configproperties", "in", list);
    }
    return filter;
  }

  /**
   * Resolves the serialization cache type once per page. It tries the page cache first, then the
   * PDM parameter SerializeCacheType, and falls back to pgcache. The result is stored back, so
   * later calls skip the parameter lookup.
   */
  private String getSerialiationCacheType() {
    IPageCache pc = getPageCache();
    String cacheType = pc.get("SerializeCacheType");
    if (kd.bos.util.StringUtils.isEmpty(cacheType)) {
      cacheType = PdmParamSetHelper.getStringParamValue("SerializeCacheType");
      if (kd.bos.util.StringUtils.isEmpty(cacheType)) {
        cacheType = "pgcache";
      }
      pc.put("SerializeCacheType", cacheType);
    }
    return cacheType;
  }

  /**
   * Resolves the group-number switch the same way, from the page cache, then the
   * ECN_DisableGroupNo parameter, with true as the fallback, and stores it in the page cache.
   */
  private String getIsDisableGroupno() {
    IPageCache pc = getPageCache();
    String isDisableGroupno = pc.get("isDisableGroupno");
    if (kd.bos.util.StringUtils.isEmpty(isDisableGroupno)) {
      isDisableGroupno = PdmParamSetHelper.getStringParamValue("ECN_DisableGroupNo");
      if (kd.bos.util.StringUtils.isEmpty(isDisableGroupno)) {
        isDisableGroupno = "true";
      }
      pc.put("isDisableGroupno", isDisableGroupno);
    }
    return isDisableGroupno;
  }

  /**
   * Clears the local cache only when the cache type is lccache; a null key set means the ecobom
   * ids of all current product rows.
   */
  private void clearEhCacheData(Set<String> keyStringSet, String serialiationCacheType) {
    if ("lccache".equalsIgnoreCase(serialiationCacheType)) {
      if (keyStringSet == null) {
        keyStringSet = getEcoBomIdSet();
      }
      ECNLocalCacheUtils.clearLocalCtrlCache(keyStringSet);
    }
  }

  /**
   * Returns the non-zero ecobom ids of all product rows as strings; an empty grid gives an empty
   * set.
   */
  private Set<String> getEcoBomIdSet() {
    IFormView view = getView();
    IDataModel dm = view.getModel();
    DynamicObjectCollection pentry = dm.getEntryEntity("pentry");
    Set<String> ecoBomIdSet = new HashSet<>(16);
    if (pentry != null && !pentry.isEmpty()) {
      for (int i = 0; i < pentry.size(); i++) {
        DynamicObject entry = (DynamicObject)pentry.get(i);
        Long ecoBomId = entry.getLong("ecobomid");
        if (ecoBomId != null && !ecoBomId.equals(0L)) {
          ecoBomIdSet.add(String.valueOf(ecoBomId));
        }
      }
    }
    return ecoBomIdSet;
  }

  /**
   * Clears the local cache entries for the ecobom ids that beforeClosed stored as a set string,
   * once the page is released.
   */
  @Override
  public void pageRelease(EventObject e) {
    super.pageRelease(e);
    String str = getPageCache().get("clearEcoBomIds");
    if (!kd.bos.util.StringUtils.isEmpty(str)) {
      Set<String> ecoBomIdSet = PlatformUtils.ParseStringToSet(str);
      if (ecoBomIdSet != null && !ecoBomIdSet.isEmpty()) {
        clearEhCacheData(ecoBomIdSet, "lccache");
      }
    }
  }

  /**
   * Purposes A and C need the material's production info on the product row; a null type or any
   * other purpose does not.
   */
  public boolean isNeedMaterialMft(DynamicObject bomType) {
    if (bomType == null) {
      return false;
    }
    String purpose = bomType.getString("purpose");
    return ("A".equals(purpose) || "C".equals(purpose));
  }

  /**
   * Returns the default change type for the bill's org, or null when no org is set.
   */
  public DynamicObject getDefaultEcoType() {
    DynamicObject org = (DynamicObject)getView().getModel().getValue("org");
    if (org == null) {
      return null;
    }
    return EcoUtils.getDefaultEcoType(org.getLong("id"));
  }
}

/*
 * Loads pending component-list change rows into the entryentity grid, checks the user's selection
 * and, after a confirmation, generates and submits downstream change bills. On bind,
 * getMftStockData builds the row maps either from the "gridLists" JSON parameter or by querying
 * with eco BOM entry ids. It caches the full list as JSON in the page cache before rendering, and
 * the isshowchild toggle, the checks and the bill generation all read that cache rather than the
 * grid. The changeop operation runs twice: the first pass validates, counts and asks for
 * confirmation, then cancels. Answering Yes re-invokes it with an "afterconfirm" option, which
 * lets it reach afterDoOperation and toMftStockChange; querywithlog instead opens a modal
 * log-detail form.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.AddEffectOrderBillBusiness;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 待变更数据明细的展示、校验及生成下游组件清单变更单的处理
 */
public class EcoBomEffectOrderPlugin extends AbstractFormPlugin {

  /**
   * Used only in toMftStockChange, to record an exception before its generated bills are deleted
   * and the exception is rethrown.
   */
  private static final Log log = LogFactory.getLog(EcoBomEffectOrderPlugin.class);

  /**
   * Adds no listeners of its own and only delegates to the base class.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // Nothing is handled when the page cache holds "true" under isIgnoreChangeListener, which lets
    // bulk model updates skip this handler.
    super.propertyChanged(e);

    if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
      return;
    }

    String name = e.getProperty().getName();
    ChangeData[] changeData = e.getChangeSet();
    // Only the first change in the set is examined, and only the isshowchild checkbox triggers any
    // work.
    Object oldValue = changeData[0].getOldValue();
    Object newValue = changeData[0].getNewValue();

    // 执行具体的事件处理
    // 选择框变动
    if ("isshowchild".equals(name)) {
      if (Objects.equals(oldValue, newValue)) {
        return;
      }
      // The grid is rebuilt from the cached full list instead of being queried again;
      // initEntryEntity reads the new isshowchild value from the model to decide whether child
      // rows are dropped.
      initEntryEntity(getCacheGridList());
    }


  }


  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // The first load always takes the isFirst path, so gridLists is parsed directly rather than
    // re-queried.
    getMftStockData(true);
    // 如果版本没有小组编号字段，需要隐藏
    if (PlatformUtils.isDisableGroupNo()) {
      // The group-number column is hidden when PlatformUtils reports that group numbers are
      // disabled.
      this.getView().setVisible(Boolean.FALSE, new String[] {"entrygroupno"});
    }
  }

  // 获取组件清单单据数据
  private void getMftStockData(boolean isFirst) {

    // There are three sources of rows: the gridLists JSON text on first load, the "entrys" string
    // re-queried with reference data on refresh, or the "entrys" JSON array of eco BOM entry ids
    // when gridLists is absent.
    Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
    List<Map<String, Object>> gridList = null;
    if (params.containsKey("gridLists")) {
      if (isFirst) {
        String gridLists = params.get("gridLists").toString();
        if (StringUtils.isEmpty(gridLists)) {
          // An empty gridLists returns before the cache or grid is touched, so both keep whatever
          // they held.
          return;
        }
        gridList = (List) JSONArray.parseArray(gridLists);
      } else {
        // 刷新
        String entrys = params.get("entrys").toString();
        // On refresh, "entrys" is read as text and parsed into ids, and the query passes
        // isQueryRefData true, unlike the non-gridLists path, which passes false.
        Set<Long> ecoBomEntryIdSet = PlatformUtils.ParseStringToLongSet(entrys);
        gridList = queryDataByEcoBomEntryId(ecoBomEntryIdSet, true);
      }

      // The log-analysis button is hidden whenever gridLists drives the page, matching
      // beforeDoOperation, which refuses querywithlog in that case.
      this.getView().setVisible(false, new String[] {"querywithlog"});
    } else {
      // 取出来的数据是ecobomentry的分录主键Id
      JSONArray entrys = (JSONArray) params.get("entrys");
      if (entrys == null || entrys.isEmpty()) {
        return;
      }
      Set<Long> ecoBomEntryIdSet = PlatformUtils.jsonArrayToSet(entrys);
      gridList = queryDataByEcoBomEntryId(ecoBomEntryIdSet, false);
    }
    // The cache is written before rendering because changeop and the isshowchild toggle take the
    // full list from the cache, while the grid may omit child rows.
    setCacheGridList(gridList);
    initEntryEntity(gridList);
  }

  /**
   * getEffectAllData expands the given entry ids into three id sets keyed ecoBillIdSet,
   * childBomIdSet and allEcoBomEntryIdSet. genDiffStockData then turns them into row maps whose
   * keys become the grid's field names.
   */
  private List<Map<String, Object>> queryDataByEcoBomEntryId(Set<Long> ecoBomEntryIdSet, boolean isQueryRefData){
    GetEcoEffectOrderBusiness business = GetEcoEffectOrderBusiness.getInstance();
    Map<String, Set<Long>> allData = business.getEffectAllData(ecoBomEntryIdSet, isQueryRefData);
    Set<Long> allEcoBillIdSet = allData.get("ecoBillIdSet");
    Set<Long> allChildBomIdSet = allData.get("childBomIdSet");
    Set<Long> allEcoBomEntryIdSet = allData.get("allEcoBomEntryIdSet");

    return business.genDiffStockData(allChildBomIdSet, allEcoBillIdSet, allEcoBomEntryIdSet, null);
  }

  private void setCacheGridList(List<Map<String, Object>> gridList) {
    // A null or empty list is stored as an empty string, which getCacheGridList turns back into an
    // empty list.
    if (PlatformUtils.isNullList(gridList)) {
      this.getPageCache().put("pc_gridlistjsonstring", "");
      return;
    }
    String jsonString = JSONArray.toJSONString(gridList);
    this.getPageCache().put("pc_gridlistjsonstring", jsonString);
  }

  private List<Map<String, Object>> getCacheGridList() {
    String jsonString = this.getPageCache().get("pc_gridlistjsonstring");
    if (StringUtils.isEmpty(jsonString)) {
      // Each call parses the JSON again, so every caller receives its own list instance.
      return new ArrayList<Map<String, Object>>(16);
    }
    return (List) JSONArray.parseArray(jsonString);
  }

  private QFilter getQueryFilter() {
    return null;
  }

  private boolean isContinueRow(Map<String, Object> dataMap) {
    // 父级分录id不为空时，跳过该行
    boolean returnVlue = dataMap.get("parentstockentryid") != null
        && !dataMap.get("parentstockentryid").toString().equals("0");
    return returnVlue;
  }

  private void initEntryEntity(List<Map<String, Object>> gridList) {
    // Existing rows are cleared first so that repeated calls from the toggle or a refresh do not
    // append duplicates; an empty list therefore leaves an empty grid.
    this.getModel().deleteEntryData("entryentity");

    EntryGrid entryEntity = (EntryGrid) this.getControl("entryentity");
    AbstractFormDataModel model = (AbstractFormDataModel) entryEntity.getModel();
    if (PlatformUtils.isNullList(gridList)) {
      return;
    }
    // The column list comes from the first row's keys, and every later row is read in that key
    // order. A key missing from a later row yields a null cell.
    Map<String, Object> dataMap = gridList.get(0);
    int fieldSize = dataMap.size();
    String[] fieldArray = new String[fieldSize];
    int seq = 0;
    for (Map.Entry<String, Object> maps : dataMap.entrySet()) {
      String field = maps.getKey();
      fieldArray[seq] = field;
      seq++;

    }

    boolean isShowChild = this.getModel().getDataEntity().getBoolean("isshowchild");

    TableValueSetter vs = new TableValueSetter(fieldArray);
    // All rows are collected into the TableValueSetter and created in a single
    // batchCreateNewEntryRow call between beginInit and endInit, and the view is then refreshed
    // explicitly.
    model.beginInit();
    for (int i = 0; i < gridList.size(); i++) {

      dataMap = gridList.get(i);
      if (!isShowChild && isContinueRow(dataMap)) {
        continue;
      }

      List<Object[]> listValues = new ArrayList<>(16);
      // Values are appended in fieldArray order so that they line up with the setter's columns.
      List<Object> listValue = new ArrayList<>(fieldSize);

      for (int j = 0; j < fieldSize; j++) {

        String field = fieldArray[j];
        Object value = dataMap.get(field);
        listValue.add(value);
      }

      listValues.add(listValue.toArray());
      if (!listValues.isEmpty()) {
        for (Object[] value : listValues) {
          vs.addRow(value);
        }
      }
    }
    model.batchCreateNewEntryRow("entryentity", vs);
    model.endInit();
    getView().updateView("entryentity");
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    super.beforeDoOperation(e);
    FormOperate operate = (FormOperate) e.getSource();
    String operateKey = operate.getOperateKey();
    // On the first pass this branch validates the selection, shows the confirmation and cancels.
    // After Yes, confirmCallBack re-invokes changeop with afterconfirm set, and the operation
    // proceeds unchecked to afterDoOperation.
    if ("changeop".equalsIgnoreCase(operateKey)) {
      // 变更，确认后再次执行时直接放行
      RefObject<String> afterConfirm = new RefObject<String>();
      if(operate.getOption().tryGetVariableValue("afterconfirm",afterConfirm)){
        return;
      }

      // 先判断所选数据
      Set<Long> keyValues = getKeyValues();
      // getKeyValues also returns an empty set after its own tip about a zero samebatchid, so that
      // tip may be followed by this one.
      if (keyValues.isEmpty()) {
        String msg = ResManager.loadKDString("请先选择待变更的数据.",
                "EcoBomEffectOrderPlugin_12", "mmc-pdm-formplugin");
        this.getView().showTipNotification(msg);
        e.setCancel(true);
        return;
      }
      // 从缓存中获取真实用于变更的全量数据
      List<Map<String, Object>> allData = getCacheGridList();
      boolean chkMsg = checkData(e, allData);
      if (!chkMsg) {
        e.setCancel(true);
        return;
      }
      // dealEntryData always cancels this pass and waits for the confirmation answer.
      dealEntryData(keyValues, e, allData);
    } else if ("querywithlog".equalsIgnoreCase(operateKey)) {
      // 需要从界面上获取数据，进行再分析
      Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

      // Log analysis is refused when the rows arrived as gridLists, because there are no entry ids
      // to re-query.
      if (params.containsKey("gridLists")) {
        String msg = ResManager.loadKDString("本功能仅支持对小批量数据查询进行日志分析.",
                "EcoBomEffectOrderPlugin_09", "mmc-pdm-formplugin");
        this.getView().showTipNotification(msg);
        e.setCancel(true);
        return;
      } else {
        // 取出来的数据是ecobomentry的分录主键Id
        JSONArray entrys = (JSONArray) params.get("entrys");
        if (entrys == null || entrys.isEmpty()) {
          // With no entry ids, the method returns without cancelling, so the operation continues
          // and no log form is shown.
          return;
        }
        Set<Long> ecoBomEntryIdSet = PlatformUtils.jsonArrayToSet(entrys);

        // 通过工程变更单分录id获取用于生成变更单数据的基础数据
        GetEcoEffectOrderBusiness business = GetEcoEffectOrderBusiness.getInstance();
        // This is the same expansion as queryDataByEcoBomEntryId without reference data, but it
        // produces log text instead of row maps.
        Map<String, Set<Long>> allData = business.getEffectAllData(ecoBomEntryIdSet, false);
        Set<Long> allEcoBillIdSet = allData.get("ecoBillIdSet");
        Set<Long> allChildBomIdSet = allData.get("childBomIdSet");
        Set<Long> allEcoBomEntryIdSet = allData.get("allEcoBomEntryIdSet");

        String logs = business.genDiffStockDataWithLog(allChildBomIdSet, allEcoBillIdSet, allEcoBomEntryIdSet, "");
        if (logs == null || "".equals(logs)) {
          String msg = ResManager.loadKDString("无日志分析数据.",
                  "EcoBomEffectOrderPlugin_10", "mmc-pdm-formplugin");
          this.getView().showTipNotification(msg);
          e.setCancel(true);
          return;
        }
        // The log text reaches the pdm_ecologdetial form through the msgString custom parameter,
        // and the form opens modally.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pdm_ecologdetial");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("msgString", logs);
        showParameter
                .setCloseCallBack(new CloseCallBack(this, "pdm_ecologdetial"));
        this.getView().showForm(showParameter);
      }
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    super.afterDoOperation(e);
    String operateKey = e.getOperateKey();
    // Only the confirmed changeop pass gets here, because dealEntryData cancels the first pass.
    if ("changeop".equalsIgnoreCase(operateKey)) {
      toMftStockChange();
    }

  }

  /**
   * Each selected samebatchid is checked against two rules. First, an order/stock entry may be
   * claimed by only one batch. Second, all rows of a batch must share one implementation time.
   */
  private boolean checkData(BeforeDoOperationEventArgs evt, List<Map<String, Object>> allData) {

    // 获取页面上选择的数据
    Set<Long> keyValues = getKeyValues();
    if (keyValues.isEmpty()) {
      // This repeats the caller's empty-selection check with its own message.
      this.getView().showTipNotification(
          ResManager.loadKDString("请选择需要执行的工单数据。",
                  "EcoBomEffectOrderPlugin_01", "mmc-pdm-formplugin"));
      evt.setCancel(true);
      return false;
    }

    // 对选择的全量数据按samebatchid进行分组，以便判断同一工程变更单同一分录是否有同时多次变更的情况
    Map<String, Long> stockEntryMap = new HashMap<>(16);
    int gridCount = allData.size();
    for (Long sameBatchId : keyValues) {

      Set<Long> actimeSet = new HashSet<>(16);
      int seq = 0;
      // 过滤相同samebatchid的数据
      for (int row = 0; row < gridCount; row++) {
        Map<String, Object> dynamicObject = allData.get(row);
        if (!sameBatchId.equals(PlatformUtils.getLongValue(dynamicObject,"samebatchid"))) {
          continue;
        }

        // 判断同一工程变更单的同一行只能变更一次
        Date actTime = PlatformUtils.getDateValue(dynamicObject,"acttime");
        actimeSet.add(actTime.getTime());
        // seq keeps the last matching row's sequence and is used only in the inconsistent-time
        // message.
        seq = PlatformUtils.getIntValue(dynamicObject,"seq");

        String orderType = PlatformUtils.getStringValue(dynamicObject,"ordertype");

        boolean isAddMaterial = "C".equals(PlatformUtils.getStringValue(dynamicObject,"changetype"));
        Long stockId = PlatformUtils.getLongValue(dynamicObject,"stockid");
        Long bomentryId = PlatformUtils.getLongValue(dynamicObject,"bomentryid");
        Long stockEntryId = PlatformUtils.getLongValue(dynamicObject,"stockentryid");
        Long bomWorkStationId = PlatformUtils.getLongValue(dynamicObject,"bomworkstation");
        Long materialId = PlatformUtils.getLongValue(dynamicObject,"materialmasterid");

        // For change types other than "C" the key is orderType_stockId_stockEntryId. For "C"
        // (added material) it is orderType_stockId_bomentryId_materialId_workstation, with a null
        // workstation written as 0. For example, if batches 10 and 20 both produce "A_5_7", the
        // second one is rejected.
        String keyString = orderType + "_" + stockId;
        if (!isAddMaterial) {
          keyString = keyString + "_" + stockEntryId;
        } else {
          keyString = keyString + "_" + bomentryId + "_" + materialId + "_" + (bomWorkStationId == null ? 0L
              : bomWorkStationId);
        }
        if (stockEntryMap.containsKey(keyString)) {
          // Repeated hits from the same batch are allowed; only a different batch touching the
          // same key fails.
          if (sameBatchId.equals(stockEntryMap.get(keyString))) {
            continue;
          } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("组件清单[%1$s]的分录[%2$s]对应的数据存在同时多次变更，不允许，请分批选择处理。",
                            "EcoBomEffectOrderPlugin_04", "mmc-pdm-formplugin"),
                PlatformUtils.getStringValue(dynamicObject,"stockno"), PlatformUtils.getIntValue(dynamicObject,"stockseq")));
            evt.setCancel(true);
            return false;
          }
        }
        stockEntryMap.put(keyString, sameBatchId);
      }

      // 判断所选数据的工程变更实施时间是否一致
      if (actimeSet.size() > 1) {
        this.getView().showTipNotification(String.format(ResManager.loadKDString(
            "第 %s 行分录对应的工程变更实施时间与其它行不一致，不允许变更。", "EcoBomEffectOrderPlugin_02",
            "mmc-pdm-formplugin"), seq));
        evt.setCancel(true);
        return false;
      }
    }
    return true;
  }

  /**
   * The method collects the distinct samebatchid values of the selected grid rows. A zero or null
   * id shows a tip naming the row's seq and returns an empty set, which callers treat as no
   * selection.
   */
  private Set<Long> getKeyValues() {

    Set<Long> keyValues = new HashSet<>(16);
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
    EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
    int[] rows = entryGrid.getSelectRows();
    for (int row : rows) {
      DynamicObject dynamicObject = entryEntity.get(row);
      Long sameBatchId = dynamicObject.getLong("samebatchid");
      if (PlatformUtils.isNullLong(sameBatchId)) {
        this.getView().showTipNotification(String.format(ResManager.loadKDString(
            "第%s行程序数据异常，存在sameBatchId为0的情况，请联系管理员进行分析处理。", "EcoBomEffectOrderPlugin_05",
            "mmc-pdm-formplugin"), dynamicObject.get("seq")));
        return Collections.emptySet();
      }
      keyValues.add(sameBatchId);
    }
    return keyValues;
  }

  /**
   * Each selected row with a non-empty group number contributes the union of its ecopentyrid and
   * group number, which is later used to pull in rows of the same group that were not selected.
   */
  private Set<String> getGroupNoKeyValues() {

    Set<String> keyValues = new HashSet<>(16);
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
    EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
    int[] rows = entryGrid.getSelectRows();
    for (int row : rows) {
      DynamicObject dynamicObject = entryEntity.get(row);
      String groupNo = dynamicObject.getString("entrygroupno");
      if(PlatformUtils.isNullString(groupNo)){
        continue;
      }

      Long ecoPEntryId = dynamicObject.getLong("ecopentyrid");
      keyValues.add(PlatformUtils.getUnionString(ecoPEntryId,groupNo));
    }
    return keyValues;
  }

  /**
   * The reference numbers of the selected rows are collected so that rows sharing them are
   * included even when their own batch was not selected.
   */
  private Set<String> getRefNoKeyValues() {

    Set<String> keyValues = new HashSet<>(16);
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
    EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
    int[] rows = entryGrid.getSelectRows();
    for (int row : rows) {
      DynamicObject dynamicObject = entryEntity.get(row);
      String refNo = dynamicObject.getString("entryrefno");
      if(PlatformUtils.isNullString(refNo)){
        continue;
      }
      keyValues.add(refNo);
    }
    return keyValues;
  }


  /**
   * The method counts the rows that toMftStockChange will later collect, using the same matching,
   * and shows the count in a confirmation. execIdSet stores row indexes so that each row is
   * counted once, even when several batches or criteria match it.
   */
  private void dealEntryData(Set<Long> keyValues, BeforeDoOperationEventArgs e, List<Map<String, Object>> allData) {

    // 统计当前需要执行的数据
    int count = 0;
    Set<String> groupNoSet = getGroupNoKeyValues();
    Set<String> refNoSet = getRefNoKeyValues();
    Set<Integer> execIdSet = new HashSet<>(16);
    for (Long sameBatchId : keyValues) {
      // 过滤相同samebatchid的数据
      for (int i = 0; i < allData.size(); i++) {
        Map<String, Object> dataMap = allData.get(i);
        // A row matches first by samebatchid. Otherwise it falls to the group-key check and then
        // the reference-number check, and a row that was already counted also lands in this branch
        // but is stopped by execIdSet.
        if(((Long) dataMap.get("samebatchid")).equals(sameBatchId) && execIdSet.add(i)){
          count++;
        }else{
          if(!groupNoSet.isEmpty()){
            String groupNo = dataMap.get("entrygroupno") == null? "" : dataMap.get("entrygroupno").toString();
            if(!PlatformUtils.isNullString(groupNo)){
              // A missing ecopentyrid becomes 0 in the union key.
              Long ecoPEntryId = dataMap.get("ecopentyrid") == null? 0 : Long.parseLong(dataMap.get("ecopentyrid").toString());
              if(groupNoSet.contains(PlatformUtils.getUnionString(ecoPEntryId,groupNo)) && execIdSet.add(i)){
                count++;
                continue;
              }
            }
          }
          if(!refNoSet.isEmpty()){
            String refNo = dataMap.get("entryrefno") == null? "" : dataMap.get("entryrefno").toString();
            if(PlatformUtils.isNullString(refNo)){
              // This continue skips only the reference-number check, because it is the last step
              // for this row.
              continue;
            }
            if(refNoSet.contains(refNo) && execIdSet.add(i)){
              count++;
              continue;
            }
          }
        }
      }
    }

    // 构造提示信息
    StringBuilder errMsg = new StringBuilder();
    errMsg.append(String.format(ResManager.loadKDString(
            "本次共将生成[%1$s]条组件清单变更单分录数据(含跳层件子项及关联、成组数据)，您确定要执行操作吗？",
            "EcoBomEffectOrderPlugin_07", "mmc-pdm-formplugin"), count));

    // The callback id "toMftStockChange" is the one confirmCallBack matches.
    ConfirmCallBackListener listener = new ConfirmCallBackListener("toMftStockChange", this);
    this.getView().showConfirm(errMsg.toString(), MessageBoxOptions.YesNo, listener);
    // Cancelling stops this pass; the real change runs only after the user answers Yes.
    e.setCancel(true);
  }

  /** 确认回调，并执行具体的操作 */
  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    String callBackId = messageBoxClosedEvent.getCallBackId();
    if ("toMftStockChange".equals(callBackId)) {
      MessageBoxResult result = messageBoxClosedEvent.getResult();
      if (MessageBoxResult.Yes.equals(result)) {

        OperateOption operateOption = OperateOption.create();
        // The afterconfirm variable makes beforeDoOperation skip validation on the re-invoked
        // changeop; a No answer does nothing.
        operateOption.setVariableValue("afterconfirm", "true");
        this.getView().invokeOperation("changeop",operateOption);
      }
    }
  }

  private void refreshData() {
    // The refresh takes the non-first path, which re-queries from "entrys" with reference data and
    // rebuilds both the cache and the grid.
    getMftStockData(false);
  }

  private void toMftStockChange() {
    // The grid selection is read again, so it is expected to be unchanged since the confirmation.
    Set<Long> keyValues = getKeyValues();
    // 从缓存中获取真实用于变更的全量数据
    List<Map<String, Object>> allData = getCacheGridList();
    // 过滤全量数据，把需要变更的数据重新提取出来存储

    List<Map<String, Object>> listData = new ArrayList<>(128);

    Set<String> groupNoSet = getGroupNoKeyValues();
    Set<String> refNoSet = getRefNoKeyValues();
    Set<Integer> execIdSet = new HashSet<>(16);

    // This loop mirrors the matching in dealEntryData, so the rows collected here are the ones
    // whose count was confirmed.
    for (Long sameBatchId : keyValues) {
      for (int i = 0; i < allData.size(); i++) {
        Map<String, Object> dataMap = allData.get(i);
        if(((Long) dataMap.get("samebatchid")).equals(sameBatchId) && execIdSet.add(i)){
          listData.add(dataMap);
        }else{
          if(!groupNoSet.isEmpty()){
            String groupNo = dataMap.get("entrygroupno") == null? "" : dataMap.get("entrygroupno").toString();
            if(!PlatformUtils.isNullString(groupNo)){
              Long ecoPEntryId = dataMap.get("ecopentyrid") == null? 0 : Long.parseLong(dataMap.get("ecopentyrid").toString());
              if(groupNoSet.contains(PlatformUtils.getUnionString(ecoPEntryId,groupNo)) && execIdSet.add(i)){
                listData.add(dataMap);
                continue;
              }
            }
          }
          if(!refNoSet.isEmpty()){
            String refNo = dataMap.get("entryrefno") == null? "" : dataMap.get("entryrefno").toString();
            if(PlatformUtils.isNullString(refNo)){
              continue;
            }
            if(refNoSet.contains(refNo) && execIdSet.add(i)){
              listData.add(dataMap);
              continue;
            }
          }
        }
      }
    }
    Map<String, Object> resultMap = new HashMap<String, Object>(16);
    if (!listData.isEmpty()) {
      // 生成下游组件变更单
      AddEffectOrderBillBusiness addBusiness = new AddEffectOrderBillBusiness();
      // addData creates the change bills. A null or empty result returns without any message or
      // refresh.
      List<Object> resultList = addBusiness.addData(listData);
      if (resultList == null || resultList.isEmpty()) {
        return;
      }

      String errorString = "";
      // 处理失败时需要删除已生成的组件清单变更单数据
      try {
        // 对生成的子项变更单数据再进行处理
        resultMap = addBusiness.genNextBillData(resultList);
        GetEcoEffectOrderBusiness.getInstance().submitAndAuditXStock(resultMap);
        // An errormsg entry in the result map is shown as a tip; without one, a success message is
        // shown.
        errorString = resultMap.get("errormsg") == null? "" : resultMap.get("errormsg").toString();
      }catch (Exception e){
        log.error(e);
        addBusiness.deleteNextBillData(resultList);
        throw e;
      }


      if(StringUtils.isEmpty(errorString)){
        this.getView().showSuccessNotification(ResManager.loadKDString("更新下游组件数据成功.",
                "EcoBomEffectOrderPlugin_11",
                "mmc-pdm-formplugin"));
      }else{
        this.getView().showTipNotification(errorString);
      }

      // The grid is reloaded after processing whether or not an error message was returned.
      refreshData();

    }
  }
}

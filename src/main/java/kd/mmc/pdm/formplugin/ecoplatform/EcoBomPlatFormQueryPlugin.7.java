package kd.mmc.pdm.formplugin.ecoplatform;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EcoBomPlatFormQueryPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,HyperLinkClickListener {

	private static final Log log = LogFactory.getLog(EcoBomPlatFormQueryPlugin.class);

	/**
	 *
	 * 判断单据 分录 是否有变化
	 *
	 * @param rowIndex
	 * @param ecoBillDataMap
	 * @param ecoBomEntryDataMap
	 * @return 1: 失效日期变化 0: 没变 2: 变化 3:失效日期分录，引起了变化
	 */
	private int isDiff(int rowIndex, Map<Long, DynamicObject> ecoBillDataMap,Map<Long, DynamicObject> ecoBomEntryDataMap) {
		// Returns -1 after showing a tip when the bill, its entry, its ECO BOM entry or a required
		// after-entry is no longer in the loaded maps. The tip row number is 1-based, so rowIndex
		// 0 reads as row 1.
		Long ecoId = this.getLongValue("ecoid", rowIndex);
		Long ecoEntryId = this.getLongValue("ecopentryid", rowIndex);
		Long ecoBomEntryId = this.getLongValue("ecoentryid", rowIndex);
		Long ecoBomEntryAfterId = this.getLongValue("ecoentryafterid", rowIndex);
		DynamicObject ecoType = this.getDynamicObjectValue("ecotype", rowIndex);
		Date transtartdate = this.getDateValue("transtartdate", rowIndex);
		Date acttime = this.getDateValue("acttime", rowIndex);
		BigDecimal tranQty = this.getBigDecimalValue("tranqty", rowIndex);
		String billStatus = this.getStringValue("billstatus", rowIndex);
		String entryGroupno = this.getStringValue("entrygroupno", rowIndex);
		String entryRefno = this.getStringValue("entryrefno", rowIndex);
		boolean isRefKey = this.getBooleanValue("refkey", rowIndex);
		boolean isGroupKey = this.getBooleanValue("groupkey",rowIndex);
		String estimateStatus = this.getStringValue("estimatestatus",rowIndex);
		Date pentryValidDate = this.getDateValue("pentryvaliddate", rowIndex);
		this.getStringValue("extchangejson", rowIndex);
		String errorMessage = "";
		DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
		if (ecoBill == null) {
			errorMessage = String.format(ResManager.loadKDString("第[%s]行,无法从数据库找到对应的变更单分录信息，可能是被其他人做了修改，请刷新重试!",
					"EcoBomPlatFormQueryPlugin_18","mmc-pdm-formplugin", new Object[0]), rowIndex + 1);
			return this.returnAndShowMessage(-1, errorMessage);
		}
		DynamicObject ecoBillEntry = getEcoBillEntryDynamicObject(ecoBill, ecoEntryId);
		if (ecoBillEntry == null) {
			errorMessage = String.format(ResManager.loadKDString("第[%s]行,无法从数据库找到对应的变更单分录信息，可能是被其他人做了修改，请刷新重试!",
					"EcoBomPlatFormQueryPlugin_18","mmc-pdm-formplugin", new Object[0]), rowIndex + 1);
			return this.returnAndShowMessage(-1, errorMessage);
		}
		String billStatusOld = ecoBill.getString("billStatus");
		if (!billStatusOld.equals(billStatus)) {
			errorMessage = String.format(ResManager.loadKDString("第[%s]行,变更单的单据状态已经发生了变化，可能是被其他人做了修改，请刷新重试!",
					"EcoBomPlatFormQueryPlugin_19","mmc-pdm-formplugin", new Object[0]), rowIndex + 1);
			return this.returnAndShowMessage(-1, errorMessage);
		}
		DynamicObject ecoBomEntry = ecoBomEntryDataMap.get(ecoBomEntryId);
		if (ecoBomEntry == null) {
			errorMessage = String.format(ResManager.loadKDString("第[%s]行,无法从数据库找到对应的变更单的ECOBom信息，可能是被其他人做了修改，请刷新重试!",
					"EcoBomPlatFormQueryPlugin_20","mmc-pdm-formplugin", new Object[0]), rowIndex + 1);
			return this.returnAndShowMessage(-1, errorMessage);
		}
		DynamicObject ecoBomEntryAfter = null;
		// Entries in mode "B" need their paired after-entry loaded as well; otherwise the row is
		// treated as out of date.
		if("B".equals(ecoBomEntry.getString("entrymode"))) {
			ecoBomEntryAfter = ecoBomEntryDataMap.get(ecoBomEntryAfterId);
			if (ecoBomEntryAfter == null) {
				errorMessage = String.format(ResManager.loadKDString("第[%s]行,无法从数据库找到对应的变更单的ECOBom信息，可能是被其他人做了修改，请刷新重试!",
						"EcoBomPlatFormQueryPlugin_20","mmc-pdm-formplugin", new Object[0]), rowIndex + 1);
				return this.returnAndShowMessage(-1, errorMessage);
			}
		}
		boolean isEcoTypeDiff = PlatformUtils.isDiffDynamicObject(ecoBillEntry.getDynamicObject("ecotype"), ecoType);
		// A changed entry invalid date is counted as an ECO type change, so it alone yields 1, or
		// 3 together with other changes.
		boolean isPEntryInvalidDateDiff = PlatformUtils.isDiffDate(ecoBillEntry.getDate("pentryvaliddate"),pentryValidDate);
		if(isPEntryInvalidDateDiff){
			isEcoTypeDiff = true;
		}
		Date transtartdateOld = ecoBomEntry.getDate("transtartdate");
		Date acttimeOld = ecoBomEntry.getDate("acttime");
		BigDecimal tranQtyOld = ecoBomEntry.getBigDecimal("tranqty");
		// A null stored group or ref number is read as empty so it can be compared with the row's
		// string.
		String oldEntryGroupno = ecoBomEntry.get("entrygroupno") == null ? "" : ecoBomEntry.getString("entrygroupno");
		String oldEntryRefNo = ecoBomEntry.get("entryrefno") == null ? "" : ecoBomEntry.getString("entryrefno");
		boolean isRefKeyOld = ecoBomEntry.getBoolean("refkey");
		boolean isGroupKeyOld = ecoBomEntry.getBoolean("groupkey");
		String estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType,estimateStatus);
		// compareTo ignores scale, so 1.0 and 1.00 count as the same quantity. The estimate status
		// counts as changed when the status derived from the row's ECO type differs from the row's
		// own.
		if (!PlatformUtils.isDiffDate(transtartdate, transtartdateOld)&& !PlatformUtils.isDiffDate(acttime, acttimeOld)
				&& tranQty.compareTo(tranQtyOld) == 0&& entryGroupno.equals(oldEntryGroupno)
				&& entryRefno.equals(oldEntryRefNo)&& !PlatformUtils.isDiffBoolean(isRefKey, isRefKeyOld)
				&& !PlatformUtils.isDiffBoolean(isGroupKey, isGroupKeyOld)
				&& estimateStatusNew.equals(estimateStatus)) { // 没变的情况,需要判断失效日期分录，是否有变化
			// 无效时间有变化的情况
			if (isEcoTypeDiff) {
				return 1;
			}
			return 0;
		} else { //更改了除无效日期外的其他值
			if (isEcoTypeDiff) {
				return 3;
			}
			return 2;
		}
	}

	/**
	 * 获取单据分录 对象
	 *
	 * @param ecoBill
	 * @param entryId
	 * @return
	 */
	private DynamicObject getEcoBillEntryDynamicObject(DynamicObject ecoBill,
													   Long entryId) {
		// Returns the first entry whose id matches, or null if none does. entryId must not be
		// null.
		for (int i = 0; i < ecoBill.getDynamicObjectCollection("pentry").size(); i++) {
			DynamicObject pentry = ecoBill.getDynamicObjectCollection("pentry").get(i);
			if (entryId.equals(pentry.getLong("id"))) {
				return pentry;
			}
		}
		return null;
	}

	/**
	 *
	 * 获取当前ECO单据的记录日志信息
	 *
	 * @param ecoBill
	 *            变更单信息
	 * @param ecoBillEntry
	 *            变更单分录信息
	 * @param ecoRecordLogMap
	 *            当前ECO记录日志分组信息
	 * @param ecoRecordLogList
	 *            变更记录日志信息集合
	 * @param logremark
	 *            日志备注
	 * @return
	 */
	private DynamicObject getEcoLogDynamicObject(DynamicObject ecoBill,DynamicObject ecoBillEntry,
												  Map<Long, DynamicObject> ecoRecordLogMap,
												  List<DynamicObject> ecoRecordLogList,String logremark) {
		Long currentPentryId = ecoBillEntry.getLong("id");
		// Keeps at most one log per bill entry id. A new log goes into both the map and the list,
		// so later rows of the same entry reuse it and the list holds each log once.
		DynamicObject currentEcoLog = ecoRecordLogMap.get(currentPentryId);
		if (currentEcoLog == null) {
			currentEcoLog = createEcoLog(ecoBill, ecoBillEntry, logremark);
			ecoRecordLogMap.put(currentPentryId, currentEcoLog);
			ecoRecordLogList.add(currentEcoLog);
		}
		return currentEcoLog;
	}

	/**
	 *
	 * 创建新的日志记录 ，此处只是简单的把变更单的信息赋值给记录日志
	 *
	 * @param ecoBill
	 *            变更单
	 * @param ecoBillEntry
	 *            变更单分录
	 * @param remark
	 *            备注
	 * @return
	 */
	private DynamicObject createEcoLog(DynamicObject ecoBill,DynamicObject ecoBillEntry,String remark) {
		long id = ecoBill.getLong("id");
		DynamicObject org = ecoBill.getDynamicObject("org");
		String billno = ecoBill.getString("billno");
		String name = ecoBill.getString("name");
		DynamicObject pentrybom = ecoBillEntry.getDynamicObject("pentrybom");
		DynamicObject proentrymaterial = ecoBillEntry.getDynamicObject("proentrymaterial");
		long pentryid = ecoBillEntry.getLong("id");
		long ecobomid = ecoBillEntry.getLong("ecobomid");
		DynamicObject ecoLog = BusinessDataServiceHelper.newDynamicObject("pdm_eco_log");
		ecoLog.set("bomecoid", id);
		ecoLog.set("org", org);
		// number and billno both take the bill number.
		ecoLog.set("number", billno);
		ecoLog.set("billno", billno);
		ecoLog.set("name", name);
		ecoLog.set("pentrybom", pentrybom);
		ecoLog.set("proentrymaterial", proentrymaterial);
		ecoLog.set("pentryid", pentryid);
		ecoLog.set("ecobomid", ecobomid);
		ecoLog.set("execstatus", "1");
		String detail = ResManager.loadKDString("详情","PdmEcoBatchEditPlugin_5",
				"mmc-pdm-formplugin",new Object[0]);
		ecoLog.set("detail", detail);
		ecoLog.set("remark", remark);
		ecoLog.set("status","C");
		ecoLog.set("enable","1");
		long currentUserId = UserServiceHelper.getCurrentUserId();
		// One timestamp is shared, so creation and modification times are equal on a new log.
		Date date = new Date();
		ecoLog.set("creator", currentUserId);
		ecoLog.set("createtime", date);
		ecoLog.set("modifier", currentUserId);
		ecoLog.set("modifytime", date);
		return ecoLog;
	}

	/**
	 *
	 * 创建ECO 变更日志 ， 此处需要根据变更类型把ecobom的信息赋值给变更类型对应的分录上去
	 *
	 * @param entrys
	 *            变更日志分录
	 * @param dynamicObject
	 *            ECOBom物料信息
	 * @param changeFlag
	 *            变更顺序
	 * @param others
	 *            备注信息
	 * @return
	 */
	private DynamicObject addEcoLogEntry(Long ecotype,DynamicObjectCollection entrys,
										  DynamicObject dynamicObject, String changeFlag, String others) {
		// Returns null without adding an entry when either input is null. Otherwise the new entry
		// is appended to entrys before its fields are filled.
		if (entrys == null || dynamicObject == null) {
			return null;
		}
		DynamicObject logEntry = (DynamicObject) entrys.addNew();
		long ecobomentryid = dynamicObject.getLong("id");
		// 创建日志记录的分录
		String entrymode = dynamicObject.getString("entrymode");
		DynamicObject entrymaterialid = dynamicObject.getDynamicObject("entrymaterial");
		// 数量
		BigDecimal tranqty = dynamicObject.getBigDecimal("tranqty");
		// 日期
		Date transtartdate = dynamicObject.getDate("transtartdate");
		// 生效日期
		Date acttime = dynamicObject.getDate("acttime");

		logEntry.set("ecobomentryid", ecobomentryid);
		logEntry.set("entrymode", entrymode);
		logEntry.set("changeflag", changeFlag);

		// 变更后物料始终赋值
		logEntry.set("entrymaterialid", entrymaterialid);
		// The base unit is copied only when a material is present.
		if (entrymaterialid != null) {
			DynamicObject baseunit = (DynamicObject) dynamicObject.getDynamicObject("entryunit");
			logEntry.set("baseunit", baseunit);
		}
		logEntry.set("tranqty", tranqty);
		logEntry.set("transtartdate", transtartdate);
		logEntry.set("acttime", acttime);
		logEntry.set("ecotype", ecotype);
		logEntry.set("entrygroupno", dynamicObject.getString("entrygroupno"));
		logEntry.set("entryrefno", dynamicObject.getString("entryrefno"));
		logEntry.set("estimatestatus",dynamicObject.getString("estimatestatus"));
		logEntry.set("groupkey", dynamicObject.getBoolean("groupkey"));
		logEntry.set("refkey", dynamicObject.getBoolean("refkey"));
		logEntry.set("others", others);
		return logEntry;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		this.getModel();
		IPageCache pc = this.getPageCache();
		String callBackId = e.getCallBackId();
		MessageBoxResult result = e.getResult();
        String rowStr,ecotypeStr,ecotypeNewStr;
        int rowIndex;
        long ecoType,ecoTyeNew;
        EntryGrid entryGrid;
        int[] selectRows;
        Long ecopentryid;
        String[] filedArray;
        Object[] valueArray;
        Date pentryvaliddate;
        SimpleDateFormat sdf;
        Date pentryValidDate;
        Date oldPentryValidDate;
        String pentryvaliddates,oldpentryvaliddates,opKey;
        OperateOption operateOption;
        if ("ecotypechange".equalsIgnoreCase(callBackId)) {
			rowStr = pc.get("ecotype-row");
			ecotypeStr = pc.get("ecotype");
			ecotypeNewStr = pc.get("ecotypenew");
			// A missing cached value becomes -1; a missing row index ends the callback with
			// nothing changed.
			rowIndex = StringUtils.isEmpty(rowStr) ? -1 : Integer.parseInt(rowStr);
			ecoType = StringUtils.isEmpty(ecotypeStr) ? -1 : Long.parseLong(ecotypeStr);
			ecoTyeNew = StringUtils.isEmpty(ecotypeNewStr) ? -1 : Long.parseLong(ecotypeNewStr);

			if (rowIndex < 0) {
				return;
			}

			entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
			selectRows = entryGrid.getSelectRows();
			ecopentryid = this.getLongValue("ecopentryid", rowIndex);
			filedArray = new String[]{"ecotype"};
			valueArray = new Object[]{ecoType};
			// No keeps only the cached ecotype value. Any other answer writes the new type and
			// copies the entry invalid date into acttime.
			if (result != MessageBoxResult.No) {
				pentryvaliddate = this.getDateValue("pentryvaliddate", rowIndex);
				filedArray = new String[]{"ecotype", "acttime"};
				valueArray = new Object[]{ecoTyeNew, pentryvaliddate};
			}
			// 判断，是否以分录来处理
			this.updateSameRowDataByPentry(selectRows, ecopentryid, filedArray, valueArray);
			this.updateSameRowDataBySelect(selectRows, filedArray, valueArray, rowIndex);
		} else if ("autoAdjustActTime".equalsIgnoreCase(callBackId)) { // 是否自动调整生效时间确认框
			if (MessageBoxResult.Yes.equals(result)) {
				opKey = this.getPageCache().get("autoAdjustopKey");
				if (StringUtils.isEmpty(opKey)) {
					return;
				}
				// Only save and updatebom are mapped to other operation keys; any other cached key
				// is invoked as it is.
				if ("save".equalsIgnoreCase(opKey)) {
					opKey = "saveeco";
				} else if ("updatebom".equalsIgnoreCase(opKey)){
					opKey = "updatebomdata";
				}
				operateOption = OperateOption.create();
				// Marks the invoked operation as already confirmed by the user.
				operateOption.setVariableValue("afterconfirm", "true");
				this.getView().invokeOperation(opKey, operateOption);
			}
		} else if ("handestimateend".equals(callBackId)){
			operateOption = OperateOption.create();
			// Every answer other than No is passed on as "yes".
			if (MessageBoxResult.No.equals(result)) {
				operateOption.setVariableValue("afterconfirm_handestimateend", "no");
			}else {
				operateOption.setVariableValue("afterconfirm_handestimateend", "yes");
			}
			this.getView().invokeOperation("handestimateend", operateOption);
		}else if ("pentryvaliddate".equalsIgnoreCase(callBackId)){
			//失效日期-分录数据联动携带人工更改
			rowStr = pc.get("entryvaliddate-row");
			pentryvaliddates = pc.get("entryvaliddate");
			oldpentryvaliddates = pc.get("oldentryvaliddate");
			rowIndex = StringUtils.isEmpty(rowStr) ? -1 : Integer.parseInt(rowStr);
			// The cached dates are parsed with this pattern. A value that fails to parse is logged
			// and stays null.
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			pentryValidDate= null;
			oldPentryValidDate = null;
            try {
				if(!StringUtils.isEmpty(oldpentryvaliddates)) {
					oldPentryValidDate = sdf.parse(oldpentryvaliddates);
				}
				if(!StringUtils.isEmpty(pentryvaliddates)) {
					pentryValidDate =  sdf.parse(pentryvaliddates);
				}
            } catch (ParseException e1) {
				log.error(e1);
            }
			if (MessageBoxResult.No.equals(result)) {
                // The ignore flag is set to true only for this single write and reset to false
                // right after it.
                getPageCache().put("isIgnoreChangeListener", "true");
				this.setValue("pentryvaliddate",oldPentryValidDate,rowIndex);
				getPageCache().put("isIgnoreChangeListener", "false");
			}else {
				// Any answer other than No applies the new invalid date to the row.
				this.pentryValidDateChangeUpdate(pentryValidDate,rowIndex);
			}
		}
	}

	/**
	 *
	 * 验证是否可以将变更单数据更新到BOM分录
	 *
	 * @param idSet
	 * @param selectRows
	 */
	private boolean verifyUpdateBomData(Set<Long> idSet, int[] selectRows) {
		StringBuilder message = new StringBuilder();
		int realSeq;
        String ecnBillNo,mustInput,dataValide;
        for (int i = 0; i < selectRows.length; i++) {
			int rowIndex = selectRows[i];
			realSeq = rowIndex + 1;
			ecnBillNo = this.getStringValue("billno", rowIndex);
			// Rows not in audit status only report that status. Audited rows run the
			// required-field check first, and the data check runs only when that check passes.
			if (!this.isAuditStatus(null, rowIndex)) {
				message.append(String.format(ResManager.loadKDString("第[%1$s]"
								+ "行单据[%2$s]不是审核状态，不允许调手工更新BOM操作.",
						"EcoBomPlatFormQueryPlugin_23", "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
			} else {
				mustInput = checkMustInput(rowIndex);
				if (mustInput.length() > 0) {
					message.append(mustInput);
				} else {
					dataValide = checkDataValidate(rowIndex);
					if (dataValide.length() > 0) {
						message.append(dataValide);
					}
				}
			}
		}
		// The messages for all rows are shown as one tip, and any message blocks the update.
		if (message.length() > 0) {
			getView().showTipNotification(message.toString());
			return false;
		}
		return true;

	}

	private boolean verifyUpdateOrderData(Set<Long> idSet, int[] selectRows) {
		StringBuilder message = new StringBuilder();
		int realSeq;
        String ecnBillNo;
        for (int i = 0; i < selectRows.length; i++) {
			int rowIndex = selectRows[i];
			realSeq = rowIndex + 1;
			ecnBillNo = this.getStringValue("billno", rowIndex);
			// Only audit status is checked here; every row that fails adds its line to one
			// combined tip.
			if (!this.isAuditStatus(null, rowIndex)) {
				message.append(String.format(ResManager.loadKDString("第[%1$s]行单据[%2$s]不是审核状态，不允许进行更新订单操作.",
						"EcoBomPlatFormQueryPlugin_32","mmc-pdm-formplugin", new Object[0]),realSeq, ecnBillNo));
			}
		}
		if (message.length() > 0) {
			getView().showTipNotification(message.toString());
			return false;
		}
		return true;
	}

}

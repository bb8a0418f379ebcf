package kd.mmc.pdm.formplugin.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * Report plugin for the ECO/BOM platform that checks selected report rows against the stored
 * change bills and ECOBOM entries, and writes adjusted valid dates back.
 */
public class EcoBomPlatFormQueryPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {


	/**
	 * 不实时更新有效期的分录实施方式(B、E)
	 */
	private final static List<String> values = Arrays.asList("B", "E");

	/**
	 * 检查报表的行数据是否改变
	 */
	private String checkDataChange(int[] selectRows) {
		// 选中的行的长度
		int selectSize = selectRows.length;

		// 收集变更单和Bom子行信息，用于到数据库获取单据数据
		Set<Long> ecoIdSet = new HashSet<>(selectSize);
		Set<Long> ecoBomentryIdSet = new HashSet<>(selectSize);

		for (int i = 0; i < selectSize; i++) {
			int rowIndex = selectRows[i];
			Long ecoId = this.getLongValue("ecoid", rowIndex);
			ecoIdSet.add(ecoId);
			Long ecoBomEntryId = this.getLongValue("ecoentryid", rowIndex);
			ecoBomentryIdSet.add(ecoBomEntryId);
			Long ecoBomEntryAfterId = this.getLongValue("ecoentryafterid", rowIndex);
			// An after-entry id of 0 means the row has no after-entry, so 0 is never put in the
			// lookup set.
			if (!ecoBomEntryAfterId.equals(0L)) {
				ecoBomentryIdSet.add(ecoBomEntryAfterId);
			}
		}
		// 从数据库获取变更单,ECOBOM信息
		Map<Long, DynamicObject> ecoBillDataMap = PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
		// Both lookups run once for all selected rows, so the compare loop below does no per-row
		// database reads.
		Map<Long, DynamicObject> ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);

		// 输出信息单据构建
		StringBuilder allString = new StringBuilder();

		// 将报表数据与到数据库获取的单据数据进行比较，查看数据是否改变了
		for (int i = 0; i < selectSize; i++) {
			int rowIndex = selectRows[i];
			// 报表数据
			Long ecoPEntryId = this.getLongValue("ecopentryid", rowIndex);
			Long ecoId = this.getLongValue("ecoid", rowIndex);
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
			boolean isGroupKey = this.getBooleanValue("groupkey", rowIndex);
			String estimateStatus = this.getStringValue("estimatestatus", rowIndex);
			// 保存时,检查用的临时变量
			String errorMessage = "";
			// 到数据库取出来的单据数据
			DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
			// A missing bill, entry or status change stops the check at the first such row and
			// returns only that message. Field differences are gathered for every row instead.
			if (ecoBill == null) {
				errorMessage = String.format(ResManager.loadKDString("第[%s]行,无法从数据库找到对应的变更单分录信息，可能是被其他人做了修改，请刷新重试!",
						"EcoBomPlatFormQueryPlugin_18", "mmc-pdm-formplugin"), rowIndex + 1);
				return errorMessage;
			}
			// The same message as a missing bill is used, because either case means the stored
			// bill no longer matches the report.
			DynamicObject ecoBillEntry = getEcoBillEntryDynamicObject(ecoBill, ecoPEntryId);
			if (ecoBillEntry == null) {
				errorMessage = String.format(ResManager.loadKDString("第[%s]行,无法从数据库找到对应的变更单分录信息，可能是被其他人做了修改，请刷新重试!",
						"EcoBomPlatFormQueryPlugin_18", "mmc-pdm-formplugin"), rowIndex + 1);
				return errorMessage;
			}
			String billStatusOld = ecoBill.getString("billStatus");
			if (!billStatusOld.equals(billStatus)) {
				errorMessage = String.format(ResManager.loadKDString("第[%s]行,变更单的单据状态已经发生了变化，可能是被其他人做了修改，请刷新重试!",
						"EcoBomPlatFormQueryPlugin_19", "mmc-pdm-formplugin"), rowIndex + 1);
				return errorMessage;
			}
			DynamicObject ecoBomEntry = ecoBomEntryDataMap.get(ecoBomEntryId);
			if (ecoBomEntry == null) {
				errorMessage = String.format(ResManager.loadKDString("第[%s]行,无法从数据库找到对应的变更单的ECOBom信息，可能是被其他人做了修改，请刷新重试!",
						"EcoBomPlatFormQueryPlugin_20", "mmc-pdm-formplugin"), rowIndex + 1);
				return errorMessage;
			}
			DynamicObject ecoBomEntryAfter = null;
			// Only mode B rows need the after-entry to exist. Other modes pass even if their
			// after-entry id is absent from the map.
			if ("B".equals(ecoBomEntry.getString("entrymode"))) {
				ecoBomEntryAfter = ecoBomEntryDataMap.get(ecoBomEntryAfterId);
				if (ecoBomEntryAfter == null) {
					errorMessage = String.format(ResManager.loadKDString("第[%s]行,无法从数据库找到对应的变更单的ECOBom信息，可能是被其他人做了修改，请刷新重试!",
							"EcoBomPlatFormQueryPlugin_20", "mmc-pdm-formplugin"), rowIndex + 1);
					return errorMessage;
				}
			}
			StringBuilder sb = new StringBuilder();

			// 判断date所代表的值是否有改变,如果有改变,返回数据变更的提示
			if (PlatformUtils.isDiffDynamicObject(ecoBillEntry.getDynamicObject("ecotype"), ecoType)) {
				sb.append(ResManager.loadKDString("变更类型", "EcoBomPlatFormQueryPlugin_71", "mmc-pdm-formplugin")).append(" ");
			}
			Date transtartdateOld = ecoBomEntry.getDate("transtartdate");
			Date acttimeOld = ecoBomEntry.getDate("acttime");
			BigDecimal tranQtyOld = ecoBomEntry.getBigDecimal("tranqty");
			// A null stored group or ref number becomes an empty string, so the equals check below
			// does not fail on null.
			String oldEntryGroupno = ecoBomEntry.get("entrygroupno") == null ? "" : ecoBomEntry.getString("entrygroupno");
			String oldEntryRefNo = ecoBomEntry.get("entryrefno") == null ? "" : ecoBomEntry.getString("entryrefno");
			boolean isRefKeyOld = ecoBomEntry.getBoolean("refkey");
			boolean isGroupKeyOld = ecoBomEntry.getBoolean("groupkey");
			// 根据变更类型重新获取评估状态
			String estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType, estimateStatus);
			if (PlatformUtils.isDiffDate(transtartdate, transtartdateOld)) {
				sb.append(ResManager.loadKDString("开始过渡时间", "EcoBomPlatFormQueryPlugin_72", "mmc-pdm-formplugin")).append(" ");
			}
			if (PlatformUtils.isDiffDate(acttime, acttimeOld)) {
				sb.append(ResManager.loadKDString("实施时间", "EcoBomPlatFormQueryPlugin_73", "mmc-pdm-formplugin")).append(" ");
			}
			if (tranQty.compareTo(tranQtyOld) != 0) {
				sb.append(ResManager.loadKDString("待消耗数量", "EcoBomPlatFormQueryPlugin_74", "mmc-pdm-formplugin")).append(" ");
			}
			if (!entryGroupno.equals(oldEntryGroupno)) {
				sb.append(ResManager.loadKDString("成组号", "EcoBomPlatFormQueryPlugin_75", "mmc-pdm-formplugin")).append(" ");
			}
			if (!entryRefno.equals(oldEntryRefNo)) {
				sb.append(ResManager.loadKDString("关联实施号", "EcoBomPlatFormQueryPlugin_76", "mmc-pdm-formplugin")).append(" ");
			}
			if (PlatformUtils.isDiffBoolean(isRefKey, isRefKeyOld)) {
				sb.append(ResManager.loadKDString("成组主键", "EcoBomPlatFormQueryPlugin_77", "mmc-pdm-formplugin")).append(" ");
			}
			if (PlatformUtils.isDiffBoolean(isGroupKey, isGroupKeyOld)) {
				sb.append(ResManager.loadKDString("关联主键", "EcoBomPlatFormQueryPlugin_78", "mmc-pdm-formplugin")).append(" ");
			}
			if (!estimateStatusNew.equals(estimateStatus)) {
				sb.append(ResManager.loadKDString("评估状态", "EcoBomPlatFormQueryPlugin_79", "mmc-pdm-formplugin")).append(" ");
			}
			// Every appended label ends with a space, so any detected difference makes the length
			// greater than 1.
			if (sb.length() > 1) {
				allString.append(String.format(ResManager.loadKDString("第[%s]行的字段：", "EcoBomPlatFormQueryPlugin_80", "mmc-pdm-formplugin"), rowIndex + 1));
				allString.append(sb);
				allString.append("\r\n");
			}
		}
		// The closing sentence is added only when at least one row differs. An empty result means
		// nothing changed.
		if (allString.length() > 1) {
			allString.append(ResManager.loadKDString("发生了变化,请先保存BOM或刷新数据后再重试.", "EcoBomPlatFormQueryPlugin_81", "mmc-pdm-formplugin"));
		}
		return allString.toString();
	}

	/**
	 * 检查实施时间是否已经变更
	 */
	private String checkActtimeIsChange(int[] selectRows) {
		// When the parameter is off, the check is skipped and null means no error, the same as
		// when no row is flagged.
		if (!PdmParamSetHelper.getBooleanParamValue("ECN_ActtimeAdjustRemark")) {
			return null;
		}
		// 选中的行的长度
		int selectSize = selectRows.length;
		// 收集Bom子行数据
		Set<Long> ecoBomentryIdSet = new HashSet<>(selectSize);
		// Holds 1-based row numbers. For example, rows 1 and 4 give "[2, 5]" in the message.
		Set<Integer> cSet = new HashSet<>(selectSize);

		for (int i = 0; i < selectSize; i++) {
			int rowIndex = selectRows[i];
			Long ecoBomEntryId = this.getLongValue("ecoentryid", rowIndex);
			String actTimeRemark = this.getStringValue("acttimeadjustremark", rowIndex);
			// 实施时间调整备注为空时才进行比对实施时间
			if (StringUtils.isEmpty(actTimeRemark)) {
				ecoBomentryIdSet.add(ecoBomEntryId);
				Long ecoBomEntryAfterId = this.getLongValue("ecoentryafterid", rowIndex);
				if (!ecoBomEntryAfterId.equals(0L)) {
					ecoBomentryIdSet.add(ecoBomEntryAfterId);
				}
			}
		}
		// When every selected row already has a remark, nothing is loaded and the result is null.
		if (!ecoBomentryIdSet.isEmpty()) {
			// 从数据库获取ECOBOM信息
			Map<Long, DynamicObject> ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);
			for (int i = 0; i < selectSize; i++) {
				int rowIndex = selectRows[i];
				// 报表数据
				Long ecoBomEntryId = this.getLongValue("ecoentryid", rowIndex);
				Date acttime = this.getDateValue("acttime", rowIndex);
				DynamicObject ecoBomEntry = ecoBomEntryDataMap.get(ecoBomEntryId);
				// Rows whose entry is no longer in the database are skipped here rather than
				// reported.
				if (ecoBomEntry != null) {
					String actTimeRemark = this.getStringValue("acttimeadjustremark", rowIndex);
					// 实施时间调整备注为空时才进行比对实施时间
					if (StringUtils.isEmpty(actTimeRemark)) {
						Date acttimeOld = ecoBomEntry.getDate("acttime");
						if (PlatformUtils.isDiffDate(acttime, acttimeOld)) {
							cSet.add(rowIndex + 1);
						}
					}
				}
			}
		}
		if (!cSet.isEmpty()) {
			return String.format(ResManager.loadKDString("第%s行数据调整了实施时间，请先录入[实施时间调整备注]字段信息!",
					"EcoBomPlatFormQueryPlugin_92", "mmc-pdm-formplugin"), cSet.toString());
		}
		return null;
	}

	private void pentryValidDateChangeUpdate(Date pentryInvalidDate, int rowIndex) {
		// A negative row index or a null date does nothing.
		if (rowIndex < 0 || pentryInvalidDate == null) {
			return;
		}
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");

		// 主行数据
		Long ecopentryid = this.getLongValue("ecopentryid", rowIndex);

		// Rows in add status are saved to the database at once and the report is refreshed. Other
		// rows only change the grid, and the user saves them later.
		boolean isAddStatus = this.isAddStatus(null, rowIndex);
		if (isAddStatus) {
			// 直接更新父表和子表
			Long ecoBillId = this.getLongValue("ecoid", rowIndex);
			Long ecoBomId = this.getLongValue("ecobomid", rowIndex);
			DynamicObject ecoType = this.getDynamicObjectValue("ecotype", rowIndex);
			boolean isUpdate = updateEcoBomEntryByPvalidDate(pentryInvalidDate, ecoBillId, ecopentryid, ecoBomId, ecoType);
			if (isUpdate) {
				this.getView().invokeOperation("refresh");
				this.getView().showSuccessNotification(ResManager.loadKDString("调整生效时间并保存成功.", "EcoBomPlatFormQueryPlugin_97", "mmc-pdm-formplugin"));
			}

		} else { // 只更新报表中的行数据
			// 多选选中的所有行
			int[] selectRows = entryGrid.getSelectRows();
			// 要更新的字段
			String[] filedArray = {"pentryvaliddate", "acttime"};
			// 要更新字段的值
			Object[] valueArray = {pentryInvalidDate, pentryInvalidDate};

			// 更新同一主行的其他行数据
			updateSameRowDataByPentry(selectRows, ecopentryid, filedArray, valueArray);
			// 更新多选的行数据
			updateSameRowDataBySelect(selectRows, filedArray, valueArray, rowIndex);
		}
	}

	/**
	 * 直接修改变更单和ECOBOM的实施时间/生效时间
	 */
	private boolean updateEcoBomEntryByPvalidDate(Date pentryInvalidDate, Long ecoBillId, Long ecopentryid, Long ecoBomId, DynamicObject ecoType) {

		// ----------------------修改父表,设置新的生效时间---------------------------------------
		String selectProperties = "id,org,billno,name,billstatus" + ",pentry.pentryvaliddate,pentry.ecotype" + ",pentry.pentrybom,pentry.proentrymaterial,pentry.id,pentry.ecobomid";

		// Only the main row whose id matches gets the new change type and valid date. Other main
		// rows are saved unchanged.
		DynamicObject ecoBill = BusinessDataServiceHelper.loadSingle("pdm_bom_eco", selectProperties, new QFilter[]{new QFilter("id", "=", ecoBillId)});
		DynamicObjectCollection ecoBillColl = ecoBill.getDynamicObjectCollection("pentry");
		for (int i = 0; i < ecoBillColl.size(); i++) {
			DynamicObject pentry = ecoBillColl.get(i);
			if (((Long) pentry.getPkValue()).equals(ecopentryid)) {
				pentry.set("ecotype", ecoType);
				pentry.set("pentryvaliddate", pentryInvalidDate);
			}
		}

		// ----------------------修改ECOBOM子表,设置新的生效时间---------------------------------------
		selectProperties = "id,entry.entrymode,entry.acttime,entry.entryvaliddate,entry.entryinvaliddate,entry.id,entry.entrymaterial,entry.tranqty" + ",entry.transtartdate,entry.entryunit,entry.entrygroupno,entry.entryrefno,entry.estimatestatus,entry.groupkey,entry.refkey";
		DynamicObject ecobom = BusinessDataServiceHelper.loadSingle("pdm_ecobom", selectProperties, new QFilter[]{new QFilter("id", "=", ecoBomId)});
		DynamicObjectCollection coll = ecobom.getDynamicObjectCollection("entry");

		// Rows to drop are collected first and removed after the indexed loop, so removal does not
		// shift the indexes the loop still needs.
		List<DynamicObject> deleteRowList = new ArrayList<>(16);
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject entry = coll.get(i);
			// 需要删除掉其他行 只增行显示
			String entrymode = entry.getString("entrymode");
			// Only mode A rows are kept and written. All other modes are removed from the saved
			// ECOBOM.
			if (!"A".equals(entrymode)) {
				deleteRowList.add(entry);
				continue;
			}
			entry.set("acttime", pentryInvalidDate);
			// 有效期为实施时间,B，E有效期不实时更新
			if (!values.contains(entrymode)) {
				entry.set("entryvaliddate", pentryInvalidDate);
			}
		}
		if (!deleteRowList.isEmpty()) {
			for (DynamicObject entry : deleteRowList) {
				coll.remove(entry);
			}
		}
		// 将2个单据的数据加到1个事务里,并保存
		TXHandle required = TX.required();
		// Both saves share one transaction, so a failure in either rolls back both.
		try {
			// save变更单事务,1
			SaveServiceHelper.save(new DynamicObject[]{ecoBill}, OperateOption.create());
			// 保存BOM数据事务 2
			SaveServiceHelper.save(new DynamicObject[]{ecobom}, OperateOption.create());
		} catch (Exception e) {
			// The exception is rethrown after marking rollback, so the caller sees the failure and
			// never receives false.
			required.markRollback();
			throw e;
		} finally {
			// Closing in finally commits or rolls back the transaction on every path.
			required.close();
		}
		return true;
	}


}

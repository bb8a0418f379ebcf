package kd.mmc.pdm.formplugin.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.param.ParameterReader;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.formplugin.eco.ECNAfterAuditUtils;

public class EcoBomPlatFormQueryPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {
	private static final String[] fieldArray = { "billstatus", "auditdate", "ecotype" };

	/**
	 * Runs after an operation finishes, and only when the operation reported success. With no
	 * selected bill it does nothing. Otherwise it takes locks, runs the real work for opKey,
	 * reports the result and refreshes the rows.
	 */
	private void doAfterExecOp(String opKey, AfterDoOperationEventArgs e) {
		if (e.getOperationResult().isSuccess()) {
			Set<Long> idSet = this.getSelectBillIdSet();
			if (idSet == null || idSet.isEmpty()) {
				return;
			}

			EntryGrid entryGrid = getView().getControl("entryentitys");
			int[] selectRows = entryGrid.getSelectRows();

			boolean isExecOp = false;

			// For these four keys the locks from batchRequire are released again before any work
			// runs. For save, updatebom and handestimateend the locks stay held until the finally
			// block below.
			if ("submit".equalsIgnoreCase(opKey) || "audit".equalsIgnoreCase(opKey) || "unsubmit".equalsIgnoreCase(opKey) || "delete".equalsIgnoreCase(opKey)) {
				isExecOp = true;
			}
			Map<Long, String> selectMap = this.getSelectDataMap(selectRows);
			// Filled by batchRequire with the ids it locked. Whatever is still in it is released
			// in the finally block.
			Set<Long> lockSuccessfulIdSet = new HashSet<>(selectRows.length);
			String message = this.batchRequire(selectMap, lockSuccessfulIdSet);
			// A non-empty message from batchRequire stops the whole operation before any data is
			// saved or executed.
			if (!StringUtils.isEmpty(message)) {
				this.getView().showTipNotification(message);
				return;
			}
			if (isExecOp && !lockSuccessfulIdSet.isEmpty()) {
				// 执行了申请锁操作，需要释放锁
				this.releaseLock(lockSuccessfulIdSet);
				lockSuccessfulIdSet.clear();
			}
			String errorMsg = "";
			List<Object> successIds = null;
			List<Object> auditSuccessIds = null;
			// Result codes used below: 2 counts every selected bill as succeeded, 1 means nothing
			// was changed, and -1 ends quietly. It stays 0 for keys that never call saveData or
			// handEstimateEnd.
			int saveBomDataExecResult = 0;
			try {
				if ("save".equals(opKey) || "updatebom".equals(opKey)) {
					saveBomDataExecResult = this.saveData(idSet, selectRows);
					if (saveBomDataExecResult == 2) {
						successIds = new ArrayList<>(idSet);
					}
				} else if ("handestimateend".equals(opKey)) {
					saveBomDataExecResult = this.handEstimateEnd(idSet, selectRows);
					if (saveBomDataExecResult == 2) {
						successIds = new ArrayList<>(idSet);
					}
				} else {
					// Submit saves the edited rows first. A -1 from saveData stops before the
					// submit runs, and the finally block still releases the locks.
					if ("submit".equals(opKey)) {
						saveBomDataExecResult = this.saveData(idSet, selectRows);
						if (saveBomDataExecResult == -1) {
							return;
						}
					}
					Map<String, Object> returnMap = PlatFormQueryDataHelper.executeOperation(idSet, opKey);
					if (returnMap == null) {
						this.getView().showTipNotification(ResManager.loadKDString("未收到任何执行数据结果信息，请联系系统管理员.", "EcoBomPlatFormQueryPlugin_33", "mmc-pdm-formplugin", new Object[0]));
						return;
					}
					if (returnMap.get("msg") != null) {
						errorMsg = returnMap.get("msg").toString();
					}

					successIds = (List<Object>) returnMap.get("successpkids");

					if (successIds != null && !successIds.isEmpty()) {
						// Submit-and-audit audits only the bills whose submit succeeded. Its
						// errors are appended to the submit errors, separated by a space.
						if ("submit".equals(opKey) && getSubmitAndAudit()) {
							// 参数启用了提交并审核，对提交成功的单据执行审核
							Set<Long> auditIds = PlatformUtils.ListToSet(successIds);
							returnMap = PlatFormQueryDataHelper.executeOperation(auditIds, "audit");

							if (returnMap == null) {
								this.getView().showTipNotification(ResManager.loadKDString("未收到任何执行数据结果信息，请联系系统管理员.", "EcoBomPlatFormQueryPlugin_33", "mmc-pdm-formplugin", new Object[0]));
								return;
							}
							if (returnMap.get("msg") != null) {
								errorMsg = errorMsg + " " + returnMap.get("msg").toString();
							}
							auditSuccessIds = (List<Object>) returnMap.get("successpkids");
						}
					}
					// For a plain audit the ids that succeeded are the audited ids, so throwMsg
					// below receives them.
					if ("audit".equals(opKey)) {
						auditSuccessIds = successIds;
					}
				}
			} finally {
				// 释放锁
				this.releaseLock(lockSuccessfulIdSet);
			}
			// Checked after the finally block so the locks are released before returning.
			if (saveBomDataExecResult == -1) {
				return;
			}
			// On submit a "nothing changed" save still goes on to report the submit result.
			if (saveBomDataExecResult == 1 && !"submit".equals(opKey)) {
				this.getView().showTipNotification(ResManager.loadKDString("没有修改任何数据,未触发保存操作.", "EcoBomPlatFormQueryPlugin_31", "mmc-pdm-formplugin", new Object[0]));
				return;
			}

			// errorMsg holds any error text. When it is empty, the same variable is reused for the
			// success text of the operation.
			if (!StringUtils.isEmpty(errorMsg)) {
				this.getView().showMessage(ResManager.loadKDString("操作发生错误", "EcoBomPlatFormQueryPlugin_21", "mmc-pdm-formplugin", new Object[0]), errorMsg, MessageTypes.Default);
			} else {
				if ("save".equals(opKey)) {
					errorMsg = ResManager.loadKDString("保存成功", "EcoBomPlatFormQueryPlugin_25", "mmc-pdm-formplugin", new Object[0]);
				} else if ("submit".equals(opKey)) {
					errorMsg = ResManager.loadKDString("提交成功", "EcoBomPlatFormQueryPlugin_26", "mmc-pdm-formplugin", new Object[0]);
				} else if ("audit".equals(opKey)) {
					errorMsg = ResManager.loadKDString("审核成功", "EcoBomPlatFormQueryPlugin_27", "mmc-pdm-formplugin", new Object[0]);

					ECNAfterAuditUtils.throwMsg(auditSuccessIds, this.getView());

				} else if ("unsubmit".equals(opKey)) {
					errorMsg = ResManager.loadKDString("撤销成功", "EcoBomPlatFormQueryPlugin_28", "mmc-pdm-formplugin", new Object[0]);
				} else if ("delete".equals(opKey)) {
					errorMsg = ResManager.loadKDString("删除成功", "EcoBomPlatFormQueryPlugin_29", "mmc-pdm-formplugin", new Object[0]);
				} else if ("updatebom".equals(opKey)) {
					errorMsg = ResManager.loadKDString("更新BOM数据成功", "EcoBomPlatFormQueryPlugin_30", "mmc-pdm-formplugin", new Object[0]);
				} else if ("handestimateend".equals(opKey)) {
					errorMsg = ResManager.loadKDString("手工评估完成成功", "EcoBomPlatFormQueryPlugin_63", "mmc-pdm-formplugin", new Object[0]);
				}

				if (!StringUtils.isEmpty(errorMsg)) {
					this.getView().showSuccessNotification(errorMsg);
				}
			}
			// These keys reload the whole report. Any other key, such as save, refreshes only the
			// rows of successIds in place.
			if ("delete".equals(opKey) || "audit".equals(opKey) || "updatebom".equals(opKey) || "unsubmit".equals(opKey) || "handestimateend".equals(opKey) || "submit".equals(opKey)) {
				this.getView().invokeOperation("refresh");
			} else {
				this.afterOpRefreshBill(successIds, selectRows);
			}
		}
	}

	/**
	 * Runs before an operation. An empty selection always cancels it. Each key then runs its own
	 * checks in order, and the first one that fails stops the rest.
	 */
	private void doBeforeVerfiy(String opKey, BeforeDoOperationEventArgs e) {
		Set<Long> idSet = this.getSelectBillIdSet();
		if (idSet == null || idSet.isEmpty()) {
			e.setCancel(true);
			return;
		}
		EntryGrid entryGrid = getView().getControl("entryentitys");
		int[] selectRows = entryGrid.getSelectRows();
		if ("save".equals(opKey)) {
			if (!this.verifySubmitData(idSet, selectRows)) {
				e.setCancel(true);
				return;
			}
			if (!this.checkSelectDataCoType(selectRows)) {
				e.setCancel(true);
				return;
			}
			if (!this.checkSelectDataGroupNo(selectRows, opKey, e)) {
				e.setCancel(true);
				return;
			}
			if (!this.checkSelectDataRefNo(selectRows, opKey, e)) {
				e.setCancel(true);
				return;
			}
		} else if ("submit".equals(opKey)) {
			if (!this.verifySubmitData(idSet, selectRows)) {
				e.setCancel(true);
				return;
			}
			if (!this.checkSelectDataCoType(selectRows)) {
				e.setCancel(true);
				return;
			}
			if (!this.checkSelectDataGroupNo(selectRows, opKey, e)) {
				e.setCancel(true);
				return;
			}
			if (!this.checkSelectDataRefNo(selectRows, opKey, e)) {
				e.setCancel(true);
				return;
			}
		} else if ("audit".equals(opKey)) {
			if (!this.verifyAuditData(idSet, selectRows)) {
				return;
			}
		} else if ("unsubmit".equals(opKey)) {
			if (!this.verifyUnSubmitData(idSet, selectRows)) {
				e.setCancel(true);
				return;
			}
		} else if ("delete".equals(opKey)) {
			if (!this.verifyDeleteData(idSet, selectRows)) {
				return;
			}
		} else if ("updatebom".equals(opKey)) {
			if (!this.verifyUpdateBomData(idSet, selectRows)) {
				e.setCancel(true);
				return;
			}
			if (!this.checkSelectDataCoType(selectRows)) {
				e.setCancel(true);
				return;
			}
			if (!this.checkSelectDataGroupNo(selectRows, opKey, e)) {
				e.setCancel(true);
				return;
			}
			if (!this.checkSelectDataRefNo(selectRows, opKey, e)) {
				e.setCancel(true);
				return;
			}
			if (!this.checkSelectDataPEntryValidDate(selectRows, opKey, e)) {
				e.setCancel(true);
				return;
			}
			String actIsAdjust = this.checkActtimeIsChange(selectRows);
			if (!StringUtils.isEmpty(actIsAdjust)) {
				this.getView().showTipNotification(actIsAdjust);
				e.setCancel(true);
				return;
			}
		} else if ("handestimateend".equals(opKey)) {
			int updateSize = this.verifyHandEstimateEnd(idSet, selectRows);
			// A zero count means no selected row can be marked as estimate-ended, so the operation
			// is cancelled.
			if (updateSize == 0) {
				e.setCancel(true);
				return;
			}
		}
	}

	// 读取单据参数：提交后是否自动审核
	private boolean getSubmitAndAudit() {
		// Reads the submitandaudit switch from the pdm_bom_eco bill parameters.
		DynamicObject billParameter = ParameterReader.getBillParameter("pdm_bom_eco");
		return billParameter.getBoolean("submitandaudit");
	}

	// 操作成功后按最新数据刷新对应行的状态字段
	private void afterOpRefreshBill(List<Object> successIds, int[] selectRows) {
		if (successIds != null && !successIds.isEmpty()) {
			Map<Long, Map<String, Object>> dataMap = PlatFormQueryDataHelper.getEcoBillEntryNewData(successIds);
			int rowCount = this.getModel().getEntryRowCount("entryentitys");
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// The flag stays "true" while these rows are written by code and is set back to
			// "false" at the end.
			this.getPageCache().put("isIgnoreChangeListener", "true");
			// Values are set between beginInit and endInit, and the changed cells are pushed to
			// the view afterwards through refreshFiledValue.
			model.beginInit();
			Set<Integer> updateRowSet = new HashSet<>(16);
			// 行数较多且多选时只处理选中行
			if (rowCount > 100 && selectRows.length >= 2) {
				rowCount = selectRows.length;
				for (int i = 0; i < rowCount; i++) {
					int rowIndex = selectRows[i];
					this.updateRowDataById(rowIndex, dataMap, updateRowSet);
				}
			} else {
				for (int i = 0; i < rowCount; i++) {
					this.updateRowDataById(i, dataMap, updateRowSet);
				}
			}
			model.endInit();
			if (!updateRowSet.isEmpty()) {
				this.refreshFiledValue(updateRowSet, fieldArray);
			}
			this.getPageCache().put("isIgnoreChangeListener", "false");
		}
	}

	private void updateRowDataById(int rowIndex, Map<Long, Map<String, Object>> dataMap, Set<Integer> updateRowSet) {
		Long id = this.getLongValue("ecopentryid", rowIndex);
		// A row whose id is absent from dataMap is left unchanged and not refreshed.
		Map<String, Object> newMap = dataMap.get(id);
		if (newMap != null) {
			this.setValue("billstatus", newMap.get("billstatus"), rowIndex);
			this.setValue("auditdate", newMap.get("auditdate"), rowIndex);
			this.setValue("ecotype", newMap.get("ecotype"), rowIndex);
			updateRowSet.add(rowIndex);
		}
	}

	/**
	 * Writes valueArray into fieldArray on every row with the same ecopentryid. Both arrays are
	 * read by the same index, so they must be the same length.
	 */
	private void updateSameRowDataByPentry(int[] selectRows, Long pentryId, String[] fieldArray, Object[] valueArray) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		int rowCount = this.getModel().getEntryRowCount("entryentitys");
		this.getPageCache().put("isIgnoreChangeListener", "true");
		Set<Integer> updateRowSet = new HashSet<>(16);
		if (rowCount > 100 && selectRows.length >= 2) {
			rowCount = selectRows.length;
			for (int i = 0; i < rowCount; i++) {
				int rowIndex = selectRows[i];
				this.updateRowDataByPentryId(rowIndex, fieldArray, valueArray, pentryId, updateRowSet);
			}
		} else {
			for (int i = 0; i < rowCount; i++) {
				this.updateRowDataByPentryId(i, fieldArray, valueArray, pentryId, updateRowSet);
			}
		}
		this.refreshFiledValue(updateRowSet, fieldArray);
		this.getPageCache().put("isIgnoreChangeListener", "false");
	}

	private void updateSameRowDataBySelect(int[] selectRows, String[] fieldArray, Object[] valueArray, int exceptionRow) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		int rowCount = this.getModel().getEntryRowCount("entryentitys");
		this.getPageCache().put("isIgnoreChangeListener", "true");
		Set<Integer> updateRowSet = new HashSet<>(16);
		rowCount = selectRows.length;
		for (int i = 0; i < rowCount; i++) {
			int rowIndex = selectRows[i];
			// exceptionRow 为负数时不排除任何行
			if (exceptionRow < 0 || exceptionRow != rowIndex) {
				for (int j = 0; j < fieldArray.length; j++) {
					this.setValue(fieldArray[j], valueArray[j], rowIndex);
					// Writing acttime also updates the fields that depend on it for that row.
					if ("acttime".equalsIgnoreCase(fieldArray[j])) {
						this.updateOtherByActtime(valueArray[j], rowIndex);
					}
					updateRowSet.add(rowIndex);
				}
			}
		}
		this.refreshFiledValue(updateRowSet, fieldArray);
		this.getPageCache().put("isIgnoreChangeListener", "false");
	}

	private void updateSameRowDataByGroupNo(String groupNo, Long pentryId, String[] fieldArray, Object[] valueArray, int exceptionRow) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		int rowCount = this.getModel().getEntryRowCount("entryentitys");
		this.getPageCache().put("isIgnoreChangeListener", "true");
		Set<Integer> updateRowSet = new HashSet<>(16);
		model.beginInit();
		for (int i = 0; i < rowCount; i++) {
			// Row indexes are never negative, so a negative exceptionRow excludes no row.
			if (exceptionRow != i) {
				this.updateRowDataByGroupNo(i, fieldArray, valueArray, pentryId, groupNo, updateRowSet);
			}
		}
		model.endInit();
		this.refreshFiledValue(updateRowSet, fieldArray);
		this.getPageCache().put("isIgnoreChangeListener", "false");
	}

	private void refreshFiledValue(Set<Integer> updateRowSet, String[] fieldArray) {
		for (Integer integer : updateRowSet) {
			int i = integer;
			for (String field : fieldArray) {
				this.getView().updateView(field, i, 0);
			}
		}
	}

	private void updateRowDataByPentryId(int rowIndex, String[] fieldArray, Object[] valueArray, Long pentryId, Set<Integer> updateRowSet) {
		Long currentPentryId = this.getLongValue("ecopentryid", rowIndex);
		if (currentPentryId.equals(pentryId)) {
			for (int i = 0; i < fieldArray.length; i++) {
				this.setValue(fieldArray[i], valueArray[i], rowIndex);
				if ("acttime".equalsIgnoreCase(fieldArray[i])) {
					this.updateOtherByActtime(valueArray[i], rowIndex);
				}
				updateRowSet.add(rowIndex);
			}
		}
	}

	private void updateRowDataByGroupNo(int rowIndex, String[] fieldArray, Object[] valueArray, Long pentryId, String groupNo, Set<Integer> updateRowSet) {
		// When group numbers are disabled, no row is changed.
		if (this.isDisableGroupNo()) {
			return;
		}
		Long currentPentryId = this.getLongValue("ecopentryid", rowIndex);
		String currentGroupNo = this.getStringValue("entrygroupno", rowIndex);
		this.getStringValue("entrymode", rowIndex);
		// Only rows in the same pentry and group number that are still unestimated are changed.
		if (currentPentryId.equals(pentryId) && currentGroupNo.equals(groupNo) && this.isUnEstimateStatus(rowIndex)) {
			for (int i = 0; i < fieldArray.length; i++) {
				this.setValue(fieldArray[i], valueArray[i], rowIndex);
				updateRowSet.add(rowIndex);
			}
		}
	}

	private void updateRowDataByRefNo(int rowIndex, String[] fieldArray, Object[] valueArray, String refNo, Set<Integer> updateRowSet) {
		String currentRefNo = this.getStringValue("entryrefno", rowIndex);
		String entrymode = this.getStringValue("entrymode", rowIndex);
		// Only unestimated rows with entrymode A or E that share the reference number are changed.
		if (currentRefNo.equals(refNo) && this.isUnEstimateStatus(rowIndex) && ("A".equals(entrymode) || "E".equals(entrymode))) {
			for (int i = 0; i < fieldArray.length; i++) {
				this.setValue(fieldArray[i], valueArray[i], rowIndex);
				updateRowSet.add(rowIndex);
			}
		}
	}

	private Object getValue(String filed, int rowIndex) {
		return this.getModel().getValue(filed, rowIndex);
	}

	private String getStringValue(String filed, int rowIndex) {
		Object obj = this.getValue(filed, rowIndex);
		// Null becomes "", so callers can call equals on the result directly.
		return obj == null ? "" : obj instanceof String ? (String) obj : obj.toString();
	}

	private Long getLongValue(String filed, int rowIndex) {
		Object obj = this.getValue(filed, rowIndex);
		// Null becomes 0L. Any other non-Long value is parsed from its text and throws
		// NumberFormatException if that text is not a number.
		return obj == null ? 0L : obj instanceof Long ? ((Long) obj).longValue() : Long.parseLong(obj.toString());
	}

	private BigDecimal getBigDecimalValue(String filed, int rowIndex) {
		Object obj = this.getValue(filed, rowIndex);
		return obj == null ? BigDecimal.ZERO : (BigDecimal) obj;
	}

	private DynamicObject getDynamicObjectValue(String filed, int rowIndex) {
		Object obj = this.getValue(filed, rowIndex);
		return obj == null ? null : (DynamicObject) obj;
	}

	private Date getDateValue(String filed, int rowIndex) {
		Object obj = this.getValue(filed, rowIndex);
		return obj == null ? null : (Date) obj;
	}

	private boolean getBooleanValue(String filed, int rowIndex) {
		Object obj = this.getValue(filed, rowIndex);
		// Null is read as false.
		return obj == null ? Boolean.FALSE : (Boolean) obj;
	}

	private void setValue(String filed, Object value, int rowIndex) {
		this.getModel().setValue(filed, value, rowIndex);
	}

}

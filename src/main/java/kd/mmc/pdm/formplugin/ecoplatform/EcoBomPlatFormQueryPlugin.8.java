package kd.mmc.pdm.formplugin.ecoplatform;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

public class EcoBomPlatFormQueryPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener
{

	private static final Log	log				= LogFactory.getLog(EcoBomPlatFormQueryPlugin.class);

	private static final String		fieldArray[]	=
	{ "billstatus", "auditdate", "ecotype" };
	
    /**
     * 检查手工评估完成状态
     *
     * @param idSet
     * @param selectRows
     * @return 可更新记录数
     */
    private int verifyHandEstimateEnd(Set<Long> idSet, int[] selectRows) {
        StringBuilder message = new StringBuilder();
        Map<String, String> groupNoRefMap = new HashMap<>(16);
        Set<Long> ecoBomEntryIdSet = new HashSet<>(16);

        String chkChangeMsg = checkDataChange(selectRows);
        if (!StringUtils.isEmpty(chkChangeMsg)) {
            this.getView().showTipNotification(chkChangeMsg);;
            return 0;
        }

        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            String ecnBillNo = getStringValue("billno", rowIndex);
            //只有数据是审核状态，才允许修改
            if (!isAuditStatus(null, rowIndex)) {
                message.append(String.format(
                        ResManager.loadKDString("第[%1$s]行单据[%2$s]不是审核状态，不允许进行手工评估完成操作.", "EcoBomPlatFormQueryPlugin_57", "mmc-pdm-formplugin", new Object[0]),
                        realSeq, ecnBillNo
                ));
            } else if (isEstimateStatusC(rowIndex)) {
                message.append(String.format(
                        ResManager.loadKDString("第[%1$s]行单据[%2$s]已是评估完成状态，不允许进行手工评估完成操作.", "EcoBomPlatFormQueryPlugin_58", "mmc-pdm-formplugin", new Object[0]),
                        realSeq, ecnBillNo
                ));
            } else {
                //是否存在相同的变更bom,关联实施号匹配不正确
                Long ecoBomId = getLongValue("ecobomid", rowIndex);
                String groupNo = getStringValue("entrygroupno", rowIndex);
                String refNo = getStringValue("entryrefno", rowIndex);

                //直接收集下当前分录主键id
                ecoBomEntryIdSet.add(getLongValue("ecoentryid", rowIndex));

                if(PlatformUtils.isNullString(groupNo) || PlatformUtils.isNullString(refNo)) {
                    continue;
                }

                String groupKeyString = PlatformUtils.getUnionString(ecoBomId, groupNo);
                if (groupNoRefMap.containsKey(groupKeyString)) {
                    String oldRefNo = groupNoRefMap.get(groupKeyString);
                    if (!oldRefNo.equals(refNo)) {
                        message.append(String.format(
                                ResManager.loadKDString("第[%1$s]行的成组号[%2$s]对应的关联实施号不一致，不允许进行手工评估完成操作.", "EcoBomPlatFormQueryPlugin_60", "mmc-pdm-formplugin", new Object[0]),
                                realSeq, groupNo
                        ));
                        continue;
                    }
                }
                groupNoRefMap.put(groupKeyString, refNo);
            }
        }

        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());;
            return 0;
        }

        int updateSize = 0;

        //需要收集BOM变更id
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        //相同主表id的评估信息进行归类
        if (!ecoBomEntryIdSet.isEmpty()) {
            Set<Long> allEcoBomEntryIdSet = EcoUtils.getAllEcoBomEntryIdSet(ecoBomEntryIdSet);
            DynamicObject[] dycoll = EcoUtils.getAllEcoBomEntryDynamicObject(allEcoBomEntryIdSet);

            if (dycoll != null && dycoll.length > 0) {
                int allSize = dycoll.length;
                for (int i = 0; i < allSize; i++) {
                    DynamicObject dy = dycoll[i];

                    //跳过评估完成的数据
                    if ("C".equals(dy.getString("estimatestatus"))) {
                        continue;
                    }

                    Long ecoBomId = dy.getLong("ecobomid");
                    ecoBomIdSet.add(ecoBomId);

                    String groupNo = dy.getString("entrygroupno");
                    String refNo = dy.getString("entryrefno");

                    if(!PlatformUtils.isNullString(groupNo) && !PlatformUtils.isNullString(refNo)) {
                        String groupKeyString = PlatformUtils.getUnionString(ecoBomId, groupNo);
                        if (groupNoRefMap.containsKey(groupKeyString)) {
                            String oldRefNo = groupNoRefMap.get(groupKeyString);
                            if (!oldRefNo.equals(refNo)) {
                                message.append(String.format(
                                        ResManager.loadKDString("成组号[%1$s]对应的关联实施号[%2$s]不一致，不允许进行手工评估完成操作.", "EcoBomPlatFormQueryPlugin_64", "mmc-pdm-formplugin", new Object[0]),
                                        groupNo, oldRefNo + " " + refNo
                                ));
                                continue;
                            }
                        }
                        groupNoRefMap.put(groupKeyString, refNo);
                    }
                    updateSize++;
                }
            }
        }

        //BOM变更单，必须是审核状态才允许进行修改
        if (!ecoBomIdSet.isEmpty()) {
            DynamicObject[] ecoBill = EcoUtils.getEcoChangeBillData(ecoBomIdSet);
            if (ecoBill != null && ecoBill.length > 0) {
                int allSize = ecoBill.length;
                Set<Long> repeatIdSet = new HashSet<>(16);
                for (int i = 0; i < allSize; i++) {
                    DynamicObject dy = ecoBill[i];
                    if (!"C".equals(dy.getString("billstatus"))) {
                        if (repeatIdSet.add(dy.getLong("id"))) {
                            message.append(String.format(
                                    ResManager.loadKDString("工程变更单[%1$s]单据状态不为审核，不允许进行手工评估完成操作.", "EcoBomPlatFormQueryPlugin_65", "mmc-pdm-formplugin", new Object[0])
                                    , dy.getString("billno")
                            ));
                        }
                    }
                }
            }
        }

        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());;
            return 0;
        }
        return updateSize;
    }

	/**
	 * 生效顺序更新之前的校验
	 * 
	 * @param e
	 */
	private void doBeforeUpdateOrderData(
			BeforeDoOperationEventArgs e)
	{

		// 获取单据id
		Set<Long> pdmBomEcoIds = getSelectBillIdSet();

		if (pdmBomEcoIds == null || pdmBomEcoIds.isEmpty())
		{
			e.setCancel(true);
			return;
		}

		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
		int selectRows[] = entryGrid.getSelectRows();

		if (!verifyUpdateOrderData(pdmBomEcoIds, selectRows))
		{
			e.setCancel(true);
			return;
		}

	}

	private void doAfterUpdateOrderData(String operateKey)
	{
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
		// 选择的数据行索引
		int selectRows[] = entryGrid.getSelectRows();

		// 工程变更弹出表头分录主键
		Set<Long> entrys = new HashSet<Long>(selectRows.length);
		// 异动分录主键
		Set<Long> entrys1 = getIdSet(selectRows, "ecoentryid");
		// 异动后分录主键
		Set<Long> entrys2 = getIdSet(selectRows, "ecoentryafterid");
		entrys.addAll(entrys1);
		entrys.addAll(entrys2);

		if (entrys.isEmpty())
		{
			// 没有分录主键时不弹出
			return;
		}

		// 达到该行数时使用进度界面
		int taskNum = PdmParamSetHelper.getIntParamValue("ecoPlatFormEffectOrder_taskNum");
		// 清空缓存数据
		setCacheGridList(null);
		if (selectRows.length >= taskNum)
		{
			// 缓存需要返回的id
			setCacheEntrys(entrys.toString());
			Map<String, Object> para = new HashMap<String, Object>();
			para.put("formId", "pdm_effectorderprogress");
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);

			CloseCallBack closeCallBack = new CloseCallBack(this, "pdm_effectorderprogress");
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);

			// 一，存储流程结束后需要返回的id
			showParameter.setCustomParam("entrys", entrys);
			// 二，选择行数，用于进度条展示
			showParameter.setCustomParam("rowSize", selectRows.length);
			showParameter.setCustomParam("operateKey", operateKey);

			getView().showForm(showParameter);
		} else
		{
			Map<String, Object> map = new HashMap<String, Object>(16);
			map.put("entrys", entrys);
			showEffectOrderFrom(map);
		}

	}

	private void showEffectOrderFrom(Map<String, Object> map)
	{
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParams(map);
		showParameter.setFormId("pdm_ecoplatform_order");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		getView().showForm(showParameter);
	}

	/**
	 * 获取相同的变更单获取对应的单据编号数据
	 * 
	 * @param selectRows
	 * @return
	 */
	private Map<Long, String> getSelectDataMap(int selectRows[])
	{
		Map<Long, String> dataMap = new HashMap<Long, String>(selectRows.length);

		for (int i = 0; i < selectRows.length; i++)
		{
			int rowIndex = selectRows[i];
			Long billId = getLongValue("ecoid", rowIndex);
			if (!dataMap.containsKey(billId))
			{
				dataMap.put(billId, getStringValue("billno", rowIndex));
			}
		}

		return dataMap;
	}

	/**
	 * 批量申请锁
	 * 
	 * @param map
	 * @param successIds
	 * @return
	 */
	private String batchRequire(Map<Long, String> map, Set<Long> successIds)
	{
		StringBuilder lockMsg = new StringBuilder();

		for (Map.Entry<Long, String> entry : map.entrySet())
		{
			Long key = entry.getKey();
			String value = entry.getValue();
			
			//全部成功，或者提示哪一行单据锁不住
			boolean mutex = MutexHelper.require("pdm_bom_eco", key, "modify", true, lockMsg);
			if (mutex)
			{
				successIds.add(key);
			} else
			{
				// 释放已锁的id
				for (Long successId : successIds)
				{
					MutexHelper.release("pdm_bom_eco", "modify", String.valueOf(successId));
				}
				successIds.clear();

				return String.join("：", value, lockMsg.toString());
			}
		}
		return lockMsg.toString();
	}

	/**
	 * 释放已锁定的id
	 * @param ids
	 */
	private void releaseLock(Set<Long> ids)
	{
		if (ids.isEmpty())
		{
			return;
		}

		// 释放已锁的id
		for (Long id : ids)
		{
			MutexHelper.release("pdm_bom_eco", "modify", String.valueOf(id));
		}
	}

	/**
	 * 生成扩展表更新sql语句
	 * 
	 * @param jsonObject
	 * @param pkFieldNumber
	 * @param pkValue
	 * @return
	 */
	private String genUpdateExtDbSql(JSONObject jsonObject, String pkFieldNumber, Long pkValue, String tableName)
	{

		if (jsonObject == null)
		{
			return null;
		}

		Set<String> extFieldSet = jsonObject.keySet();

		if (PlatformUtils.isNullSet(extFieldSet))
		{
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(" update ").append(tableName).append(" set ");
		int isize = 0;
		for (String field : extFieldSet)
		{
			if (StringUtils.isEmpty(field))
			{
				continue;
			}

			Object value = jsonObject.get(field);

			isize++;
			if (isize > 1)
			{
				sb.append(", ");
			}

			sb.append(field).append(" = ").append(value);
		}

		sb.append(" where ").append(pkFieldNumber).append(" = ").append(pkValue);

		String sql = sb.toString();
		log.info("---genUpdateExtDbSql---" + sql);

		return sql;
	}

	/**
	 * 解析json字符串
	 * 
	 * @param extchangejson
	 * @return
	 */
	private JSONObject parseExtJson(String extchangejson)
	{
		if (!StringUtils.isEmpty(extchangejson))
		{
			try
			{
				JSONObject extChangeJsonObject = JSONObject.parseObject(extchangejson);
				return extChangeJsonObject;
			} catch (Exception e)
			{
				log.error(e);
				log.info(extchangejson);

				String errorMessage = String.format(ResManager.loadKDString("对二开修改数据进行JsonObject解析时发生错误:%1$s", "EcoBomPlatFormQueryPlugin_39", "mmc-pdm-formplugin", new Object[0]), e.getMessage());
				this.getView().showMessage(ResManager.loadKDString("操作发生错误", "EcoBomPlatFormQueryPlugin_21", "mmc-pdm-formplugin", new Object[0]), errorMessage, MessageTypes.Default);
				return null;
			}
		}
		return null;
	}

	/**
	 * 获取扩展json对象
	 * 
	 * @param extChangeJsonObject
	 * @param entryName
	 * @return
	 */
	private JSONObject getExtEntryJsonObject(JSONObject extChangeJsonObject, String entryName)
	{
		if (PlatformUtils.isNullJsonObject(extChangeJsonObject))
		{
			return null;
		}

		if (extChangeJsonObject.containsKey(entryName))
		{
			return extChangeJsonObject.getJSONObject(entryName);
		}
		return null;
	}

	/**
	 * 生成扩展sql
	 * 
	 * @param extchangejson
	 * @param pentryPkField bom子件表行Id字段名
	 * @param ecoBomEntryPkField 评估分录表主键字段名
	 * @param pentryPk bom子件表行
	 * @param ecoBomEntryPk 评估分录表主键字段名
	 * @param updateExtDBList
	 */
	private void genExtUpdateSql(String extchangejson, String pentryPkField, String ecoBomEntryPkField, Long pentryPk,
			Long ecoBomEntryPk, List<String> updateExtDBList)
	{

		if (StringUtils.isEmpty(extchangejson))
		{
			return;
		}

		// 解析扩展字符串
		JSONObject extChangeJsonObject = parseExtJson(extchangejson);
		if (extChangeJsonObject == null)
		{
			return;
		}

		JSONObject extPentryJsonObject = getExtEntryJsonObject(extChangeJsonObject, "t_pdm_bomecopentry");
		JSONObject extEcoBomentryJsonObject = getExtEntryJsonObject(extChangeJsonObject, "t_fmm_ecobomentry");

		if (!PlatformUtils.isNullJsonObject(extPentryJsonObject))
		{
			String execSql = genUpdateExtDbSql(extPentryJsonObject, pentryPkField, pentryPk, "t_pdm_bomecopentry");
			if (!StringUtils.isEmpty(execSql))
			{
				updateExtDBList.add(execSql);
			}
		}

		if (!PlatformUtils.isNullJsonObject(extEcoBomentryJsonObject))
		{
			String execSql = genUpdateExtDbSql(extEcoBomentryJsonObject, ecoBomEntryPkField, ecoBomEntryPk,
					"t_fmm_ecobomentry");
			if (!StringUtils.isEmpty(execSql))
			{
				updateExtDBList.add(execSql);
			}
		}
	}

	/**
	 * 是否未评估完成
	 * 
	 * @param rowIndex
	 */
	private boolean isUnEstimateStatus(int rowIndex)
	{
		String estimateStatus = getStringValue("estimatestatus", rowIndex);
		return !"C".equals(estimateStatus)
			;
	}

	private boolean isEstimateStatusB(int rowIndex)
	{
		String estimateStatus = getStringValue("estimatestatus", rowIndex);
		return "B".equals(estimateStatus)
			;
	}

	private boolean isEstimateStatusA(int rowIndex)
	{
		String estimateStatus = getStringValue("estimatestatus", rowIndex);
		return "A".equals(estimateStatus)
			;
	}

	private boolean isEstimateStatusC(int rowIndex)
	{
		String estimateStatus = getStringValue("estimatestatus", rowIndex);
		return "C".equals(estimateStatus);
	}

	/**
	 * 更新关联实施号相同除了异常单之外的其他行
	 * @param selectRows
	 * @param refNo
	 * @param fieldArray
	 * @param valueArray
	 * @param exceptionRow
	 */
	private void updateKeyUnSelectByRefNo(int selectRows[], String refNo, String fieldArray[], Object valueArray[],
			int exceptionRow)
	{
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		int rowCount = this.getModel().getEntryRowCount("entryentitys");
		getPageCache().put("isIgnoreChangeListener", "true");
		
		Set<Integer> updateRowSet = new HashSet<>(16);
		
		model.beginInit();
		if (rowCount > 100 && selectRows.length >= 2)
		{
			// 行数较多时只处理选中行
			rowCount = selectRows.length;
			for (int i = 0; i < rowCount; i++)
			{
				int rowIndex = (int) selectRows[i];

				if (exceptionRow != rowIndex)
				{
					updateRowDataByRefNo(rowIndex, fieldArray, valueArray, refNo, updateRowSet);
				}
			}
		} else
		{
			for (int i = 0; i < rowCount; i++)
			{
				if (exceptionRow != i)
				{
					updateRowDataByRefNo(i, fieldArray, valueArray, refNo, updateRowSet);
				}
			}
		}
		model.endInit();

		refreshFiledValue(updateRowSet, fieldArray);
		getPageCache().put("isIgnoreChangeListener", "false");
	}
}

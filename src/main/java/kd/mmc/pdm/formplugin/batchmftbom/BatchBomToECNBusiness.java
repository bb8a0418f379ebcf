/*
 * Turns one batch BOM edit request into engineering change records. doEcnmodify first checks that
 * the user may create pdm_bom_eco records and loads the selected pdm_mftbom records. It then drops
 * BOMs that fail the type or material checks and, by change-type code, builds one pdm_ecobom per
 * remaining BOM from the user's change rows. Each ECO BOM is registered in proBomMap, and
 * createEcoHeadInfo later turns every registered entry into one product row of a single
 * pdm_bom_eco header, so the header must be built after the ECO BOMs. Per-BOM error texts gather
 * in failedMap and feed both the pdm_batchmftbomlog rows and the errorMsg buffer. The header is
 * saved first, then the ECO BOMs and the log in one transaction; any error rolls that back,
 * deletes the header and throws.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 批量修改BOM转化工程变更类（多BOM多ECN）
 */
public class BatchBomToECNBusiness {
	/**
	 * The single shared instance handed out by getInstance; the two maps below belong to it, so
	 * every caller works on the same maps.
	 */
	private static BatchBomToECNBusiness batchBomToECNBusiness;
	/**
	 * Keyed by the generated id of each new ECO BOM, valued by the source BOM. createEcoBom fills
	 * it, and createProductInfo reads it to add one product row per entry, so its size becomes the
	 * count doEcnmodify returns. It is cleared at the start of each doEcnmodify.
	 */
	private Map<Long, DynamicObject> proBomMap = new HashMap<Long, DynamicObject>(100);// <ECO BOM id,bom>
	/**
	 * BOM id to accumulated error text. Validators add to it, often joining texts with a newline.
	 * A BOM with an entry here gets changestatus "B" in the log and its text appended to the
	 * caller's errorMsg.
	 */
	private Map<Long, String> failedMap = new HashMap<Long, String>(100);// 记录处理失败的BOM及错误信息
	/**
	 * Formats the effective date inside error messages; doEcnmodify parses effectiveDate with the
	 * same pattern.
	 */
	SimpleDateFormat formatData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private BatchBomToECNBusiness() {
	}

	/**
	 * Returns the shared instance, creating it on the first call; later calls get the same object
	 * and therefore the same proBomMap and failedMap.
	 */
	public static BatchBomToECNBusiness getInstance() {
		if (batchBomToECNBusiness == null) {
			batchBomToECNBusiness = new BatchBomToECNBusiness();
		}
		return batchBomToECNBusiness;
	}

	/**
	 * 根据原来ID与新组件信息、工程变更类型（增删改替换）的不同，生成不同的工程变更单数据包（包含工程变更单、BOM变动记录）
	 * 
	 * @param dm
	 * @param bomIds         原来的BOM ID组合
	 * @param changeEntrys   新组件信息对象
	 * @param param          资料载入设置界面传递过来的参数
	 * @param errorMsg	  panel上显示的错误信息，用于返回给前端格式面板
	 * @return 工程变更单产品分录的数量
	 */
	public synchronized int doEcnmodify(IDataModel dm,Long[] bomIds, DynamicObjectCollection changeEntrys, Map<String, Object> param,StringBuffer errorMsg) {
		// The permission check comes before any loading, so a user without the new right on
		// pdm_bom_eco gets an exception and nothing is read or saved.
		if(!hasNewECNPermission()) {
			throw new KDBizException(ResManager.loadKDString("变更失败：当前用户没有\"工程变更单的\"的新增权限。", "BatchBomToECNBusiness_07", "mmc-pdm-business", new Object[] {}));
		}
		// 清理上次数据。防止可能存在的数据干扰
		proBomMap.clear();
		// Both maps are instance state shared across calls; without clearing them, product rows
		// and failure texts from an earlier request would leak into this one.
		failedMap.clear();
		// With null ids or null change rows the method saves nothing and returns 0.
		if (bomIds != null && changeEntrys != null) {
			// 根据BOM IDS，查出对应的BOM 对象，map key就是bom id.
			Map<Object, DynamicObject> bomMap = BusinessDataServiceHelper.loadFromCache(bomIds,
					"pdm_mftbom");
			// A null map means nothing could be loaded for the given ids, which is treated as a
			// hard failure rather than an empty selection.
			if (bomMap == null) {
				throw new KDBizException(
						ResManager.loadKDString("未查到BOM信息。", "BatchBomToECNBusiness_01", "mmc-pdm-business", new Object[] {}));
			}
			// 过滤不能生成工程变更单的BOM
			int success = filterBomType(bomMap,changeEntrys,param,errorMsg);
			// If nothing survives filtering, no header, ECO BOM or second log record is created.
			if(bomMap.isEmpty()) {
				return success;
			}
			// 可以修改的BOM列表
			Set<Entry<Object, DynamicObject>> bomSet = bomMap.entrySet();
			List<DynamicObject> retEcoBom = new ArrayList<DynamicObject>(100);// 生成的工程变更分录
			// The type code picks the builder below. For E and G no case builds anything, so
			// retEcoBom stays empty and only the log is saved.
			String changeType = String.valueOf(param.get("changetype"));
			// 生效日期
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date validateDate = null;
			try {
				// effectiveDate must match yyyy-MM-dd HH:mm:ss; a ParseException is wrapped into a
				// KDBizException so the caller sees one exception type.
				validateDate = format.parse(param.get("effectiveDate").toString());
			} catch (ParseException e) {
				throw new KDBizException(e, new ErrorCode("", e.getMessage()));
			}
			// modifyFileds arrives as a JSON array string of field keys, for example two keys in
			// the array give a list of two names; createAfterEcoBomEntry copies only these fields
			// and createLogInfo records them.
			List<String> modifyFiledList = JSONArray.parseArray(param.get("modifyFileds").toString(), String.class);
			switch (changeType) {
			case "A":// 新增组件.新增的组件不检查是否存在。
				// Adding does not check that the component already exists; rows are only dropped
				// when they clash with the BOM's product or co-products. An empty result is
				// allowed here, unlike cases B, D, F and H.
				retEcoBom = addNewEntry(bomSet,  changeEntrys, modifyFiledList);// ECO单中生成新的数据
				break;
			case "B":// 修改组件
				// modifyEntry skips a whole BOM when any change row is missing from it at the
				// effective date, so an empty list means no BOM qualified.
				retEcoBom = modifyEntry(bomSet, changeEntrys, modifyFiledList, validateDate);
				if (retEcoBom.isEmpty()) {// 一个有数据的都没有，则异常。
					throw new KDBizException(ResManager.loadKDString("修改失败：选择的BOM中，组件不存在或已失效。",
							"BatchBomToECNBusiness_02", "mmc-pdm-business", new Object[] {}));
				}
				break;
			case "C":// 替换组件
				// Replacing also allows an empty result without throwing; in that case nothing is
				// saved beyond the log, and the reasons reach the caller only through errorMsg.
				retEcoBom = replaceEntry(bomSet, changeEntrys, modifyFiledList, validateDate);
				break;
			case "D":// 失效组件
				retEcoBom = invalidateMat(bomSet, changeEntrys, modifyFiledList, validateDate);// ECO单中生成新的数据
				if (retEcoBom.isEmpty()) {// 一个有数据的都没有，则异常。
					throw new KDBizException(ResManager.loadKDString("修改失败：选择的BOM中，组件不存在或已失效。",
							"BatchBomToECNBusiness_02", "mmc-pdm-business", new Object[] {}));
				}
				break;
			case "E":// 删除组件
				break;
			case "F":// 新增选项类
				// Adding option classes builds rows for every BOM that passed filtering;
				// filterBomType has already removed BOMs whose type may not carry option classes.
				retEcoBom=addFeatureEntry( bomSet,changeEntrys, modifyFiledList,validateDate,changeType);
				if(retEcoBom.isEmpty()) {
					throw new KDBizException(ResManager.loadKDString("新增失败：选择的BOM中，组件不存在。",
							"BatchBomToECNBusiness_02", "mmc-pdm-business", new Object[] {}));
				}
				break;
			case "G":// 删除选项类
				break;
			case "H":// 修改选项类
				 // Modifying option classes goes through deleteEntry, which matches BOM rows by
				 // featuretype rather than by material.
				 retEcoBom=deleteEntry( bomSet,changeEntrys, modifyFiledList,validateDate,changeType);// ECO单中生成新的数据
				 if(retEcoBom.isEmpty()) {
						throw new KDBizException(ResManager.loadKDString("修改选项类失败：选择的BOM中，组件不存在。",
								"BatchBomToECNBusiness_02", "mmc-pdm-business", new Object[] {}));
				 }
				break;
			default:
				break;
			}
			// 创建表头
			DynamicObject retEcoObj = createEcoHeadInfo(param, validateDate);
			DynamicObjectCollection pentry = retEcoObj.getDynamicObjectCollection("pentry");
			// The returned count equals the number of ECO BOMs registered in proBomMap, one
			// product row each.
			int pEntrySize = pentry.size();
			// 创建日志信息，并写入内容
			DynamicObject logObj = createLogInfo(changeEntrys, param,bomSet);

			List<IOperateInfo> ecoErrorInfo = new ArrayList<IOperateInfo>(100);
			// The header is saved outside the transaction below, so a rollback there does not undo
			// it; that is why it is deleted explicitly after a failed save.
			if (!retEcoBom.isEmpty()) {
				OperationResult ecoSaveRet = OperationServiceHelper.executeOperate("save",
						"pdm_bom_eco", new DynamicObject[] { retEcoObj },
						OperateOption.create());
				ecoErrorInfo = ecoSaveRet.getAllErrorOrValidateInfo();
			}
			// 保存ECO BOM和BOM修改记录
			try(TXHandle h = TX.required()) {
				if (!retEcoBom.isEmpty()) {
					for (DynamicObject ecoBom : retEcoBom) {
						DynamicObjectCollection coll = ecoBom.getDynamicObjectCollection("entry");
						if (coll == null || coll.isEmpty()) {
							continue;
						}
						// Every ECO BOM row gets the same defaults. acttime and transtartdate are
						// overwritten here with the request's effective date, replacing the
						// per-row entryvaliddate set when the row was built, and tranqty starts at
						// zero.
						for (int i = 0; i < coll.size(); i++) {
							DynamicObject ecoBomEntry = coll.get(i);
							ecoBomEntry.set("estimatestatus", "A");
							ecoBomEntry.set("continuouspoint", "A");
							ecoBomEntry.set("iscanestimate", true);
							ecoBomEntry.set("groupkey", false);// 值组分录默认分组
							ecoBomEntry.set("refkey", false);// 一致性分组索引
							ecoBomEntry.set("acttime", validateDate);
							ecoBomEntry.set("transtartdate", validateDate);
							ecoBomEntry.set("tranqty", BigDecimal.ZERO);
						}
					}
					// All ECO BOMs go through a single save call; its errors are added to those of
					// the header save so one check below covers both.
					OperationResult ecoBomSaveRet = OperationServiceHelper.executeOperate("save",
							"pdm_ecobom", retEcoBom.toArray(new DynamicObject[retEcoBom.size()]),
							OperateOption.create());
					List<IOperateInfo> ecoBomErrorInfo = ecoBomSaveRet.getAllErrorOrValidateInfo();
					ecoErrorInfo.addAll(ecoBomErrorInfo);
				}
				OperationResult logSaveRet = OperationServiceHelper.executeOperate("save",
						"pdm_batchmftbomlog", new DynamicObject[] { logObj },
						OperateOption.create());
				List<IOperateInfo> logErrorInfo = logSaveRet.getAllErrorOrValidateInfo();
				ecoErrorInfo.addAll(logErrorInfo);
				
				// 整体回滚
				if(!ecoErrorInfo.isEmpty()) {
					h.setRollback(true);
				}
			}
			if (!ecoErrorInfo.isEmpty()) {
				// 保存失败时删除已保存的工程变更单
				DeleteServiceHelper.delete(retEcoObj.getDataEntityType(), new Object[] { retEcoObj.getPkValue() });
				throw new KDBizException(String.format(ResManager.loadKDString("保存变更单失败:%s。",
						"BatchBomToECNBusiness_03", "mmc-pdm-business", new Object[] {}), ecoErrorInfo.toString()));
			}
			// bomSet is a live view of bomMap after filtering, so only surviving BOMs are reported
			// here; rejected BOMs were already appended by filterBomType, which avoids duplicate
			// lines.
			setMessageInfo(bomSet, errorMsg);
			return pEntrySize;
		}
		return 0;
	}
	/**
	 *  编辑错误信息。
	 * @param bomSet
	 * @param errorMsg
	 */
	private void setMessageInfo(Set<Entry<Object, DynamicObject>> bomSet,StringBuffer errorMsg) {
		// Appends one line per BOM that has a non-empty failedMap text, formatted as BOM number,
		// full-width colon, text. A null BOM value yields an empty number in front of the text.
		for (Entry<Object, DynamicObject> entry : bomSet) {
			long bomid = Long.parseLong(entry.getKey().toString());
			DynamicObject bomObj = entry.getValue();
			String bomNumber = (bomObj==null? "":bomObj.getString("number"));
			 if(failedMap.containsKey(bomid)) {
				 String msg = failedMap.get(bomid);
				 if(StringUtils.isNotEmpty(msg)) {
					 errorMsg.append(bomNumber).append("：").append(msg).append("\n");
				 }
			 }
		}
	}
	
	/**
	 * 过滤不能创建工程变更单的BOM，过滤掉的BOM从bomMap中移除并写入日志.
	 * @param bomMap
	 * @param changeEntrys
	 * @param param
	 * @param errorMsg
	 * @return 	始终为0
	 */
	private  int filterBomType(Map<Object,DynamicObject> bomMap,DynamicObjectCollection changeEntrys,Map<String,Object> param,StringBuffer errorMsg) {
		// Runs two checks on each loaded BOM: option-class changes need a BOM type with purpose
		// and configtype both "B", and purpose A or C BOMs need production info on every change
		// row. A BOM failing either check gets its messages in errorMsg and failedMap and is
		// removed from bomMap.
		String changeTypeParam = String.valueOf(param.get("changetype"));
		int sucess = 0;
		Iterator<Entry<Object, DynamicObject>> iterator = bomMap.entrySet().iterator();
		// Collects rejected entries for the log; as a set, a BOM that fails several checks is
		// logged once.
		Set<Entry<Object, DynamicObject>> bomSet = new HashSet<>(bomMap.size());
		DynamicObject bomType = null;
		while(iterator.hasNext()) {
			Entry<Object, DynamicObject> next = iterator.next();
			DynamicObject bomInfo = next.getValue();
			// Entries with a null BOM are neither checked nor removed, so they stay in bomMap.
			if(bomInfo == null) {
				continue;
			}
			Object bomPk = next.getKey();
			boolean isAddEntry = true ;  //默认可以创建工程变更单
			// A true result means the BOM is rejected for an option-class change.
			boolean isBomTypeEntryType = checkBomTypeEntryType(bomInfo, changeTypeParam);//非特征选配的配置BOM不允许维护选项类，添加到失败的列表中。
			bomType = bomInfo.getDynamicObject("type");
			if(isBomTypeEntryType) {// 不允许维护选项类。提示
				String sourceMsg = ResManager.loadKDString("非特征选配的配置BOM不允许维护选项类。", "BatchMFTBomRangeEditPlugin_65", "mmc-pdm-formplugin", new Object[]{});
				errorMsg.append(bomInfo.getString("number")).append("：").append(sourceMsg).append("\n");
				failedMap.put(Long.valueOf(bomPk.toString()), sourceMsg);
				bomSet.add(next);
				isAddEntry = false;
			}
			// Every change row is checked, so messages accumulate: two rows lacking production
			// info produce two messages for the same BOM.
			if(bomType != null && ("A".equals(bomType.getString("purpose")) ||"C".equals(bomType.getString("purpose")))) {// BOM用途为A或C时，检查组件的物料生产信息
				for (int i = 0; i < changeEntrys.size(); i++) {
					DynamicObject changeEntry = (DynamicObject)changeEntrys.get(i);
					StringBuilder logEntryErrorMsg = new StringBuilder();
					boolean isCheckMatMftInfo = checkBomMatMftInfo(bomType, changeEntry, changeTypeParam,logEntryErrorMsg);
					if(isCheckMatMftInfo) {
						String errorInfo = logEntryErrorMsg.toString();
						errorMsg.append(bomInfo.getString("number")).append("：").append(errorInfo).append("\n");
						String msgInfo = failedMap.get(Long.valueOf(bomPk.toString()));
						// Texts for the same BOM are concatenated here with no separator between
						// them.
						failedMap.put(Long.valueOf(bomPk.toString()), msgInfo == null ? errorInfo : msgInfo+errorInfo);
						bomSet.add(next);
						isAddEntry = false;
					} 
				}
			}
			if(!isAddEntry) {
				// Removing through the iterator keeps the loop valid and also shrinks the map the
				// caller keeps using.
				iterator.remove();
			}
		}
		
		// 过滤掉的BOM写入日志
		DynamicObject logObj = createLogInfo(changeEntrys, param,bomSet);
		OperationServiceHelper.executeOperate("save",
				"pdm_batchmftbomlog", new DynamicObject[] { logObj },
				OperateOption.create());
		
		return sucess;
	}
	
	/**
	 * @Description 检查组件的物料生产信息是否存在
	 * @param bomTypeDO
	 * @param changeEntry
	 * @param opKey
	 * @param logEntryErrorMsg
	 * @return 物料生产信息是否缺失
	 */
	public static boolean checkBomMatMftInfo(DynamicObject bomTypeDO,DynamicObject changeEntry,String opKey,StringBuilder logEntryErrorMsg) {
		// Reports true when the BOM type's purpose is A or C and the change row has no
		// entrymaterial. The message names the operation, the row's seq and the number of its
		// entrymaterialid; for opKey "B" and seq 3 it reads as a 修改组件 failure on row 3.
		boolean isCheckMatMftInfo = false;
		String purpose = MMCUtils.getDynamicObjectStringData(bomTypeDO, "purpose");
		DynamicObject entryMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterial");
		DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry,"entrymaterialid");
		if(("A".equals(purpose)||"C".equals(purpose)) && entryMaterialDO == null) {
			String materBumber = MMCUtils.getDynamicObjectStringData(materialDO, "number");
			int row = MMCUtils.getDynamicObjectIntegerData(changeEntry, "seq");
			isCheckMatMftInfo = true;
			logEntryErrorMsg.append(String.format(ResManager.loadKDString("%1$s失败，第%2$s行组件编码%3$s的物料生产信息不存在。","BatchMFTBomRangeEditPlugin_44", "mmc-pdm-formplugin", new Object[0]),getOpTypeMsg(opKey),row,materBumber));
		}
		return isCheckMatMftInfo;
	}
	
	/**
	 * @Description 非特征选配的配置BOM，不允许操作选项类
	 * @param bomDO
	 * @param changeTypeParam
	 * @return
	 */
	private boolean checkBomTypeEntryType(DynamicObject bomDO,String changeTypeParam) {
		// Returns true, meaning rejected, only for codes F, G and H when the BOM type's purpose or
		// configtype is not "B". For example purpose B with configtype A under code F is rejected,
		// while purpose B with configtype B passes. A null BOM returns false.
		boolean isSuccess = false;
		if(bomDO != null) {
			DynamicObject typeDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "type");
			String purpose = MMCUtils.getDynamicObjectStringData(typeDO, "purpose");
			String configType = MMCUtils.getDynamicObjectStringData(typeDO, "configtype");
			//非特征选配的配置BOM不允许操作选项类
			if((StringUtils.equals("F",changeTypeParam)||StringUtils.equals("G",changeTypeParam)||StringUtils.equals("H",changeTypeParam))) 
			{	if(!StringUtils.equals("B",purpose) || !StringUtils.equals("B",configType)) {
				isSuccess = true;
			} 
			}
		}
		return isSuccess;
	}
	
	/**
	 * Builds one ECO BOM per BOM carrying all change rows, without checking that the rows exist in
	 * the BOM; createEcoBomEntry treats code F as a plain add. With no change rows the list stays
	 * empty.
	 */
	private List<DynamicObject> addFeatureEntry(Set<Entry<Object, DynamicObject>> bomSet,
			DynamicObjectCollection changeEntrys, List<String> modifyFiledList,Date validateDate,String opKey){
		// 遍历所有BOM ID,为每个BOM生成增加选项类的数据
				List<DynamicObject> retBom = new ArrayList<DynamicObject>(100);
				for (Entry<Object, DynamicObject> entry : bomSet) {
					// 处理ECO对象
					DynamicObject bomObj = entry.getValue();
					if(!changeEntrys.isEmpty()) {
						DynamicObject retEcoBom = createEcoBom(bomObj, changeEntrys,opKey, modifyFiledList);
						retBom.add(retEcoBom);
					}
				}
			
		return  retBom;
	}
	/**
	 * 校验选中的BOM中的产成品用料是否和新增的组件重合.
	 * @param changeEntrys
	 * @param bomObj
	 * @param opKey
	 * @return
	 */
	private DynamicObjectCollection bomHeadFeatureValidate(DynamicObjectCollection changeEntrys, DynamicObject bomObj,String opKey) {
		// Keeps the change rows whose entrymaterial differs from the BOM's product material. A
		// clash overwrites any earlier failedMap text for the BOM with the clash message.
		DynamicObjectCollection existBomEntry = new DynamicObjectCollection();
		DynamicObject matInfo = bomObj.getDynamicObject("material");
		long matInfoId = (matInfo == null ? 0 : (long) matInfo.getPkValue());
		for (DynamicObject changEntry : changeEntrys) {
			// 判断物料是否重合
			DynamicObject changeEntryMat = changEntry.getDynamicObject("entrymaterial");
			long changeEntryMatId = (changeEntryMat == null ? 0 : (long) changeEntryMat.getPkValue());
			// When both materials are missing, both ids become 0 and the row counts as a clash.
			if (changeEntryMatId == matInfoId) {// BOM中的产成品不允许和新组件重合
				DynamicObject mat = bomObj.getDynamicObject("material");
				String materialNumber = "";
				DynamicObject material = null;
				if (mat != null) {
					material = mat.getDynamicObject("masterid");
				}
				if (material != null) {
					materialNumber = material.getString("number");
				}
				// 材料清单的产品编码不允许和新增组件相同。
				String msg = String.format(
						ResManager.loadKDString("组件编码/新组件编码[%1$s]，和BOM[%2$s]的产品编码重合，请修改。","BatchBomToECNBusiness_08", "mmc-pdm-business", new Object[] {}),
						materialNumber, bomObj.getString("number"));
				failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), msg);
				continue;
			}
			existBomEntry.add(changEntry);
		}
		return existBomEntry;
	}
	

	/**
	 * 按选项类匹配BOM中的分录并生成变更数据
	 * @param bomSet
	 * @param changeEntrys
	 * @param modifyFiledList
	 * @param validateDate
	 * @param opKey
	 * @return
	 */
	private List<DynamicObject> deleteEntry(Set<Entry<Object, DynamicObject>> bomSet,
			DynamicObjectCollection changeEntrys, List<String> modifyFiledList,Date validateDate,String opKey) {
		// 遍历所有BOM ID,如果指定时间无生效的组件信息，则提示
		List<DynamicObject> retBom = new ArrayList<DynamicObject>(100);
		// Serves the option-class modify path. A BOM is processed only when isEntryExist finds
		// every change row in it; otherwise its messages are already in failedMap and it is
		// skipped. Matched rows are copied with the BOM row id so the entry builders can find the
		// original.
		for (Entry<Object, DynamicObject> entry : bomSet) {
			// 处理ECO对象
			DynamicObject bomObj = entry.getValue();
			//获取BOM行信息
			DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");
			// isEntryExist records its own messages when it returns false, so no extra message is
			// needed in that branch.
			if(!bomEntryCol.isEmpty() && isEntryExist(changeEntrys, bomObj, validateDate,opKey)) {//存在则处理，否则提示
				// 只保留BOM中存在的行
				DynamicObjectCollection existChangeEntrys=getBOMExistChangeEntrys(changeEntrys,bomEntryCol,opKey,validateDate);
				if(!existChangeEntrys.isEmpty()) {
					//生成相应地数据
					DynamicObject retEcoBom = createEcoBom(bomObj, existChangeEntrys, opKey, modifyFiledList);
					retBom.add(retEcoBom);
				}else {
				// 填充错误消息（添加到缓存map中）
					String validateDateStr = formatData.format(validateDate);
					String msg = String.format(ResManager.loadKDString("BOM[%1$s]在生效时间[%2$s]点，不存在需要失效的组件信息。", "BatchBomToECNBusiness_06", "mmc-pdm-business", new Object[] {}),bomObj.getString("number"),validateDateStr);
					// put replaces any text isEntryExist may have stored for this BOM.
					failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), msg);
				}
			}
		}

		return retBom;
	}

	/**
	 * @Description 判断当前是否具有工程变更单的新增权限
	 * @return
	 */
	private boolean hasNewECNPermission() {
		// Checks the current request user's new permission on pdm_bom_eco in the pdm application.
		RequestContext curUserID = RequestContext.getOrCreate();
		Long userId = curUserID.getCurrUserId();
		return PermissionServiceHelper.hasNewPermission(userId, "pdm","pdm_bom_eco");
	}

	private List<DynamicObject> addNewEntry(Set<Entry<Object, DynamicObject>> bomSet,
			DynamicObjectCollection changeEntrys, List<String> modifyFiledList) {
		// Filters each BOM's change rows twice: rows whose material equals the BOM product are
		// dropped first, then rows matching a co-product. A BOM left with no rows gets no ECO BOM,
		// and its reasons stay in failedMap.
		List<DynamicObject> retBom = new ArrayList<DynamicObject>(100);
		for (Entry<Object, DynamicObject> entry : bomSet) {
			// 处理ECO对象
			DynamicObject bomObj = entry.getValue();
			DynamicObjectCollection headValidateCol = bomHeadMatValidate(changeEntrys, bomObj,"A");//变更数据行是否与BOM中产品冲突
			DynamicObjectCollection existChangeEntrys = copEntryValidate(headValidateCol, bomObj,"A");//变更行是否与BOM中联副产品冲突
			
			// 生成新增分录数据
			if (!existChangeEntrys.isEmpty()) {// 变更数据不为空
				DynamicObject retEcoBom = createEcoBom(bomObj, existChangeEntrys, "A", modifyFiledList);// ECO单中生成新的数据
				retBom.add(retEcoBom);
			}
		}
		return retBom;
	}

	private List<DynamicObject> modifyEntry(Set<Entry<Object, DynamicObject>> bomSet,
			DynamicObjectCollection changeEntrys, List<String> modifyFiledList, Date validateDate) {
		// A BOM qualifies only if isAllExist finds every change row among its rows valid at the
		// effective date. getExistChangeEntrys then pairs change rows with BOM rows, matching
		// materials by entrymaterialid when the purpose is "B" and by master id otherwise.
		List<DynamicObject> retBom = new ArrayList<DynamicObject>(100);
		
		for (Entry<Object, DynamicObject> entry : bomSet) {
			// 处理ECO单对象和新版本的BOM主键。
			DynamicObject bomObj = entry.getValue();

			DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");
			if (!bomEntryCol.isEmpty() && isAllExist(changeEntrys, bomObj, validateDate)) {
				DynamicObject bomType = bomObj.getDynamicObject("type");
				String purpose = bomType == null ? "" : bomType.getString("purpose");
				DynamicObjectCollection existChangeEntrys = getExistChangeEntrys(changeEntrys, bomEntryCol,
						"B", purpose,validateDate);
				if (!existChangeEntrys.isEmpty()) {// 如有存在 。生成相关的ECO信息
					DynamicObject retEcoBom = createEcoBom(bomObj, existChangeEntrys, "B",
							modifyFiledList);
					retBom.add(retEcoBom);
				} else {
					// 填充错误消息（添加到缓存map中）
					String validateDateStr = formatData.format(validateDate);
					String msg = String.format(ResManager.loadKDString("BOM[%1$s]在生效时间[%2$s]点，不存在需要修改的组件信息。",
							"BatchBomToECNBusiness_04", "mmc-pdm-business", new Object[] {}),
							bomObj.getString("number"), validateDateStr);
					// Reached when every change row exists but none matches in
					// getExistChangeEntrys, for example when all matching BOM rows carry a
					// featuretype.
					failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), msg);
				}
			}
		}

		return retBom;
	}

	private List<DynamicObject> replaceEntry(Set<Entry<Object, DynamicObject>> bomSet,
			DynamicObjectCollection changeEntrys, List<String> modifyFiledList, Date validateDate) {
		// Existence is checked on the old component fields, while the product and co-product clash
		// checks use the new_ fields, since it is the new component that would enter the BOM.
		// Messages for one BOM are joined with newlines so several replaced materials are all
		// reported.
		List<DynamicObject> retBom = new ArrayList<DynamicObject>(100);
		for (Entry<Object, DynamicObject> entry : bomSet) {
			// 处理ECO对象
			DynamicObject bomObj = entry.getValue();

			DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");
			if (!bomEntryCol.isEmpty() && isAllExist(changeEntrys, bomObj, validateDate)) {
				// 验证加入的新组件的编码要不能和BOM的产品完全重合
				DynamicObjectCollection validateChangeEntrys = bomHeadMatValidate(changeEntrys, bomObj,"C");
				// 验证加入的新组件的BOM联副产品是否重合
				DynamicObjectCollection validateCopEntryCol = copEntryValidate(validateChangeEntrys, bomObj,"C");

				DynamicObject bomType = bomObj.getDynamicObject("type");
				String purpose = bomType == null ? "" : bomType.getString("purpose");
				DynamicObjectCollection existChangeEntrys = getExistChangeEntrys(validateCopEntryCol, bomEntryCol,"C", purpose,validateDate);
				// 有数据
				if (!existChangeEntrys.isEmpty()) {
					DynamicObject retEcoBom = createEcoBom(bomObj, existChangeEntrys, "C",
							modifyFiledList);
					retBom.add(retEcoBom);
				} else {
					String validateDateStr = formatData.format(validateDate);
					String msg = String.format(ResManager.loadKDString("BOM[%1$s]在生效时间[%2$s]点，不存在需要替代的组件信息。",
							"BatchBomToECNBusiness_05", "mmc-pdm-business", new Object[] {}),
							bomObj.getString("number"), validateDateStr);
					// 一个物料能连续替代，就要连续提示。
					String erroMsg = failedMap.get(Long.valueOf(bomObj.getPkValue().toString()));
					if (erroMsg != null) {
						erroMsg = erroMsg + "\n" + msg;
					} else {
						erroMsg = msg;
					}
					failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), erroMsg);
				}
			}
		}
		return retBom;
	}

	private List<DynamicObject> invalidateMat(Set<Entry<Object, DynamicObject>> bomSet,
			DynamicObjectCollection changeEntrys, List<String> modifyFiledList, Date validateDate) {
		// Same flow as modifyEntry with code D: every change row must exist at the effective date,
		// and each matched BOM row later becomes one ECO row in entrymode "E".
		List<DynamicObject> retBom = new ArrayList<DynamicObject>(100);
		for (Entry<Object, DynamicObject> entry : bomSet) {
			// 处理ECO对象
			DynamicObject bomObj = entry.getValue();

			// 判断指定的失效日期，所有的分录是否都存在
			DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");
			if (!bomEntryCol.isEmpty() && isAllExist(changeEntrys, bomObj, validateDate)) {
				DynamicObject bomType = bomObj.getDynamicObject("type");
				String purpose = bomType == null ? "" : bomType.getString("purpose");
				DynamicObjectCollection existChangeEntrys = getExistChangeEntrys(changeEntrys, bomEntryCol,"D", purpose,validateDate);
				if (!existChangeEntrys.isEmpty()) {
					DynamicObject retEcoBom = createEcoBom(bomObj, existChangeEntrys, "D",modifyFiledList);
					retBom.add(retEcoBom);
				} else {
					String validateDateStr = formatData.format(validateDate);
					String msg = String.format(ResManager.loadKDString("BOM[%1$s]在生效时间[%2$s]点，不存在需要失效的组件信息。",
							"BatchBomToECNBusiness_06", "mmc-pdm-business", new Object[] {}),
							bomObj.getString("number"), validateDateStr);
					failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), msg);
				}
			}
		}
		return retBom;
	}

	/**
	 * 校验物料和新变性物料是否和BOM的产品重复.<br>
	 * 提示以组件编码/新组件编码为主
	 * 
	 * @param changeEntrys
	 * @param bomObj
	 * @param changeType
	 * @return
	 */
	private DynamicObjectCollection bomHeadMatValidate(DynamicObjectCollection changeEntrys, DynamicObject bomObj,String changeType) {
		// Returns the change rows whose material differs from the BOM's product material. For code
		// C the new_entrymaterial is compared instead, so replacing a component with the product
		// itself is caught. A clash overwrites the BOM's failedMap text.
		DynamicObjectCollection existBomEntry = new DynamicObjectCollection();
		DynamicObject matInfo = bomObj.getDynamicObject("material");
		long matInfoId = (matInfo == null ? 0 : (long) matInfo.getPkValue());
		for (DynamicObject changEntry : changeEntrys) {
			// 判断物料是否重合
			DynamicObject changeEntryMat = changEntry.getDynamicObject("entrymaterial");
			if ("C".equals(changeType)) { 	//如果是替换数据，关注新组件编码.否则关注组件编码
				changeEntryMat = changEntry.getDynamicObject("new_entrymaterial");
			}
			long changeEntryMatId = (changeEntryMat == null ? 0 : (long) changeEntryMat.getPkValue());
			if (changeEntryMatId == matInfoId) {// BOM中的产成品不允许和新组件重合
				DynamicObject mat = bomObj.getDynamicObject("material");
				String materialNumber = "";
				DynamicObject material = null;
				if (mat != null) {
					material = mat.getDynamicObject("masterid");
				}
				if (material != null) {
					materialNumber = material.getString("number");
				}
				// 材料清单的产品编码不允许和新增组件相同。
				String msg = String.format(
						ResManager.loadKDString("组件编码/新组件编码[%1$s]，和BOM[%2$s]的产品编码重合，请修改。",
								"BatchBomToECNBusiness_08", "mmc-pdm-business", new Object[] {}),
						materialNumber, bomObj.getString("number"));
				failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), msg);
				continue;
			}
			existBomEntry.add(changEntry);
		}
		return existBomEntry;
	}

	private DynamicObjectCollection copEntryValidate( DynamicObjectCollection changeEntrys, DynamicObject bomObj, String changeType) {
		// Drops each change row whose material, version and auxiliary-property ids all equal those
		// of some co-product row, with a missing value counting as 0. For code C the new_ fields
		// are compared.
		DynamicObjectCollection copBomEntry = new DynamicObjectCollection();
		DynamicObjectCollection copentryCol = bomObj.getDynamicObjectCollection("copentry");
		Set<String> existIdSet=new HashSet<>(100);
		for (DynamicObject changEntry : changeEntrys) {
			boolean flag=false;
			// 判断是否重复联副产品
			DynamicObject changeEntryMat = changEntry.getDynamicObject("entrymaterial");
			DynamicObject changeEntryVer = changEntry.getDynamicObject("entryversion");
			DynamicObject changeEntryAux = changEntry.getDynamicObject("entryauxproperty");
			// 如果是替换操作，则获取新组件的相关信息
			if ("C".equals(changeType)) {
				changeEntryMat = changEntry.getDynamicObject("new_entrymaterial");
				changeEntryVer = changEntry.getDynamicObject("new_entryversion");
				changeEntryAux = changEntry.getDynamicObject("new_entryauxproperty");
			}
			long changeEntryMatId = (changeEntryMat == null ? 0 : (long) changeEntryMat.getPkValue());
			long changeEntryVerId = (changeEntryVer == null ? 0 : (long) changeEntryVer.getPkValue());
			long changeEntryAuxId = (changeEntryAux == null ? 0 : (long) changeEntryAux.getPkValue());
			for (int i = 0; i < copentryCol.size(); i++) {
				DynamicObject copEntryBomEntry = (DynamicObject) copentryCol.get(i);
				DynamicObject entryMat = copEntryBomEntry.getDynamicObject("copentrymaterial");
				long entryMatId = (entryMat == null ? 0 : (long) entryMat.getPkValue());
				DynamicObject entryVer = copEntryBomEntry.getDynamicObject("copentryversion");
				long entryVerId = (entryVer == null ? 0 : (long) entryVer.getPkValue());
				DynamicObject entryAux = copEntryBomEntry.getDynamicObject("copentryauxproperty");
				long entryAuxpty = (entryAux == null ? 0 : (long) entryAux.getPkValue());
				
				// All three ids must match; a row with the same material but a different version
				// is kept.
				if (entryMatId == changeEntryMatId && entryVerId == changeEntryVerId	&& entryAuxpty == changeEntryAuxId ) {// 有组件与联副产品分录匹配数据
					flag = true;
					DynamicObject mat = copEntryBomEntry.getDynamicObject("copentrymaterial");
					// existIdSet makes each co-product material produce one message per call even
					// when several change rows hit it.
					if (!existIdSet.contains(mat.getPkValue().toString())) {
						existIdSet.add(mat.getPkValue().toString());
						String msg = String.format(ResManager.loadKDString("组件编码/新组件编码[%1$s]，已在BOM[%2$s]的联副产品中存在，请修改。","BatchBomToECNBusiness_08", "mmc-pdm-business", new Object[] {}),
								mat.getString("number"),bomObj.getString("number"));
						String errorMsg = failedMap.get(Long.valueOf(bomObj.getPkValue().toString()));
						errorMsg = errorMsg==null?msg:errorMsg+"\n"+msg;
						failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), errorMsg);
					}
				}
			}
			// The row is kept only if no co-product matched it.
			if (!flag) {
				copBomEntry.add(changEntry);
			}
		}
		return copBomEntry;	
	}
	
	
	/**
	 * 验证BOM中是否存在全部的组件信息
	 * 
	 * @param changeEntrys
	 * @param bomObj
	 * @param validateDate
	 * @return
	 */
	private boolean isAllExist(DynamicObjectCollection changeEntrys, DynamicObject bomObj, Date validateDate) {
		// Returns true only if every change row matches some BOM row on entrymaterial, version,
		// auxiliary property and configured code, with missing values treated as 0. Each missing
		// row adds a message joined by a newline to failedMap, and one miss makes the whole BOM
		// fail.
		boolean retFlag = true;
		DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");
		for (DynamicObject changEntry : changeEntrys) {
			boolean flag = false;
			DynamicObject changeEntryMat = changEntry.getDynamicObject("entrymaterial");
			long changeEntryMatId = (changeEntryMat == null ? 0 :  (long) changeEntryMat.getPkValue());
			// The material number comes from the master record of entrymaterial; an absent
			// material yields an empty number.
			String matNum = changeEntryMat==null?"":changeEntryMat.getDynamicObject("masterid").getString("number");
			DynamicObject changeEntryVer = changEntry.getDynamicObject("entryversion");
			long changeEntryVerId = (changeEntryVer == null ? 0 :  (long) changeEntryVer.getPkValue());
			DynamicObject changeEntryAux = changEntry.getDynamicObject("entryauxproperty");
			long changeEntryAuxId = (changeEntryAux == null ? 0 :  (long) changeEntryAux.getPkValue());
			DynamicObject changeEntryConigCode = changEntry.getDynamicObject("entryconfiguredcode");
			long changeEntryConigCodetId = (changeEntryConigCode == null ? 0 :  (long) changeEntryConigCode.getPkValue());
			for (int i = 0; i < bomEntryCol.size(); i++) {
				DynamicObject selectedBomEntry = (DynamicObject) bomEntryCol.get(i);
				DynamicObject entryMat = selectedBomEntry.getDynamicObject("entrymaterial");
				long entryMatId = (entryMat == null ? 0 :  (long) entryMat.getPkValue());
				DynamicObject entryVer = selectedBomEntry.getDynamicObject("entryversion");
				long entryVerId = (entryVer == null ? 0 :  (long) entryVer.getPkValue());
				DynamicObject entryAux = selectedBomEntry.getDynamicObject("entryauxproperty");
				long entryAuxpty = (entryAux == null ? 0 :  (long) entryAux.getPkValue());
				DynamicObject entryConfigCode = selectedBomEntry.getDynamicObject("entryconfiguredcode");
				long entryconfigcodeId = (entryConfigCode == null ? 0 :  (long) entryConfigCode.getPkValue());
				Date startDate=selectedBomEntry.getDate("entryvaliddate");
				Date endDate=selectedBomEntry.getDate("entryinvaliddate");	
				// Strict after and before keep the bounds: a BOM row valid from day 1 to day 20
				// counts for an effective date of day 10 or day 20 and is skipped for day 25.
				boolean isExistDate=(validateDate!=null && (startDate.after(validateDate) || endDate.before(validateDate)));	
				if(isExistDate) {
					continue;
				}
				if (entryMatId == changeEntryMatId && entryVerId == changeEntryVerId
						&& entryAuxpty == changeEntryAuxId &&entryconfigcodeId==changeEntryConigCodetId) {
					flag = true;
				}
			}
			if (!flag) {
				String validateDateStr = formatData.format(validateDate);
				String msg = String.format(
						ResManager.loadKDString("BOM[%1$s]在生效时间[%2$s]点，不存在需要替代的组件[%3$s]，请检查辅助属性、版本、配置号是否一致。",
								"BatchBomToECNBusiness_05", "mmc-pdm-business", new Object[] {}),
						bomObj.getString("number"), validateDateStr,matNum);
				// 一个物料能连续替代，就要连续提示。
				String erroMsg = failedMap.get(Long.valueOf(bomObj.getPkValue().toString()));
				if (erroMsg != null) {
					erroMsg = erroMsg + "\n" + msg;
				} else {
					erroMsg = msg;
				}
				failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), erroMsg);
				retFlag = false;
			}
		}
		return retFlag;
	}

	/**
	 * 验证BOM中是否存在部分的组件信息
	 * 
	 * @param changeEntrys
	 * @param bomObj
	 * @param validateDate
	 * @param opKey
	 * @return
	 */
	private boolean isEntryExist(DynamicObjectCollection changeEntrys, DynamicObject bomObj, Date validateDate,String opKey) {
		// Like isAllExist, but the compared field comes from getUniqueField. For material codes
		// the version, auxiliary property and configured code must also match; option-class codes
		// F, G and H compare only the featuretype id. Date filtering is skipped for code E and for
		// code G.
		boolean retFlag = true;
		 // 针对选项类，要取FEATURETYPE（特征件）则判断，如果不是选项类还是和原来一样
		String matOrFeature=getUniqueField(opKey);
		DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");
		for (DynamicObject changEntry : changeEntrys) {
			boolean flag = false;
			DynamicObject matOrFeatureDO =changEntry.getDynamicObject(matOrFeature);
			String matNum = matOrFeatureDO==null?"":matOrFeatureDO.getString("number");
			// The id is read through getLong("id") here but through getPkValue on the BOM side;
			// both must give the same number for a match.
			Long changeEntryMatId = (matOrFeatureDO==null?0L:matOrFeatureDO.getLong("id"));//ID
			DynamicObject changeEntryVer = changEntry.getDynamicObject("entryversion");
			long changeEntryVerId = (changeEntryVer == null ? 0 :  (long) changeEntryVer.getPkValue());
			DynamicObject changeEntryAux = changEntry.getDynamicObject("entryauxproperty");
			long changeEntryAuxId = (changeEntryAux == null ? 0 :  (long) changeEntryAux.getPkValue());
			DynamicObject changeEntryConigCode = changEntry.getDynamicObject("entryconfiguredcode");
			long changeEntryConigCodetId = (changeEntryConigCode == null ? 0 :  (long) changeEntryConigCode.getPkValue());
			for (int i = 0; i < bomEntryCol.size(); i++) {
				DynamicObject selectedBomEntry = (DynamicObject) bomEntryCol.get(i);
				DynamicObject entryMat = selectedBomEntry.getDynamicObject(matOrFeature);
				long entryMatId = (entryMat == null ? 0:  (long) entryMat.getPkValue());
				if(!"F".equals(opKey) && !"G".equals(opKey) && !"H".equals(opKey)) {
					DynamicObject entryVer = selectedBomEntry.getDynamicObject("entryversion");
					long entryVerId = (entryVer == null ? 0 :  (long) entryVer.getPkValue());
					DynamicObject entryAux = selectedBomEntry.getDynamicObject("entryauxproperty");
					long entryAuxpty = (entryAux == null ? 0 : (long) entryAux.getPkValue());
					DynamicObject entryConfigCode = selectedBomEntry.getDynamicObject("entryconfiguredcode");
					long entryconfigcodeId = (entryConfigCode == null ? 0 : (long) entryConfigCode.getPkValue());
					if(!"E".equals(opKey)) {//删除组件不检查时间
						Date startDate=selectedBomEntry.getDate("entryvaliddate");
						Date endDate=selectedBomEntry.getDate("entryinvaliddate");								
						boolean isExistDate=(validateDate!=null && (startDate.after(validateDate) ||endDate.before(validateDate)));	
						if(isExistDate) {
							continue;
						}
					}
					
					if (entryMatId==changeEntryMatId  && entryVerId == changeEntryVerId
							&& entryAuxpty == changeEntryAuxId &&entryconfigcodeId==changeEntryConigCodetId) {
						flag = true;
					}
				}else {
					//选项类只比较ID，因为不存在版本、配置号、辅助属性
					if(!"G".equals(opKey)) {//删除选项类不检查时间
						Date startDate=selectedBomEntry.getDate("entryvaliddate");
						Date endDate=selectedBomEntry.getDate("entryinvaliddate");
						boolean isExistDate=(validateDate!=null && (startDate.after(validateDate) ||endDate.before(validateDate)));
						if(isExistDate) {
							continue;
						}
					}
					// The boxed Long is compared with the primitive by value through equals.
					if(changeEntryMatId.equals(entryMatId)) {
						flag= true;
					}
				}	
				
			}
			if (!flag) {
				String validateDateStr = formatData.format(validateDate);
				String msg = String.format(
						ResManager.loadKDString("BOM[%1$s]在生效时间[%2$s]点，不存在需要替代的组件[%3$s]，请检查辅助属性、版本、配置号是否一致。",
								"BatchBomToECNBusiness_05", "mmc-pdm-business", new Object[] {}),
						bomObj.getString("number"), validateDateStr,matNum);
				// 一个物料能连续替代，就要连续提示。
				String erroMsg = failedMap.get(Long.valueOf(bomObj.getPkValue().toString()));
				if (erroMsg != null) {
					erroMsg = erroMsg + "\n" + msg;
				} else {
					erroMsg = msg;
				}
				failedMap.put(Long.valueOf(bomObj.getPkValue().toString()), erroMsg);
				retFlag = false;
			}
		}
		return retFlag;
	}

	

	private String getUniqueField(String opKey) {
		// Option-class codes F, G and H match rows by featuretype; every other code matches by
		// entrymaterialid.
		String uniqueField="";
		if(!"F".equals(opKey) && !"G".equals(opKey) && !"H".equals(opKey)) {
		    uniqueField="entrymaterialid";
		}else {
			uniqueField="featuretype";
		}
		return uniqueField;
	}

	/**
	 * 将BOM中生效的组件与选择的数据进行匹配
	 * 
	 * @param changeEntrys 选择的待处理BOM信息
	 * @param bomEntryCol  组件待处理BOM行信息
	 * @param changeType   变更类型
	 * @param purpose      BOM用途
	 * @param validateDate 生效日期
	 * @return
	 */
	private DynamicObjectCollection getExistChangeEntrys(DynamicObjectCollection changeEntrys,
			DynamicObjectCollection bomEntryCol, String changeType, String purpose,Date validateDate) {
		// BOM rows form the outer loop, so the result follows BOM row order. Rows with a
		// featuretype and rows outside their validity window are skipped. A change row matching
		// two BOM rows yields two copies.
		DynamicObjectCollection existBomEntry = new DynamicObjectCollection();
		for (int i = 0; i < bomEntryCol.size(); i++) {
			DynamicObject selectedBomEntry = (DynamicObject) bomEntryCol.get(i);//BOM中的组件信息
			// 选项类分录不处理
			DynamicObject featureType = selectedBomEntry.getDynamicObject("featuretype");
			if (featureType != null) {
				continue;
			}
			long entryMatId;
			// With purpose "B" rows are matched by entrymaterialid; otherwise by the master id
			// behind entrymaterial, so different material records that share a master still match.
			if ("B".equals(purpose)) {// 取物料
				DynamicObject entryMaterialID = selectedBomEntry.getDynamicObject("entrymaterialid");
				entryMatId = entryMaterialID == null ? 0 : entryMaterialID.getLong("id");
			} else {
				DynamicObject entryMat = selectedBomEntry.getDynamicObject("entrymaterial");
				DynamicObject masterID = ((entryMat == null) ? null : entryMat.getDynamicObject("masterid"));// ID
				entryMatId = masterID == null ? 0: masterID.getLong("id");
			}
			DynamicObject entryVer = selectedBomEntry.getDynamicObject("entryversion");
			long entryVerId = (entryVer == null ? 0 :  (long) entryVer.getPkValue());
			DynamicObject entryAux = selectedBomEntry.getDynamicObject("entryauxproperty");
			long entryAuxpty = (entryAux == null ? 0 :  (long) entryAux.getPkValue());
			DynamicObject entryConfigCode = selectedBomEntry.getDynamicObject("entryconfiguredcode");
			long entryconfigcodeId = (entryConfigCode == null ? 0 :  (long) entryConfigCode.getPkValue());
			Date startDate=selectedBomEntry.getDate("entryvaliddate");
			Date endDate=selectedBomEntry.getDate("entryinvaliddate");	
			boolean isExistDate=(validateDate!=null && (startDate.after(validateDate) ||endDate.before(validateDate)));	
			if(isExistDate) {
				continue;
			}
			for (DynamicObject changEntry : changeEntrys) {
				long changeEntryMatId;
				if ("B".equals(purpose)) { // 取物料
					DynamicObject changeMaterialID = changEntry.getDynamicObject("entrymaterialid");
					changeEntryMatId = changeMaterialID == null ? 0 : changeMaterialID.getLong("id");
				} else {
					DynamicObject changeEntryMat = changEntry.getDynamicObject("entrymaterial");
					DynamicObject masterID = (changeEntryMat==null?null:changeEntryMat.getDynamicObject("masterid"));// ID
					changeEntryMatId =  (masterID==null?0:masterID.getLong("id"));
				}
				DynamicObject changeEntryVer = changEntry.getDynamicObject("entryversion");
				long changeEntryVerId = (changeEntryVer == null ? 0 :  (long) changeEntryVer.getPkValue());
				DynamicObject changeEntryAux = changEntry.getDynamicObject("entryauxproperty");
				long changeEntryAuxId = (changeEntryAux == null ? 0 :  (long) changeEntryAux.getPkValue());
				DynamicObject changeEntryConigCode = changEntry.getDynamicObject("entryconfiguredcode");
				long changeEntryConigCodetId = (changeEntryConigCode == null ? 0 :  (long) changeEntryConigCode.getPkValue());

				if (entryMatId == changeEntryMatId   && entryVerId == changeEntryVerId
						&& entryAuxpty == changeEntryAuxId &&entryconfigcodeId==changeEntryConigCodetId) {// 有分录匹配数据
					DynamicObject newChangEntry = DynamicObjectCopy(changEntry);
					// The copy takes the matched BOM row's id; createEcoBomEntryInfo and
					// createBeforeEcoBomEntry later find the original BOM row through this id.
					newChangEntry.set("id", Long.parseLong(selectedBomEntry.getPkValue().toString()));// 设置新的组件信息
					existBomEntry.add(newChangEntry);
				}
				
			}
		}
		return existBomEntry;
	}
	
	
	
	/**
	 * 将选中的组件行和BOM组件信息进行匹配，只处理相同的对象
	 * @param changeEntrys 列表中选中的数据
	 * @param bomEntryCol BOM中的数据
	 * @param opKey 操作类型
	 * @param validateDate 生效日期
	 * @return
	 */
	private DynamicObjectCollection getBOMExistChangeEntrys(DynamicObjectCollection changeEntrys,DynamicObjectCollection bomEntryCol, String opKey,Date validateDate) {
		 // 针对选项类，要取FEATURETYPE（特征件）则判断，如果不是选项类还是和原来一样
		String matOrFeature=getUniqueField(opKey);
		// Pairs change rows with BOM rows on the field from getUniqueField, and for material codes
		// also on version, auxiliary property and configured code. Validity dates are ignored for
		// codes E and G. Each match yields a copy of the change row carrying the BOM row id.
		DynamicObjectCollection existBomEntry = new DynamicObjectCollection();
		// 遍历BOM的组件信息，和选中组件比较	
		for (int i = 0; i < bomEntryCol.size(); i++) {
			DynamicObject selectedBomEntry = (DynamicObject) bomEntryCol.get(i);
			DynamicObject entryMat=selectedBomEntry.getDynamicObject(matOrFeature);
			long entryMatId = (entryMat == null ? 0 : (long) entryMat.getPkValue());
			DynamicObject entryVer = selectedBomEntry.getDynamicObject("entryversion");
			long entryVerId = (entryVer == null ? 0 : (long) entryVer.getPkValue());
			DynamicObject entryAux = selectedBomEntry.getDynamicObject("entryauxproperty");
			long entryAuxpty = (entryAux == null ? 0 : (long) entryAux.getPkValue());
			DynamicObject entryConfigCode = selectedBomEntry.getDynamicObject("entryconfiguredcode");
			long entryconfigcodeId = (entryConfigCode == null ? 0 : (long) entryConfigCode.getPkValue());
			//删除组件、删除选项类不检查时间维度。
			if(!"E".equals(opKey)  && !"G".equals(opKey)) {
				Date startDate=selectedBomEntry.getDate("entryvaliddate");
				Date endDate=selectedBomEntry.getDate("entryinvaliddate");	
				boolean isExistDate=(validateDate!=null && (startDate.after(validateDate) ||endDate.before(validateDate)));	
				if(isExistDate) {
					continue;
				}
			}			
			// 遍历选择的组件信息，取出对应的值进行比较
			for (DynamicObject changEntry : changeEntrys) {
				DynamicObject changeEntryMat = changEntry.getDynamicObject(matOrFeature);
				long changeEntryMatId = (changeEntryMat == null ? 0:(long) changeEntryMat.getPkValue());

			   if(!"F".equals(opKey) && !"G".equals(opKey) && !"H".equals(opKey)) {
					DynamicObject changeEntryVer = changEntry.getDynamicObject("entryversion");
					long changeEntryVerId = (changeEntryVer == null ? 0 : (long) changeEntryVer.getPkValue());
					DynamicObject changeEntryAux = changEntry.getDynamicObject("entryauxproperty");
					long changeEntryAuxId = (changeEntryAux == null ? 0 : (long) changeEntryAux.getPkValue());
					DynamicObject changeEntryConigCode = changEntry.getDynamicObject("entryconfiguredcode");
					long changeEntryConigCodetId = (changeEntryConigCode == null ? 0 : (long) changeEntryConigCode.getPkValue());
					if (entryMatId==changeEntryMatId   && entryVerId == changeEntryVerId
							&& entryAuxpty == changeEntryAuxId &&entryconfigcodeId==changeEntryConigCodetId) {
						DynamicObject newChangEntry = DynamicObjectCopy(changEntry);
						newChangEntry.set("id", Long.parseLong(selectedBomEntry.getPkValue().toString()));// 设置新的组件信息
						existBomEntry.add(newChangEntry);
					}				
				}else {
					//选项类只比较ID，因为不存在版本、配置号、辅助属性
					if(changeEntryMatId==(entryMatId)) {
						DynamicObject newChangEntry = DynamicObjectCopy(changEntry);
						newChangEntry.set("id", Long.parseLong(selectedBomEntry.getPkValue().toString()));// 设置新的组件信息
						existBomEntry.add(newChangEntry);
					}				
				} 
				
			}
		}
		
		return existBomEntry;
	}

	private DynamicObject DynamicObjectCopy(DynamicObject changEntry) {
		// Builds an object of the same type and sets each property to the value read from the
		// source row; only the copy's id is changed afterwards, so the caller's change rows stay
		// untouched.
		DynamicObject newChangEntry = new DynamicObject(changEntry.getDynamicObjectType());
		DataEntityPropertyCollection oldProperties = newChangEntry.getDataEntityType().getProperties();
		for (IDataEntityProperty property : oldProperties) {
			newChangEntry.set(property.getName(), changEntry.get(property.getName()));
		}
		return newChangEntry;
	}

	/**
	 * 创建工程变更单表头 生效日期从 资料载入设置界面获取
	 * 
	 * @param param
	 * @param validateDate
	 * @return
	 */
	private DynamicObject createEcoHeadInfo(Map<String, Object> param, Date validateDate) {
		// changeOrg is a string id. The coding rule for pdm_bom_eco in that org gives the number,
		// used as both billno and name. The type comes ready-made as typeObj with its key in
		// typePK.
		String changeOrgId = String.valueOf(param.get("changeOrg"));
		DynamicObject ecoObj = BusinessDataServiceHelper.newDynamicObject("pdm_bom_eco");
		String number = CodeRuleServiceHelper.getNumber("pdm_bom_eco", ecoObj, changeOrgId);
		Long orgId = Long.valueOf(changeOrgId);
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId,
				"bos_org", "id,number");
		ecoObj.set("org", org);
		ecoObj.set("org_id", orgId);
		ecoObj.set("billno", number);
		ecoObj.set("name", number);
		ecoObj.set("type", param.get("typeObj"));
		ecoObj.set("type_id", Long.valueOf(param.get("typePK").toString()));
		ecoObj.set("billstatus", "A");
		ecoObj.set("enable", "0");
		ecoObj.set("ctrlstrategy", "5");
		createProductInfo(param, ecoObj, validateDate,orgId);
		return ecoObj;
	}

	/**
	 * 产品分录信息
	 * 
	 * @param param
	 * @param ecoObj
	 * @param validateDate
	 * @param orgId
	 */
	private void createProductInfo(Map<String, Object> param, DynamicObject ecoObj, Date validateDate,Long orgId) {
		// Adds one product row per proBomMap entry. Each row points at the source BOM and its
		// material, material id, auxiliary property and version, and takes the user's
		// version-control choice, the effective date and the org's default change type. ecobomid
		// and ecobomid2 both hold the generated ECO BOM id, which links the row to the ECO BOM
		// saved later.
		String verionCtrl = String.valueOf(param.get("version"));// 版本控制

		DynamicObjectCollection proEntryCol = ecoObj.getDynamicObjectCollection("pentry");// 产品分录
		proEntryCol.getDynamicObjectType().getProperties();

		Set<Entry<Long, DynamicObject>> bomSet = proBomMap.entrySet();
		DynamicObject defEcoType = EcoUtils.getDefaultEcoType(orgId);// 默认工程变更类型
		for (Entry<Long, DynamicObject> entry : bomSet) {
			DynamicObject proEntryObj = proEntryCol.addNew();
			long ecobomid = entry.getKey().longValue();
			DynamicObject bomObj = entry.getValue();
			proEntryObj.set("pentrybom", bomObj);
			proEntryObj.set("proentrymaterial", bomObj.get("material"));
			proEntryObj.set("proentrymaterialid", bomObj.get("materialid"));
			proEntryObj.set("bomauxproperty", bomObj.get("auxproperty"));// 辅助属性
			proEntryObj.set("entryversioncontrol", verionCtrl);// 版本控制取用户输入的公共
			proEntryObj.set("pentryoldversion", bomObj.get("version"));// 原版本BOM版本
			proEntryObj.set("pentryexecmode", "A");
			proEntryObj.set("pentryvaliddate", validateDate);// 生效日期
			proEntryObj.set("ecobomid", ecobomid);
			proEntryObj.set("ecobomid2", ecobomid);
			proEntryObj.set("ecotype", defEcoType);
			proEntryObj.set("bomtype", ecoObj.get("type"));			
		}

	}

	/**
	 * 创建工程变更单查询列表
	 * 
	 * @return
	 */
	private String getEcoTypeField() {
		// Returns the comma-separated field list "id,number,name,adjustacttime,useorg".
		StringBuilder ecoTypeField = new StringBuilder();
		ecoTypeField.append("id");
		ecoTypeField.append(",number");
		ecoTypeField.append(",name");
		ecoTypeField.append(",adjustacttime");
		ecoTypeField.append(",useorg");
		return ecoTypeField.toString();

	}

	/**
	 * 根据BOM信息生成工程变更BOM。
	 * 
	 * @param bomObj
	 * @param changeEntrys
	 * @param changeType
	 * @param modifyFiledList
	 * @return
	 */
	private DynamicObject createEcoBom(DynamicObject bomObj, DynamicObjectCollection changeEntrys, String changeType,
			List<String> modifyFiledList) {
		// Copies every header property the BOM shares with pdm_ecobom, except the entry and
		// copentry collections, then gives the copy a fresh id, status "A" and a bomid pointing
		// back at the BOM. Its rows come from createEcoBomEntry.
		DynamicObject ecoBomObj = BusinessDataServiceHelper.newDynamicObject("pdm_ecobom");
		long pkId = ID.genLongId();
		DataEntityPropertyCollection targetHeadProperties = ecoBomObj.getDataEntityType().getProperties();
		DataEntityPropertyCollection bomProperties = bomObj.getDataEntityType().getProperties();
		// 表头属性赋值
		for (IDataEntityProperty targetHeadProperty : targetHeadProperties) {
			if (!bomProperties.containsKey(targetHeadProperty.getName())) {
				continue;
			}
			if ("entry".equals(targetHeadProperty.getName())
					|| "copentry".equals(targetHeadProperty.getName())) {
				continue;
			}
			// Multilingual text is rebuilt through setLocaleString instead of being assigned
			// directly.
			if ("multilanguagetext".equals(targetHeadProperty.getName())) {
				DynamicObjectCollection newLocCol = setLocaleString(bomObj, targetHeadProperty.getName());
				ecoBomObj.set(targetHeadProperty.getName(), newLocCol);
				continue;
			}// 多语言文本类型赋值处理
			ecoBomObj.set(targetHeadProperty.getName(), bomObj.get(targetHeadProperty.getName()));
		}
		// 使用新生成的id
		ecoBomObj.set("id", pkId);
		ecoBomObj.set("status", "A");
		ecoBomObj.set("bomid", bomObj.getPkValue());// 关联BOM ID
		DynamicObjectCollection ecoBomEntryCol = createEcoBomEntry(bomObj, changeEntrys, ecoBomObj, changeType,
				modifyFiledList);
		ecoBomObj.set("entry", ecoBomEntryCol);

		// 保存ECO信息，待表头的时候使用
		if (!proBomMap.values().contains(bomObj)) {
			proBomMap.put(pkId, bomObj);
		}
		return ecoBomObj;

	}

	/**
	 * 构建BOM变化分录赋值信息 需要分类型
	 * 
	 * @return
	 */
	private DynamicObjectCollection createEcoBomEntry(DynamicObject bomObj, DynamicObjectCollection changeEntrys,
			DynamicObject ecoBomObj, String changeType, List<String> modifyFiledList) {
		// The code decides which rows are built. B and H give a before row and an after row, C
		// gives a row ending the old component plus a new row, and D gives only the ending row. E
		// and G give none, and A, F and any other code give one new row. seq counts up even when a
		// builder returns null, so B with two change rows gives seq 1, 2, 3, 4.
		DynamicObjectCollection bomEntryCol = bomObj.getDynamicObjectCollection("entry");// BOM分录
		DynamicObjectCollection ecoBomEntryCol = ecoBomObj.getDynamicObjectCollection("entry");
		// The fresh ECO BOM may already hold rows copied with the header; clearing it keeps only
		// the rows built here.
		ecoBomEntryCol.clear();// 清除原有的数据
		int seq = 1;// 行序号
		for (DynamicObject changeEntryObj : changeEntrys) {
			if ("B".equals(changeType)) {
				// 修改分两行：修改前、修改后
				DynamicObject beforeObj = createBeforeEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol,
						changeType);
				if (beforeObj != null) {
					beforeObj.set("seq", seq);
				}
				seq++;
				DynamicObject afterObj = createAfterEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol, changeType,
						modifyFiledList);
				if (afterObj != null) {
					afterObj.set("seq", seq);
				}
				seq++;
				// 替换分两行,1.失效一行老的,2新增一行新的
			} else if ("C".equals(changeType)) {

				DynamicObject beforeObj = createBeforeEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol,
						"D");
				if (beforeObj != null) {
					beforeObj.set("seq", seq);
				}
				seq++;
				DynamicObject newObj = createNewEcoBomEntry(ecoBomEntryCol, changeEntryObj, "A",true);
				if (newObj != null) {
					newObj.set("seq", seq);
				}
				seq++;
			} else if ("D".equals(changeType)) {

				DynamicObject beforeObj = createBeforeEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol,
						"D");
				if (beforeObj != null) {
					beforeObj.set("seq", seq);
				}
				seq++;
			} else if ("E".equals(changeType) ||"G".equals(changeType) ) {
				// 删除组件以及删除选项类不生成分录
			} else if ("H".equals(changeType)) {
				// 选项类，修改子分录
				DynamicObject beforeObj = createBeforeEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol,
						changeType);
				if (beforeObj != null) {
					beforeObj.set("seq", seq);
				}
				seq++;
				DynamicObject afterObj = createAfterEcoBomEntry(changeEntryObj, bomEntryCol, ecoBomEntryCol, changeType,
						modifyFiledList);
				if (afterObj != null) {
					afterObj.set("seq", seq);
				}
				seq++;
			}else {
				// 新增直接用新的数据。
				DynamicObject newObj = createNewEcoBomEntry(ecoBomEntryCol, changeEntryObj, changeType,false);
				newObj.set("seq", seq);
				seq++;
			}
		}
		return ecoBomEntryCol;
	}

	/**
	 * 创建新行（新增、替换）
	 * 
	 * @param ecoBomEntryCol
	 * @param changeEntryObj
	 * @param changeType
	 * @param isRepalce
	 * @return
	 */
	private DynamicObject createNewEcoBomEntry(DynamicObjectCollection ecoBomEntryCol, DynamicObject changeEntryObj,
			String changeType,boolean isRepalce) {
		// Adds a row built from the change row. For a replace, each field that has a new_
		// counterpart on the change row takes the new_ value, so entrymaterial is filled from
		// new_entrymaterial. Child entries are copied from the change row, and the row gets a
		// fresh id and entrymode "A".
		DataEntityPropertyCollection dataProperties = ecoBomEntryCol.getDynamicObjectType().getProperties();// 目标属性
		DataEntityPropertyCollection changePropertys = changeEntryObj.getDynamicObjectType().getProperties();// 要修改的属性

		DynamicObject newObj = ecoBomEntryCol.addNew();
		long entryId = ID.genLongId();
		// 替换时，设置新组件，新版本，新辅助属性
		if (isRepalce) {
			for (IDataEntityProperty dataProperty : dataProperties) {
				String fieldName=dataProperty.getName();
				String newFieldName="new_"+fieldName;//新字段名
				boolean isNew=false;
				// A new_ value is used only if the plain field also exists on the change row,
				// because the check below skips fields the change row lacks.
				if(changePropertys.containsKey(newFieldName)) {//如果存在新字段，则按新字段取。
					isNew=true;
				}
				if (!changePropertys.containsKey(fieldName)) {
					continue;
				}
				// Child collections are skipped here and rebuilt row by row through
				// createChildEntry further down.
				if ("qtyentry".equals(dataProperty.getName()) || "setupentry".equals(dataProperty.getName())
						|| "subentryentity".equals(dataProperty.getName())
						|| "workstationentry".equals(dataProperty.getName())) {
					continue;
				}
				if ("multilanguagetext".equals(dataProperty.getName())) {
					DynamicObjectCollection newLocCol = setLocaleString(changeEntryObj, dataProperty.getName());
					newObj.set(dataProperty.getName(), newLocCol);
					continue;
				}// 多语言文本类型赋值处理
				if(isNew) {
					newObj.set(fieldName, changeEntryObj.get(newFieldName));
				}else {
					newObj.set(dataProperty.getName(), changeEntryObj.get(dataProperty.getName()));
				}
			}
		} else {
			for (IDataEntityProperty dataProperty : dataProperties) {
				if (!changePropertys.containsKey(dataProperty.getName()))
					continue;
				if ("qtyentry".equals(dataProperty.getName()) || "setupentry".equals(dataProperty.getName())
						|| "subentryentity".equals(dataProperty.getName())
						|| "workstationentry".equals(dataProperty.getName())) {
					continue;
				}
				if ("multilanguagetext".equals(dataProperty.getName())) {
					DynamicObjectCollection newLocCol = setLocaleString(changeEntryObj, dataProperty.getName());
					newObj.set(dataProperty.getName(), newLocCol);
					continue;
				}// 多语言文本类型赋值处理
				newObj.set(dataProperty.getName(), changeEntryObj.get(dataProperty.getName()));

			}
		}

		newObj.set("acttime", changeEntryObj.get("entryvaliddate"));// 生效日期赋值
		newObj.set("transtartdate", changeEntryObj.get("entryvaliddate"));
		newObj.set("estimatestatus", "A");
		// 设置子分录的信息...
		DynamicObjectCollection qtyEntry = createChildEntry(newObj, changeEntryObj, "qtyentry");
		newObj.set("qtyentry", qtyEntry);
		DynamicObjectCollection setupEntry = createChildEntry(newObj, changeEntryObj, "setupentry");
		newObj.set("setupentry", setupEntry);
		DynamicObjectCollection subEntryEntity = createChildEntry(newObj, changeEntryObj, "subentryentity");
		newObj.set("subentryentity", subEntryEntity);
		DynamicObjectCollection workStationEntry = createChildEntry(newObj, changeEntryObj, "workstationentry");
		newObj.set("workstationentry", workStationEntry);

		// The id is reset last because the copy loop may have taken the change row's id.
		newObj.set("id", entryId);// 重置ID
		newObj.set("entrymode", "A");
		return newObj;
	}

	/**
	 * 修改前数据
	 * 
	 * @param changeEntryObj
	 * @param bomEntryCol
	 * @param ecoBomEntryCol
	 * @param changeType
	 * @return
	 */
	private DynamicObject createBeforeEcoBomEntry(DynamicObject changeEntryObj, DynamicObjectCollection bomEntryCol,
			DynamicObjectCollection ecoBomEntryCol, String changeType) {
		// Builds the before row from the BOM row whose id equals the change row's id, entrymode
		// "E" for code D and "B" otherwise. Its child entries come from the original BOM row, not
		// from the change row, so it shows the state before the change.
		DynamicObject beforeUpdateObj = createEcoBomEntryInfo(changeEntryObj, bomEntryCol, ecoBomEntryCol, changeType);// 只设置基本信息
		if (beforeUpdateObj != null) {
			if ("D".equals(changeType)) {
				beforeUpdateObj.set("entrymode", "E");
			} else {
				beforeUpdateObj.set("entrymode", "B");
			}
		}
		// 用户修改的分录信息
		DynamicObject updateBomEntryObj = null;
		// This repeats the lookup done inside createEcoBomEntryInfo to get the original BOM row
		// for the child entries.
		long changeBomEntryId = changeEntryObj.getLong("id");
		for (int i = 0; i < bomEntryCol.size(); i++) {
			DynamicObject bomEntryObj = (DynamicObject) bomEntryCol.get(i);
			long bomEntryId = bomEntryObj.getLong("id");
			if (changeBomEntryId == bomEntryId) {// 找到
				updateBomEntryObj = bomEntryObj;
				break;
			}
		}
		if (updateBomEntryObj != null) {
			if (!"E".equals(changeType) && !"G".equals(changeType)) {
				// 子分录取原BOM分录的数据
				if (beforeUpdateObj != null) {
					DynamicObjectCollection qtyEntry = createChildEntry(beforeUpdateObj, updateBomEntryObj, "qtyentry");
					beforeUpdateObj.set("qtyentry", qtyEntry);
					DynamicObjectCollection setupEntry = createChildEntry(beforeUpdateObj, updateBomEntryObj,
							"setupentry");
					beforeUpdateObj.set("setupentry", setupEntry);
					DynamicObjectCollection subEntryEntity = createChildEntry(beforeUpdateObj, updateBomEntryObj,
							"subentryentity");
					beforeUpdateObj.set("subentryentity", subEntryEntity);
					DynamicObjectCollection workStationEntry = createChildEntry(beforeUpdateObj, updateBomEntryObj,
							"workstationentry");
					beforeUpdateObj.set("workstationentry", workStationEntry);
					beforeUpdateObj.set("acttime", changeEntryObj.get("entryvaliddate"));
				}
			}else {
				// For codes E and G the matched row is removed from the loaded BOM's own entry
				// collection.
				bomEntryCol.remove(updateBomEntryObj);
			}
		}

		return beforeUpdateObj;
	}

	/**
	 * 创建修改后的分录
	 * 
	 * @param changeEntryObj
	 * @param bomEntryCol
	 * @param ecoBomEntryCol
	 * @param changeType
	 * @param modifyFiledList
	 * @return
	 */
	private DynamicObject createAfterEcoBomEntry(DynamicObject changeEntryObj, DynamicObjectCollection bomEntryCol,
			DynamicObjectCollection ecoBomEntryCol, String changeType, List<String> modifyFiledList) {
		// Starts from a copy of the original BOM row and overlays only the fields in
		// modifyFiledList from the change row, so untouched fields keep their BOM values. Child
		// entries come from the change row, and the row is marked entrymode "C".
		DynamicObject afterUpdateObj = null;
		afterUpdateObj = createEcoBomEntryInfo(changeEntryObj, bomEntryCol, ecoBomEntryCol, changeType);// 只设置基本信息
		if (afterUpdateObj == null) {
			return null;
		}
		DataEntityPropertyCollection changePropertys = changeEntryObj.getDynamicObjectType().getProperties();// 要拷贝的属性.
		for (int i = 0; i < modifyFiledList.size(); i++) {
			String fieldName = modifyFiledList.get(i);
			//忽略子分录信息的处理
			if("setupentry".equals(fieldName) || "qtyentry".equals(fieldName) 
					|| "subentryentity".equals(fieldName) || "workstationentry".equals(fieldName)) {
				continue;
			}
			// Selection keys may carry a _ctrl suffix; entryqty_ctrl becomes entryqty before the
			// lookup.
			if(fieldName.endsWith("_ctrl")) {//去掉_ctrl后缀
				fieldName=fieldName.replace("_ctrl", "");
			}
			if (changePropertys.containsKey(fieldName)) {// 相同的属性
				afterUpdateObj.set(fieldName, changeEntryObj.get(fieldName));
				// Marking the field as business-changed records it on the entity state as altered.
				afterUpdateObj.getDataEntityState().setBizChanged(((IDataEntityProperty) afterUpdateObj.getDataEntityType().getProperties().get(fieldName)).getOrdinal(), true);
			}
		}
		if (afterUpdateObj.getDynamicObjectType().getProperties().containsKey("acttime")) {
			afterUpdateObj.set("acttime", changeEntryObj.get("entryvaliddate"));// 以分录上的生效日期为依据
		}
		DynamicObjectCollection qtyEntry = createChildEntry(afterUpdateObj, changeEntryObj, "qtyentry");
		afterUpdateObj.set("qtyentry", qtyEntry);
		DynamicObjectCollection setupEntry = createChildEntry(afterUpdateObj, changeEntryObj, "setupentry");
		afterUpdateObj.set("setupentry", setupEntry);
		DynamicObjectCollection subEntryEntity = createChildEntry(afterUpdateObj, changeEntryObj, "subentryentity");
		afterUpdateObj.set("subentryentity", subEntryEntity);
		DynamicObjectCollection workStationEntry = createChildEntry(afterUpdateObj, changeEntryObj, "workstationentry");
		afterUpdateObj.set("workstationentry", workStationEntry);

		if (afterUpdateObj != null) {
			afterUpdateObj.set("entrymode", "C");
		}
		return afterUpdateObj;
	}

	/**
	 * 构建ECO BOM分录信息
	 * 
	 * @return
	 */
	private DynamicObject createEcoBomEntryInfo(DynamicObject changeEntryObj, DynamicObjectCollection bomEntryCol,
			DynamicObjectCollection ecoBomEntryCol, String changeType) {
		// Finds the BOM row whose id equals the change row's id and copies its shared properties,
		// except child collections, into a new ECO row. Returns null when no BOM row matches, and
		// no ECO row is added in that case.
		long changeBomEntryId = changeEntryObj.getLong("id");
		// 查找对应的BOM分录
		DynamicObject updateBomEntryObj = null;
		for (int i = 0; i < bomEntryCol.size(); i++) {
			DynamicObject bomEntryObj = (DynamicObject) bomEntryCol.get(i);
			long bomEntryId = bomEntryObj.getLong("id");
			if (changeBomEntryId == bomEntryId) {// 找到
				updateBomEntryObj = bomEntryObj;
				break;
			}
		}
		if (updateBomEntryObj == null) {
			return null;
		}

		// 创建新对象
		DynamicObject ecoBomEntryObj = ecoBomEntryCol.addNew();
		long entryId = ID.genLongId();
		DataEntityPropertyCollection bomEntryObjPro = updateBomEntryObj.getDynamicObjectType().getProperties();
		DataEntityPropertyCollection eocBomEntryObjPro = ecoBomEntryObj.getDynamicObjectType().getProperties();
		for (IDataEntityProperty dataProperty : eocBomEntryObjPro) {
			if (!bomEntryObjPro.containsKey(dataProperty.getName()))
				continue;
			if ("qtyentry".equals(dataProperty.getName()) || "setupentry".equals(dataProperty.getName())
					|| "subentryentity".equals(dataProperty.getName())
					|| "workstationentry".equals(dataProperty.getName())) {
				continue;
			}
			if ("multilanguagetext".equals(dataProperty.getName())) {
				DynamicObjectCollection newLocCol = setLocaleString(updateBomEntryObj, dataProperty.getName());
				ecoBomEntryObj.set(dataProperty.getName(), newLocCol);
				continue;
			}// 多语言文本类型赋值处理
			ecoBomEntryObj.set(dataProperty.getName(), updateBomEntryObj.get(dataProperty.getName()));
		}
		ecoBomEntryObj.set("acttime", changeEntryObj.get("entryvaliddate"));// 取选择的行信息中的生效日期
		// entrybomentryid keeps the link to the original BOM row, while the ECO row itself gets a
		// new id.
		ecoBomEntryObj.set("entrybomentryid", changeBomEntryId);
		ecoBomEntryObj.set("id", entryId);

		return ecoBomEntryObj;
	}

	/**
	 * 创建子属性信息
	 * 
	 * @param targetEntryObj
	 * @param sourceObj      原来的对象
	 * @param entryNum
	 * @return
	 */
	private DynamicObjectCollection createChildEntry(DynamicObject targetEntryObj, DynamicObject sourceObj,
			String entryNum) {
		// Appends a copy of each source child row to the target's collection of the same name and
		// returns that collection. A new id is set only when at least one property was copied, so
		// a row whose type shares no property with the source keeps the id it was created with.
		DynamicObjectCollection sourceEntryCol = sourceObj.getDynamicObjectCollection(entryNum);
		DynamicObjectCollection tagetEntryCol = targetEntryObj.getDynamicObjectCollection(entryNum);
		int sourceSize = sourceEntryCol.size();
		for (int i = 0; i < sourceSize; i++) {
			DynamicObject newEntryObj = tagetEntryCol.addNew();
			long entryId = ID.genLongId();
			DynamicObject sourceEntryObj = (DynamicObject) sourceEntryCol.get(i);
			DataEntityPropertyCollection targetPropertys = newEntryObj.getDynamicObjectType().getProperties();
			DataEntityPropertyCollection sourcePropertys = sourceEntryObj.getDynamicObjectType().getProperties();
			boolean hasData = false;
			for (IDataEntityProperty dataProperty : targetPropertys) {
				String fieldName = dataProperty.getName();
				if (!sourcePropertys.containsKey(fieldName)) {
					continue;
				}
				if ("multilanguagetext".equals(dataProperty.getName())) {
					DynamicObjectCollection newLocCol = setLocaleString(sourceEntryObj, fieldName);
					newEntryObj.set(fieldName, newLocCol);
					hasData = true;
					continue;
				}// 多语言文本类型赋值处理
				newEntryObj.set(fieldName, sourceEntryObj.get(fieldName));
				hasData = true;
			}

			if (hasData) {
				newEntryObj.set("id", entryId);
			}
		}
		return tagetEntryCol;
	}

	private DynamicObjectCollection setLocaleString(DynamicObject sourceEntryObj, String fieldName) {
		// The field value must be a LocaleDynamicObjectCollection or the cast throws. Each locale
		// row is copied and given a new pkid, so copies do not share row keys with the source.
		LocaleDynamicObjectCollection locCol = (LocaleDynamicObjectCollection) sourceEntryObj.get(fieldName);
		LocaleDynamicObjectCollection newLocCol = new LocaleDynamicObjectCollection();
		for (DynamicObject locObj : locCol) {
			DynamicObject newLocObj = new DynamicObject(locObj.getDynamicObjectType());
			DataEntityPropertyCollection locPros = locObj.getDataEntityType().getProperties();
			for (IDataEntityProperty locProperty : locPros) {
				newLocObj.set(locProperty.getName(), locObj.get(locProperty.getName()));
			}
			newLocObj.set("pkid", Uuid16.create().toString());
			newLocCol.add(newLocObj);
		}
		return newLocCol;
	}

	/**
	 * 创建BOM修改日志
	 * 
	 * @param changeEntrys
	 * @param param
	 * @param bomSet
	 */
	private DynamicObject createLogInfo(DynamicObjectCollection changeEntrys, Map<String, Object> param,
			Set<Entry<Object,DynamicObject>> bomSet) {
		// Builds a log header with the change org, current user, times and updatetype "B". The
		// type comes from the first change row's changetype, and stays unset when there are no
		// rows.
		String changeOrgId = String.valueOf(param.get("changeOrg"));
		DynamicObject batchMFTBomLogDO = BusinessDataServiceHelper.newDynamicObject("pdm_batchmftbomlog");
		RequestContext curUserID = RequestContext.getOrCreate();
		Long userId = curUserID.getCurrUserId();
		batchMFTBomLogDO.set("orgchange", Long.valueOf(changeOrgId));
		batchMFTBomLogDO.set("createorg", Long.valueOf(changeOrgId));
		batchMFTBomLogDO.set("createorg_id", Long.valueOf(changeOrgId));
		batchMFTBomLogDO.set("creator", userId);
		batchMFTBomLogDO.set("modifier", userId);
		batchMFTBomLogDO.set("modifytime", new Date());
		batchMFTBomLogDO.set("createtime", new Date());
		batchMFTBomLogDO.set("createtime", new Date());
		batchMFTBomLogDO.set("updatetype", "B");

		if (changeEntrys.size() > 0) {
			DynamicObject typeDO = (DynamicObject) changeEntrys.get(0);
			String typeStr = MMCUtils.getDynamicObjectStringData(typeDO, "changetype");
			batchMFTBomLogDO.set("type", typeStr);
		}
		// 获取界面选中的字段信息
		List<String> modifyFiledList = JSONArray.parseArray(param.get("modifyFileds").toString(), String.class);
		List<String> changeFiedList = new ArrayList<String>(100);
		for (int i = 0; i < modifyFiledList.size(); i++) {
			String fieldName = modifyFiledList.get(i);
			// 将修改后的字段取出来
			if (StringUtils.contains(fieldName, "_ctrl") || StringUtils.contains(fieldName, "_qty")
					|| StringUtils.contains(fieldName, "_set")) {
				changeFiedList.add(fieldName.substring(0, fieldName.indexOf("_")));
			} else {
				changeFiedList.add(fieldName);
			}
		}
		DynamicObject logEntry = createLogEntry(batchMFTBomLogDO, bomSet, changeFiedList, changeEntrys);
		// createLogEntry returns the header it was given, now filled with one detail row per BOM.
		return logEntry;
	}
	
	private DynamicObject createLogEntry(DynamicObject batchMFTBomLogDO,Set<Entry<Object,DynamicObject>> bomSet,List<String> changeFiedList,DynamicObjectCollection changeEntrys) {
		// Adds one detail row per BOM in bomSet. Status "B" and the error text are used when
		// failedMap has a message for that BOM, status "A" otherwise. The material name is copied
		// locale by locale into the multilingual rows.
		DynamicObjectCollection logDetailEntryDOC = batchMFTBomLogDO.getDynamicObjectCollection("logdetailentry");
		// 循环添加每个BOM的日志明细
		for (Entry<Object, DynamicObject> entry : bomSet) {
			long bomid = Long.parseLong(entry.getKey().toString());
			DynamicObject bomObj = entry.getValue();
			DynamicObject matObj = bomObj.getDynamicObject("materialid");
			DynamicObject auxpObj = bomObj.getDynamicObject("auxproperty");
			DynamicObject logDetailEntry =logDetailEntryDOC.addNew();			
			String msg = failedMap.get(bomid);
			if(msg != null) {//发生错误了
				logDetailEntry.set("changestatus", "B");
			}else {
				logDetailEntry.set("changestatus", "A");
			}			
			logDetailEntry.set("bomid",bomid);
			logDetailEntry.set("bomnum",bomObj.getString("number"));
			logDetailEntry.set("bommaterialnumber",matObj.getString("number"));
			//多语言文本
			Object multiTextObj = logDetailEntry.get("multilanguagetext");
			// Locale rows are added only when the row's multilanguagetext value is a
			// LocaleDynamicObjectCollection; otherwise the value is written back unchanged.
			if(multiTextObj instanceof LocaleDynamicObjectCollection) {
				LocaleDynamicObjectCollection multiTextObjDOC = (LocaleDynamicObjectCollection)multiTextObj;
				OrmLocaleValue materialNameL = (OrmLocaleValue) matObj.get("name");
				materialNameL.keySet().stream().forEach(keyMap -> {
					DynamicObject multiDO = multiTextObjDOC.addNew();
					String value = materialNameL.get(keyMap);
					multiDO.set("localeid", keyMap);
					multiDO.set("bommatername", value);
				});				
			}			
			logDetailEntry.set("multilanguagetext", multiTextObj);
			logDetailEntry.set("bomauxpropertyid", auxpObj==null? Long.valueOf(0L) :auxpObj.getPkValue());
			logDetailEntry.set("exeresult", msg);	
			// Runs once per BOM with the same arguments, writing the header's content fields each
			// time, so the result is the same as one call whenever bomSet is not empty.
			BatchBomPageOPUtils.writeModifyContent(changeFiedList, changeEntrys, batchMFTBomLogDO, "content",
					"savecontent");
		}
		return batchMFTBomLogDO;
	}
	
	
	private static String getOpTypeMsg(String opKey) {
		String tips = "";
		// Maps a change-type code to its localized operation label for messages; an unknown code
		// gives an empty string.
		switch (opKey) {
		case "A":
			tips = ResManager.loadKDString("新增组件", "BatchBomEditBusiness_0", "mmc-pdm-business", new Object[]{});
			break;
		case "B":
			tips = ResManager.loadKDString("修改组件", "BatchBomEditBusiness_1", "mmc-pdm-business", new Object[]{});
			break;
		case "C":
			tips = ResManager.loadKDString("替换组件", "BatchBomEditBusiness_2", "mmc-pdm-business", new Object[]{});
			break;
		case "D":
			tips = ResManager.loadKDString("失效组件", "BatchBomEditBusiness_3", "mmc-pdm-business", new Object[]{});
			break;
		case "E":
			tips = ResManager.loadKDString("删除组件", "BatchBomEditBusiness_4", "mmc-pdm-business", new Object[]{});
			break;
		case "F":
			tips = ResManager.loadKDString("新增选项类", "BatchBomEditBusiness_5", "mmc-pdm-business", new Object[]{});
			break;
		case "G":
			tips = ResManager.loadKDString("删除选项类", "BatchBomEditBusiness_6", "mmc-pdm-business", new Object[]{});
			break;
		case "H":
			tips = ResManager.loadKDString("修改选项类", "BatchBomEditBusiness_7", "mmc-pdm-business", new Object[]{});
			break;

		default:
			break;
		}
		return tips;
	}
	
	

}

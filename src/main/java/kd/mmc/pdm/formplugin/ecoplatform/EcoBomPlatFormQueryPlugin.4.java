package kd.mmc.pdm.formplugin.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EcoBomPlatFormQueryPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

	/**
	 * 校验关联实施号
	 * 校验关联实施号所在行不存在关联主行
	 * @param selectRows
	 * @param opKey
	 */
	private boolean checkSelectDataRefNo(int[] selectRows,String opKey,BeforeDoOperationEventArgs e) {
		StringBuilder message = new StringBuilder();
		int rowIndex;
		int realSeq;
		//保存已选单据行分录的关联实施号，用于校验平台评估
		Set<String> refNoSet= new HashSet<String>(16);
		//已评估或评估中的关联实施号信息
		Set<String> refNoSetA= new HashSet<String>(16);
		//已评估的关联实施号信息
		Set<String> refNoSetB= new HashSet<String>(16);
		//保存当前所选数据中存在的关联主键行信息
		Map<String,Long> keyRowMap = new HashMap<String,Long>(16);
		//保存当前所选数据中存在的关联主键行的实施时间
		Map<String,Date> keyDateMap = new HashMap<String,Date>(16);
		//保存已选单据行中非关联主键行的分录行ID
		Set<Long> noRefEcoEntryIdSet = new HashSet<Long>(16);
		//保存已选单据行中存在关联实施号的分录行ID
		Set<Long> ecoEntryIdSet = new HashSet<Long>(16);
		Date actTime;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String refNo;
		Long ecoEntryId;
		boolean isRefKey;
		boolean isEditRefKey;
		Long keyRowEntryId;
		Map<String,Boolean> hasKeyMap = new HashMap<String,Boolean>(16);
		//用于判断本次提交是否存在连续断点
		Map<Long,String> pMap = new HashMap<Long,String>(16);
		// Maps a reference number to its change BOM ids and each one's change type id.
		Map<String,Map<Long,Long>> refNoEcoTypeMap = new HashMap<String,Map<Long,Long>>(16);
		Date keyRowActTime;
		Set<Long> ecoBomIdSet = new HashSet<Long>(16);
		Long ecoBomId;
		DynamicObject ecoType;
		for(int i = 0;i< selectRows.length;i++){
			rowIndex = selectRows[i];
			// One-based row number for messages: row index 0 is shown as row 1.
			realSeq = rowIndex+1;
			ecoEntryId = this.getLongValue("ecoentryid",rowIndex);
			refNo = this.getStringValue("entryrefno",rowIndex);
			isRefKey = this.getBooleanValue("refkey",rowIndex);
			// 实施时间
			actTime = this.getDateValue("acttime",rowIndex);
			//变更类型
			ecoType = this.getDynamicObjectValue("ecotype",rowIndex);
			ecoBomId = this.getLongValue("ecobomid",rowIndex);
			isEditRefKey = this.isEditRefKey(rowIndex);
			
			//关联主键行必须录入关联实施号
			if(isRefKey && PlatformUtils.isNullString(refNo) && isEditRefKey){
				message.append(String.format(ResManager.loadKDString("\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u4e3a\u5173\u8054\u4e3b\u952e\u884c\uff0c\u4f46\u6ca1\u5f55\u5165\u5173\u8054\u5b9e\u65bd\u53f7\uff0c\u4e0d\u5141\u8bb8\u3002",
						"EcoBomPlatFormQueryPlugin_47", "mmc-pdm-formplugin", new Object[0]),realSeq));
				// The row is skipped, so its other checks do not run and it adds nothing to the
				// sets.
				continue;
			}
			if(!PlatformUtils.isNullString(refNo)) {
				//校验关联实施号对应分录行是否录入实施时间
				if(actTime == null) {
					message.append(String.format(ResManager.loadKDString("\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u5b58\u5728\u5173\u8054\u5b9e\u65bd\u53f7[%2$s]\uff0c\u4f46\u5b9e\u65bd\u65f6\u95f4\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u3002",
							"EcoBomPlatFormQueryPlugin_52", "mmc-pdm-formplugin", new Object[0]),realSeq,refNo));
					continue;
				}
				//校验当前选择的所有变更单中同一关联实施号不存在不同的变更类型
				if(ecoType != null){
					Map<Long,Long> oldEcoBomMap = refNoEcoTypeMap.get(refNo);
					if(oldEcoBomMap == null){
						oldEcoBomMap = new HashMap<>(16);
					}
					// Every entry in this map holds the same change type, because a mismatching
					// row is rejected before it is added. Reading any one value therefore gives
					// the type for this reference number.
					Long oldEcotypeId = getFirstLongValueFromMap(oldEcoBomMap);
					if(!PlatformUtils.isNullLong(oldEcotypeId)){
						if(!oldEcotypeId.equals(ecoType.getLong("id"))){
							message.append(String.format(ResManager.loadKDString("\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u5173\u8054\u5b9e\u65bd\u53f7[%2$s]\u5b58\u5728\u4e0d\u540c\u7684\u53d8\u66f4\u7c7b\u578b\uff0c\u4e0d\u5141\u8bb8\u3002",
									"EcoBomPlatFormQueryPlugin_88", "mmc-pdm-formplugin", new Object[0]),realSeq,refNo));
							// A rejected row never reaches refNoSet, the evaluation sets or the
							// key maps. Later checks only see rows that passed.
							continue;
						}
					}
					// Keyed by change BOM id, so several selected rows of one change BOM share a
					// single entry.
					oldEcoBomMap.put(ecoBomId,ecoType.getLong("id"));
					refNoEcoTypeMap.put(refNo,oldEcoBomMap);
					ecoBomIdSet.add(ecoBomId);
				}

				refNoSet.add(refNo);
				//保存已评估或评估中的关联实施号信息
				if(this.isEstimateStatusB(rowIndex)) {
					refNoSetB.add(refNo);
				} else if(this.isEstimateStatusA(rowIndex)) {
					refNoSetA.add(refNo);
				}
				if(isRefKey) {
					keyRowEntryId = keyRowMap.get(refNo);
					//同一关联实施号存在多个关联主键行,不允许
					if(!PlatformUtils.isNullLong(keyRowEntryId)){
						message.append(String.format(ResManager.loadKDString("\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u7684\u5173\u8054\u5b9e\u65bd\u53f7[%2$s]\u5b58\u5728\u591a\u884c\u5173\u8054\u4e3b\u952e\uff0c\u4e0d\u5141\u8bb8\u3002",
								"EcoBomPlatFormQueryPlugin_48", "mmc-pdm-formplugin", new Object[0]),realSeq,refNo));
						continue;
					}
					keyRowMap.put(refNo, ecoEntryId);
					keyDateMap.put(refNo, actTime);
				}
				else {
					//保存已选单据行中非关联主键行的分录行ID
					noRefEcoEntryIdSet.add(ecoEntryId);
				}
				
				//保存已选单据行中存在关联实施号的分录行ID
				if(isEditRefKey){
					ecoEntryIdSet.add(ecoEntryId);
					// The entry starts as false and is only ever raised to true. Once any selected
					// editable key row exists for the reference number, it stays true.
					if(!hasKeyMap.containsKey(refNo)){
						hasKeyMap.put(refNo, false);
					}
					if(isRefKey && !PlatformUtils.isNullString(refNo)){
						hasKeyMap.put(refNo, true);
					}
				}

				// 选中连续断点的变更单，且关联实施号一致时，不允许
				String entryMode = this.getStringValue("entrymode", rowIndex);
				if ("E".equals(entryMode) || "A".equals(entryMode)) {
					// The row is recorded before its continuity check. A pair of continuous
					// breakpoint rows is therefore caught when the later of the two in selection
					// order is processed.
					pMap.put(ecoEntryId, refNo);
					Set<Long> mftBomEntryIdSet = new HashSet<Long>(16);
					Long mftBomEntryId = this.getLongValue("bomentryid", rowIndex);
					Long ecoId = this.getLongValue("ecoid",rowIndex);
					mftBomEntryIdSet.add(mftBomEntryId);
					// 校验与所有连续断点的变更单的关联实施号一致，是则不允许继续选中这些变更单
					Map<Long, String> chkRefPointMaps = EcoUtils.getRefNoContinuPointEcnData(refNo, mftBomEntryIdSet, ecoId);
					// A conflict with stored breakpoint data takes the first branch. Only when
					// there is none is the check against other selected rows made, so each row
					// reports at most one of these two messages.
					if (chkRefPointMaps != null && chkRefPointMaps.get(mftBomEntryId) != null) {
						String otherEcnNo = chkRefPointMaps.get(mftBomEntryId);
						message.append(String.format(
								ResManager.loadKDString("\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u7684\u5173\u8054\u5b9e\u65bd\u53f7[%2$s]\u4e0e\u8fde\u7eed\u65ad\u70b9\u53d8\u66f4\u5355[%3$s]\u7684\u5173\u8054\u5b9e\u65bd\u53f7\u4e00\u81f4\uff0c\u4e0d\u5141\u8bb8\u3002",
										"EcoBomPlatFormQueryPlugin_85", "mmc-pdm-formplugin", new Object[0]),
								realSeq, refNo, otherEcnNo));
					} else {
						Set<Long> sSet = new HashSet<Long>(16);
						sSet.add(ecoEntryId);
						Map<Long, Set<Long>> pointMap = EcoUtils.getContinuityEcnIdMap(sSet);
						if (pointMap != null) {
							Set<Long> tSet = pointMap.get(ecoEntryId);
							if (tSet != null && !tSet.isEmpty()) {
								for (Long tid : tSet) {
									String tRefNo = pMap.get(tid);
									if (tRefNo != null) {
										if (tRefNo.equals(refNo)) {
											message.append(String.format(
													ResManager.loadKDString(
															"\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u5b58\u5728\u540c\u65f6\u9009\u4e2d\u8fde\u7eed\u65ad\u70b9\u7684\u60c5\u51b5,\u4e14\u5173\u8054\u5b9e\u65bd\u53f7[%2$s]\u4e00\u81f4\uff0c\u4e0d\u5141\u8bb8\u3002",
															"EcoBomPlatFormQueryPlugin_86",
															"mmc-pdm-formplugin", new Object[0]),
													realSeq, refNo));
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Row-level errors from every selected row are gathered before this first report. The
		// stored-data lookups below are not run while any of them stand.
		if(message.length() > 0) {
			this.getView().showTipNotification(message.toString());
			return false;
		}
		//校验关联实施号是否录入关联主键行
		Iterator<Entry<String, Boolean>> keyMaps = hasKeyMap.entrySet().iterator();
		String keyString;
		boolean isKey;
		while(keyMaps.hasNext()) {
			Entry<String, Boolean> keyMap = keyMaps.next();
			keyString = keyMap.getKey();
			isKey = keyMap.getValue();
			if(!isKey){
				// Only reference numbers with no key row among the selected editable rows are
				// looked up in stored data.
				if(!EcoUtils.checkHasRefKey(keyString, ecoEntryIdSet)) {
					message.append(String.format(ResManager.loadKDString("\u5173\u8054\u5b9e\u65bd\u53f7[%1$s]\u4e0d\u5b58\u5728\u5173\u8054\u4e3b\u952e\uff0c\u4e0d\u5141\u8bb8\u3002",
							"EcoBomPlatFormQueryPlugin_70", "mmc-pdm-formplugin", new Object[0]),keyString));
				}
			}
		}
		
		if(message.length() > 0) {
			this.getView().showTipNotification(message.toString());
			return false;
		}
	
		// From here each check stops at its first failure with a single message, unlike the row
		// loops, which collect all errors.
		if(!refNoSet.isEmpty()) {
			//校验已提交评估的关联实施号是否存在评估中或已评估过的数据
			if(!refNoSetA.isEmpty()) {
				Set<String> existEndSet = EcoUtils.checkRefnoIsEnd(refNoSetA, true);
				if(existEndSet != null && !existEndSet.isEmpty()) {
					message.append(String.format(ResManager.loadKDString("\u5173\u8054\u5b9e\u65bd\u53f7%1$s\u5df2\u7ecf\u5b58\u5728\u5904\u4e8e\u8bc4\u4f30\u4e2d\u6216\u8bc4\u4f30\u5b8c\u6210\u7684\u6570\u636e\uff0c\u4e0d\u5141\u8bb8\u3002",
							"EcoBomPlatFormQueryPlugin_49", "mmc-pdm-formplugin", new Object[0]),existEndSet.toString()));
					this.getView().showTipNotification(message.toString());
					return false;
				}
			}
			
			//校验已提交评估的关联实施号是否存在评估完成的数据
			if(!refNoSetB.isEmpty()) {
				Set<String> existEndSet = EcoUtils.checkRefnoIsEnd(refNoSetB, false);
				if(existEndSet != null && !existEndSet.isEmpty()) {
					message.append(String.format(ResManager.loadKDString("\u5173\u8054\u5b9e\u65bd\u53f7%1$s\u5df2\u7ecf\u5b58\u5728\u5904\u4e8e\u8bc4\u4f30\u5b8c\u6210\u7684\u6570\u636e\uff0c\u4e0d\u5141\u8bb8\u3002",
							"EcoBomPlatFormQueryPlugin_55", "mmc-pdm-formplugin", new Object[0]),existEndSet.toString()));
					this.getView().showTipNotification(message.toString());
					return false;
				}
			}
			
			//校验已提交评估的关联实施号是否存在其它关联主键行
			Map<Long,String> otherKeyEntryIdMap = EcoUtils.getRefKeyEntryIdSet(refNoSet);
			if(otherKeyEntryIdMap != null && !otherKeyEntryIdMap.isEmpty()) {
				Long rowKeyEntryId;
				Long rowKeyEntryId2;
				for(Entry<String, Long> rowKeyMaps : keyRowMap.entrySet()) {
					refNo = rowKeyMaps.getKey();
					rowKeyEntryId = rowKeyMaps.getValue();
					
					for(Entry<Long, String> entrys : otherKeyEntryIdMap.entrySet()) {
						rowKeyEntryId2 = entrys.getKey();
						String refNo2 = entrys.getValue();
						if(refNo2.equals(refNo)) {
							// A stored key row is not a conflict if it is this selection's key
							// row, or if it is selected here as a non-key row.
							if((!rowKeyEntryId2.equals(rowKeyEntryId)) && !noRefEcoEntryIdSet.contains(rowKeyEntryId2)) {
								message.append(String.format(ResManager.loadKDString("\u5173\u8054\u5b9e\u65bd\u53f7[%1$s]\u5b58\u5728\u5176\u5b83\u53d8\u66f4\u5355\u4e2d\u7684\u5173\u8054\u4e3b\u952e\u884c\uff0c\u4e0d\u5141\u8bb8\u3002",
										"EcoBomPlatFormQueryPlugin_50", "mmc-pdm-formplugin", new Object[0]),entrys.getValue()));
								this.getView().showTipNotification(message.toString());
								return false;
							}
						}
					}
					
				}
			}
			//校验同一关联实施号下的变更类型是否与历史变更类型一致
			Map<String,Map<Long,Long>> refNoEcoTypeMap2 = EcoUtils.getRefnoEcoTypeMap(refNoSet,ecoBomIdSet);
			if(refNoEcoTypeMap2 != null && !refNoEcoTypeMap2.isEmpty()){
				Iterator<Entry<String, Map<Long, Long>>> refNoEcoTypeMap2s = refNoEcoTypeMap2.entrySet().iterator();
				while(refNoEcoTypeMap2s.hasNext()) {
					Entry<String, Map<Long, Long>> refNoEcoTypeMap2sEntry = refNoEcoTypeMap2s.next();
					refNo = refNoEcoTypeMap2sEntry.getKey();
					Map<Long, Long> ecoBomDataMap = refNoEcoTypeMap.get(refNo);
					// A reference number whose selected rows carried no change type has nothing to
					// compare against.
					if(ecoBomDataMap == null){
						continue;
					}
					Long currentEcoTypeId = getFirstLongValueFromMap(ecoBomDataMap);
					Long ecoTypeId;
					Map<Long, Long> ecoBomDataMap2 = refNoEcoTypeMap2sEntry.getValue();
					Iterator<Entry<Long, Long>> ecoBomDataMap2s = ecoBomDataMap2.entrySet().iterator();
					while(ecoBomDataMap2s.hasNext()){
						Entry<Long, Long> ecoBomDataMap2sEntry = ecoBomDataMap2s.next();
						ecoBomId = ecoBomDataMap2sEntry.getKey();
						ecoTypeId = ecoBomDataMap2sEntry.getValue();
						// Null or zero stored types are ignored. Change BOMs already in the
						// selection are skipped, since they were compared in the row loop.
						if(ecoTypeId != null && !ecoTypeId.equals(0L)){
							if(!currentEcoTypeId.equals(ecoTypeId) && !ecoBomDataMap.containsKey(ecoBomId)) {
								message.append(String.format(ResManager.loadKDString("\u5173\u8054\u5b9e\u65bd\u53f7[%1$s]\u5bf9\u5e94\u7684\u53d8\u66f4\u7c7b\u578b\u4e0d\u552f\u4e00\uff0c\u4e0d\u5141\u8bb8\u3002",
										"EcoBomPlatFormQueryPlugin_89", "mmc-pdm-formplugin", new Object[0]),refNo));
								this.getView().showTipNotification(message.toString());
								return false;
							}
						}
					}
				}
			}

		}

		//校验各关联实施号下的实施时间是否一致
		Map<String,Date> dbRefNoActtimeMap = EcoUtils.getRefEcoBomKeyActtime(refNoSet);
		for(int i = 0;i< selectRows.length;i++){
			rowIndex = selectRows[i];
			realSeq = rowIndex+1;
			refNo = this.getStringValue("entryrefno",rowIndex);
			isRefKey = this.getBooleanValue("refkey",rowIndex);
			actTime = this.getDateValue("acttime",rowIndex);
			// Key rows supply the reference time and are not compared against themselves.
			if(PlatformUtils.isNullString(refNo) || isRefKey){
				continue;
			}
			if(!this.isAuditStatus(null,rowIndex)){
				continue;
			}
			// A key row in the current selection takes precedence over the stored key row time.
			keyRowActTime = keyDateMap.get(refNo);
			if(keyRowActTime == null){
				keyRowActTime = dbRefNoActtimeMap.get(refNo);
			}
			if(keyRowActTime != null) {
				// Compares the two times at whole-second precision through the formatted text, so
				// 10:00:00.100 and 10:00:00.900 count as equal. actTime cannot be null here,
				// because any row with a reference number and no time already failed the first
				// gate.
				if(!sdf.format(actTime).equals(sdf.format(keyRowActTime))) {
					message.append(String.format(ResManager.loadKDString("\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u5b58\u5728\u5173\u8054\u5b9e\u65bd\u53f7[%2$s]\uff0c\u4f46\u5b9e\u65bd\u65f6\u95f4[%3$s]\u4e0d\u7b49\u4e8e\u5173\u8054\u4e3b\u952e\u884c\u7684\u5b9e\u65bd\u65f6\u95f4[%4$s]\u3002",
							"EcoBomPlatFormQueryPlugin_53", "mmc-pdm-formplugin", new Object[0]),realSeq,refNo,sdf.format(actTime),sdf.format(keyRowActTime)));
				}
			}
		}
		if(message.length() > 0) {
			this.getView().showTipNotification(message.toString());
			return false;
		}
		return true;
	}

}

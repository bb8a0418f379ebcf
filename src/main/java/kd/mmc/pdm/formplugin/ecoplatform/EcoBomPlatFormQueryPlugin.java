/*
 * Backs a report form over engineering-change rows, where each grid row pairs a product line of a
 * change bill with one of its component (ECOBOM) entries. propertyChanged links the filter fields
 * and copies an edited value to related grid rows. beforeDoOperation checks the selected rows for
 * each operation, and afterDoOperation locks the selected bills, then saves changes or runs the
 * operation and refreshes the grid. The page cache is shared state: the "isIgnoreChangeListener"
 * flag stops propertyChanged from re-entering while helpers write rows, and confirm dialogs store
 * a row index and values there for confirmCallBack to read back. saveData compares grid values
 * with freshly loaded database copies and writes bills, ECOBOM entries and change logs in one
 * transaction, with batch SQL on the "scm" route.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.mmc.pdm.business.ecoplatform.ActTimeBean;
import kd.mmc.pdm.business.ecoplatform.ActTimeValidataBusiness;
import java.util.Iterator;
import java.util.Map.Entry;
import kd.bos.form.MessageTypes;
import kd.bos.param.ParameterReader;
import kd.mmc.pdm.formplugin.eco.ECNAfterAuditUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import java.text.ParseException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.user.UserServiceHelper;
import com.alibaba.fastjson.JSONObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.MutexHelper;
import kd.mmc.pdm.common.util.PdmParamSetHelper;
import kd.mmc.pdm.business.ecoplatform.ext.AbstractEstimateEndExtPlugin;
import kd.mmc.pdm.business.ecoplatform.ext.EcoEstimateStatusUpdateUtils;

/**
 * Query plugin of the BOM engineering-change platform: field-change linkage,
 * click handling and hyperlink handling of the platform entry grid.
 * <p>
 * BOM变更平台查询
 * <p>
 * Row checks over the report's selected rows. Every row number shown to the user is the row index
 * plus one.
 * <p>
 * 模块           :PDM—工程变更
 * 单据           :ECO平台
 * 功能说明       :BOM变更平台
 * <p>
 * Report plugin for the ECO/BOM platform that checks selected report rows against the stored
 * change bills and ECOBOM entries, and writes adjusted valid dates back.
 */
public class EcoBomPlatFormQueryPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener
{
	/**
	 * Logger for JSON parse failures, the generated extension SQL text, and the start, end and
	 * timing of the estimate-end extension class.
	 */
	private static final Log log = LogFactory.getLog(EcoBomPlatFormQueryPlugin.class);
	
	private static final String EDIT = "modify";
	
	private static final int MAX_UPDATE_ROW = 100;
	
	/**
	 * Callback id of the confirm shown when a change type turns off its act-time adjustment;
	 * confirmCallBack matches the literal "ecotypechange" case-insensitively, so the two must stay
	 * equal.
	 */
	private static final String ECOTYPE_CHANGE_CHAR = "ecotypechange";
	
	/**
	 * Callback id for the auto-adjust confirm; confirmCallBack matches "autoAdjustActTime"
	 * case-insensitively and then re-invokes the save or update-BOM operation.
	 */
	private static final String AUTOADJUSTACTTIME = "autoAdjustActTime";
	
	
	/**
	 * Database route used by execSql and by the two batch updates in saveData, which all write to
	 * the ECOBOM entry table.
	 */
	public static final DBRoute scmDBRoute = new DBRoute("scm");
	
	/**
	 * Parameter order is new flag value, header id, group number, then the entry id to leave
	 * alone. saveData passes {"0", ecoBomId, groupNo, entryId}, so marking one row as group key
	 * clears the flag on every other row of that group.
	 */
	private static final String updateSql1 = " update t_fmm_ecobomentry set fgroupkey = ? where fid = ? and fentrygroupnos = ? and fentryid  <> ? ";
	
	/**
	 * Same idea for the reference key: parameters are new flag value, reference number, and the
	 * entry id to keep. Rows whose estimate status is C are not touched.
	 */
	private static final String  updateSql2  = " update t_fmm_ecobomentry set frefkey = ? where fentryrefnos = ? and fentryid  <> ? and festimatestatus <> 'C' ";
	
	/**
	 * Fields that afterOpRefreshBill reloads from the database and repaints after an operation
	 * succeeds; updateRowDataById writes the same three fields.
	 */
	private static final String[] fieldArray = {"billstatus", "auditdate", "ecotype"};

	/**
	 * 不实时更新有效期的分录实施方式(B、E)
	 */
	private static final List<String> values = Arrays.asList("B", "E");
	
	
	
	/**
	 * Hyperlink clicks in the grid go to hyperLinkClick and the four paging buttons go to click;
	 * without this the handlers below never run.
	 */
	@Override
	public void registerListener(EventObject e) 
	{
		super.registerListener(e);
		
		// The grid lookup can return null, so the listener is added only when the control exists.
		EntryGrid creditorgrid = (EntryGrid) this.getControl("entryentitys");
		if(creditorgrid != null)
		{
			creditorgrid.addHyperClickListener(this);
		}
    	// These keys must match the case labels in click(); any other key falls to its default
    	// branch and does nothing.
    	this.addClickListeners(new String[] {"head", "front", "back", "atlast"});
	}

	/**
	 * Dispatches on the changed field's name. Only the first ChangeData entry is read, so when one
	 * event carries many rows only the first row's old value, new value and index are used.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e){
		
		// Helpers that write several rows set this flag to "true" first and back to "false" after,
		// so their own setValue calls do not re-enter here and spread again.
		Object isIgnoreChangeListener = this.getPageCache().get("isIgnoreChangeListener");
		if("true".equals(isIgnoreChangeListener)){
			return;
		}
		
		String name = e.getProperty().getName();
		
		ChangeData[] changeData = e.getChangeSet();
		/*值修改前*/
		Object oldValue = changeData[0].getOldValue();
		/*值修改后*/
		Object newValue = changeData[0].getNewValue();
		/*值修改所在行*/
		int rowIndex = changeData[0].getRowIndex();
		/*bom变更单 修改联动*/
		if("bomecofrom_filter".equals(name))
		{
			// More than one source bill makes a single target meaningless, so the target is
			// cleared and locked. Exactly one bill copies that bill into the target and unlocks
			// it. None clears the target and unlocks it.
			MulBasedataDynamicObjectCollection strs = (MulBasedataDynamicObjectCollection) newValue;
			if(strs != null && strs.size() >1){
				this.getModel().setValue("bomecoto_filter", null);
				this.getView().setEnable(Boolean.FALSE, new String[]{"bomecoto_filter"});
				this.getView().updateView("bomecoto_filter");
			}else if(strs != null && strs.size() == 1){
				this.getModel().setValue("bomecoto_filter", null);
				DynamicObject dynamicObject = strs.get(0);
				// Each item of a multi-select base-data collection wraps the chosen record under
				// "fbasedataid".
				DynamicObject bomecof7 = dynamicObject.getDynamicObject("fbasedataid");
				this.getModel().setValue("bomecoto_filter", bomecof7);
				this.getView().setEnable(Boolean.TRUE, new String[]{"bomecoto_filter"});
				this.getView().updateView("bomecoto_filter");
			}else{
				this.getModel().setValue("bomecoto_filter", null);
				this.getView().setEnable(Boolean.TRUE, new String[]{"bomecoto_filter"});
				this.getView().updateView("bomecoto_filter");
			}
			
		}
		/*产品信息 修改联动*/
		else if("materialinfofrom_filter".equals(name))
		{
			// Same pattern as the bill filter. With one entry, or with none (getFirstId then gives
			// 0), the id is loaded from the material cache and copied into the target field, which
			// is enabled again.
			DynamicObjectCollection col = (DynamicObjectCollection) newValue;
			if(col != null&& col.size() > 1){
				this.getModel().setValue("materialinfoto_filter", null);
				this.getView().setEnable(Boolean.FALSE, new String[]{"materialinfoto_filter"});
			}else{
				Long id = getFirstId(col);
				DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, "bd_material");
				this.getModel().setValue("materialinfoto_filter", obj);
				this.getView().setEnable(Boolean.TRUE, new String[]{"materialinfoto_filter"});
			}
		}
		/*产品 修改联动*/
		else if("materialfrom_filter".equals(name))
		{
			DynamicObjectCollection col = (DynamicObjectCollection) newValue;
			if(col != null&& col.size() > 1){
				this.getModel().setValue("materialto_filter", null);
				this.getView().setEnable(Boolean.FALSE, new String[]{"materialto_filter"});
			}else{
				Long id = getFirstId(col);
				DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, "bd_material");
				this.getModel().setValue("materialto_filter", obj);
				this.getView().setEnable(Boolean.TRUE, new String[]{"materialto_filter"});
			}
		}
		/*特征类型 修改联动*/
		else if("featurefrom_filter".equals(name))
		{
			// Feature-type filter follows the same rule, but loads from the feature-type entity.
			DynamicObjectCollection col = (DynamicObjectCollection) newValue;
			if(col != null&& col.size() > 1){
				this.getModel().setValue("featureto_filter", null);
				this.getView().setEnable(Boolean.FALSE, new String[]{"featureto_filter"});
			}else{
				Long id = getFirstId(col);
				DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_featuretype");
				this.getModel().setValue("featureto_filter", obj);
				this.getView().setEnable(Boolean.TRUE, new String[]{"featureto_filter"});
			}
		}
		//变更类型修改时同时修改整行的变更类型
		else if("ecotype".equals(name))
		{
			//begin 变更类型中参数修改 提示 实施时间并且更新
			if(newValue!=null&&oldValue!=null){
				// Runs only when both the old and the new change type exist. If the new type turns
				// act-time adjustment off while the old one allowed it, the change is put on hold
				// and the user is asked first.
				IPageCache pc = this.getPageCache();
				DynamicObject oldEcoType = (DynamicObject)oldValue;
				DynamicObject newEcoType =(DynamicObject)newValue;
				boolean adjustActTimeOld = ((DynamicObject)oldValue).getBoolean("adjustacttime");
				boolean adjustActTimeNew = ((DynamicObject)newValue).getBoolean("adjustacttime");
				if((!adjustActTimeNew)&&adjustActTimeOld){
					// confirmCallBack reads these three keys back as text, parses them, and then
					// spreads either the old or the new type.
					pc.put("ecotype",String.valueOf(oldEcoType.getPkValue()));
					pc.put("ecotypenew",String.valueOf(newEcoType.getPkValue()));
					pc.put("ecotype-row",String.valueOf(rowIndex));
					
					String number = newEcoType.getString("number");
					String msgInfo = String.format(ResManager.loadKDString("%s变更类型对应【允许实施调整时间】字段已经变化，" +
							"是否把组件实施时间更新为产品信息生效时间？", "EcoBomPlatFormQueryPlugin_22", 
							"mmc-pdm-formplugin", new Object[0]),number);
					this.getView().showConfirm(msgInfo, MessageBoxOptions.YesNo,new ConfirmCallBackListener(ECOTYPE_CHANGE_CHAR));
	                // Skips spreading for now; confirmCallBack spreads the change once the user
	                // answers.
	                return;
				}
			}
			//end 变更类型中参数修改 提示 实施时间并且更新
			DynamicObject newEcoType = (DynamicObject)newValue;
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
			
			int [] selectRows = entryGrid.getSelectRows();
			
			// Rows that share this product-line id belong to the same line of one change bill, and
			// all of them take the new type.
			Long ecopentryid = getLongValue("ecopentryid", rowIndex);
			
			String[] filedArray = new String[]{"ecotype"};
			Object[] valueArray = new Object[]{newEcoType};

			// First pass sets the type on each row with the same product-line id, the edited row
			// included. Second pass sets it on every other selected row. Example: rows 1 and 4
			// share the line and rows 4 and 9 are selected while row 4 is edited; rows 1, 4 and 9
			// all end with the new type.
			updateSameRowDataByPentry(selectRows, ecopentryid, filedArray, valueArray);
			updateSameRowDataBySelect(selectRows, filedArray, valueArray, rowIndex);

		}
		/*实施时间修改*/
		else if("acttime".equals(name)){
			// An act-time edit only copies into the valid date of the same row (see
			// updateOtherByActtime); it is not spread to other rows.
			Object acttime = newValue;	
			updateOtherByActtime(acttime, rowIndex);
		}
		/*生效日期修改*/
		else if("pentryvaliddate".equals(name))
		{
			// OldValue为null,通过脚本设置生效时间，不要给用户提示
			if(newValue != null && oldValue != null && !newValue.equals(oldValue) ){
				// Reached only when both old and new dates exist and differ. A null old value
				// means code set the date, so there is no prompt.
				SimpleDateFormat sdf;
				IPageCache pc;
				boolean isAddStatus = isAddStatus(null, rowIndex);
				// For draft bills (status A) the change goes straight to the database and deletes
				// non-added component entries, so the user must confirm first. Other statuses only
				// update grid rows.
				if(isAddStatus){
					// Dates go into the page cache as text in this pattern, and confirmCallBack
					// parses them with the same pattern. Anything finer than seconds is lost.
					sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					pc = this.getPageCache();
					pc.put("entryvaliddate",sdf.format(newValue));
					pc.put("oldentryvaliddate",sdf.format(oldValue));
					pc.put("entryvaliddate-row",String.valueOf(rowIndex));
					String number = getStringValue("billno", rowIndex);
					String msgInfo = String.format(ResManager.loadKDString("%1$s工程变更单，产品分录第[%2$s]行，修改[生效时间]，会自动删除该产品分录对应的组件分录中非新增的组件，确定修改？", "EcoBomPlatFormQueryPlugin_95", 
							"mmc-pdm-formplugin", new Object[0]),number,rowIndex+1);
	                this.getView().showConfirm(msgInfo, MessageBoxOptions.YesNo,new ConfirmCallBackListener("pentryvaliddate"));
	                return;
				}
				pentryValidDateChangeUpdate((Date) newValue, rowIndex);
            }
		}
	/*修改待消耗数量*/
		else if("tranqty".equals(name))
		{
			 // A null quantity counts as zero. A quantity below the consumed quantity is refused
			 // and the old value is restored.
			 BigDecimal tranqty = newValue == null? BigDecimal.ZERO : (BigDecimal) newValue;
			 BigDecimal useqty = getBigDecimalValue("useqty", rowIndex);
			 useqty = useqty == null ? BigDecimal.ZERO : useqty;
			 //待消耗数量小于已消耗数量，则进行数量还原
			 if(tranqty.compareTo(useqty)<0){
				String msgInfo = ResManager.loadKDString("待消耗数量不允许小于已消耗数量.", "EcoBomPlatFormQueryPlugin_56", 
						"mmc-pdm-formplugin", new Object[0]);
					this.getView().showTipNotification(msgInfo);
					// The flag wraps the restore so that writing the old value does not run this
					// branch again.
					this.getPageCache().put("isIgnoreChangeListener","true");
					this.setValue("tranqty", oldValue,rowIndex);
					this.getPageCache().put("isIgnoreChangeListener","false");
				return;
			 }
			 // Remainder is quantity to consume minus consumed quantity. Example: tranqty 8,
			 // useqty 3 gives remainder 5.
			 setValue("remainderqty", tranqty.subtract(useqty), rowIndex);
			 if(BigDecimal.ZERO.compareTo(tranqty) != 0){
				 // Progress is consumed divided by total, as a percentage with 2 decimals rounded
				 // half up. Example: 3 of 8 gives 37.50. MathContext(12) stops non-terminating
				 // quotients such as 100/3 from throwing. A zero total clears progress to avoid
				 // dividing by zero.
				 setValue("progress", useqty.multiply(new BigDecimal("100")).divide(tranqty,new MathContext(12)).setScale(2, RoundingMode.HALF_UP), rowIndex);
			 }else{
				 setValue("progress", null, rowIndex);
			 }
			 
			
		}
		/*关联实施号*/
		else if("entryrefno".equals(name))
		{
			// A null reference number counts as an empty string.
			String refNo = newValue == null ? "" : ((String)newValue);
			
			// Only rows not yet estimated to status C are checked against stored data. Status A
			// rejects numbers already in evaluation or done (flag true), status B rejects numbers
			// already done (flag false), and any other status skips the lookup.
			if(!PlatformUtils.isNullString(refNo) && isUnEstimateStatus(rowIndex)){
				Set<String> refNoSet = new HashSet<String>(16);
				refNoSet.add(refNo);
				Set<String> existsSet = null;
				if(isEstimateStatusA(rowIndex)){
					 existsSet = EcoUtils.checkRefnoIsEnd(refNoSet, true);
				} else if (isEstimateStatusB(rowIndex)){
					existsSet = EcoUtils.checkRefnoIsEnd(refNoSet, false);
				}
				
				if( existsSet != null && !existsSet.isEmpty()){
					String msgInfo = "";
					if(isEstimateStatusA(rowIndex)){
						msgInfo = String.format(ResManager.loadKDString("关联实施号%s已经存在评估中或评估完成的数据，本次不允许录入.", "EcoBomPlatFormQueryPlugin_42", 
								"mmc-pdm-formplugin", new Object[0]),existsSet.toString());
					}else if(isEstimateStatusB(rowIndex)){
						msgInfo = String.format(ResManager.loadKDString("关联实施号%1$s已经存在处于评估完成的数据，不允许.", "EcoBomPlatFormQueryPlugin_55", 
								"mmc-pdm-formplugin", new Object[0]),existsSet.toString());
					
					}
					this.getView().showTipNotification(msgInfo);
					// The flag wraps the restore so that resetting the field does not trigger this
					// check again.
					this.getPageCache().put("isIgnoreChangeListener","true");
					this.setValue("entryrefno", oldValue,rowIndex);
					this.getPageCache().put("isIgnoreChangeListener","false");
					return;
				}
			}
			
			// The new number is copied to every selected row except the edited one. An empty or
			// C-status number is copied without any check.
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
			int [] selectRows = entryGrid.getSelectRows();
			String[] filedArray = new String[]{"entryrefno"};
			Object[] valueArray = new Object[]{newValue};
			updateSameRowDataBySelect(selectRows, filedArray, valueArray, rowIndex);
		}
		/*分组号*/
		else if("entrygroupno".equals(name))
		{
			String groupNo = newValue == null ? "" : ((String)newValue);
			
			// Group numbers are copied to the other selected rows with no validation here; the
			// group rules run in checkSelectDataGroupNo before save.
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
			int [] selectRows = entryGrid.getSelectRows();
			
			String[] filedArray = new String[]{"entrygroupno"};
			Object[] valueArray = new Object[]{newValue};
			updateSameRowDataBySelect(selectRows, filedArray, valueArray, rowIndex);
		}
		/*关联实施号勾选*/
		else if("refkey".equals(name))
		{
			// The new value is unboxed directly, so this branch expects a Boolean. Only one row
			// per reference number may be the reference key.
			boolean isRefKey = ((Boolean)newValue).booleanValue();
			String refNo = getStringValue("entryrefno", rowIndex);
			if(isRefKey && !PlatformUtils.isNullString(refNo)){
				EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
				int [] selectRows = entryGrid.getSelectRows();
				/*同一关联实施号的其他行取消勾选*/
				String[] filedArray = new String[]{"refkey"};
				Object[] valueArray = new Object[]{false};
				// updateKeyUnSelectByRefNo also sets and clears this flag itself; setting it here
				// as well keeps the flag up for the whole call.
				this.getPageCache().put("isIgnoreChangeListener","true");
				// Clears the key flag on other rows that share this reference number, are not
				// status C and use entry mode A or E.
				updateKeyUnSelectByRefNo(selectRows, refNo, filedArray, valueArray, rowIndex);
				this.getPageCache().put("isIgnoreChangeListener","false");
			}
		}
		/*组勾选操作*/
		else if("groupkey".equals(name))
		{
			// Only one row per product line and group number may be the group key; checking one
			// clears the rest.
			boolean isGroupKey = ((Boolean)newValue).booleanValue();
			String groupNo = getStringValue("entrygroupno", rowIndex);
			Long ecoPentryId = getLongValue("ecopentryid", rowIndex);
			if(isGroupKey && !PlatformUtils.isNullString(groupNo)){
				EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
				
				entryGrid.getSelectRows();
				
				/*同一分组号的其他行取消勾选*/
				String[] filedArray = new String[]{"groupkey"};
				Object[] valueArray = new Object[]{false};
				
				this.getPageCache().put("isIgnoreChangeListener","true");
				// Scans all grid rows except the edited one. The helper does nothing when group
				// numbers are disabled by parameter.
				updateSameRowDataByGroupNo(groupNo, ecoPentryId, filedArray, valueArray, rowIndex);
				this.getPageCache().put("isIgnoreChangeListener","false");
			}
		}
		else if("pageindex".equals(name))
		{
			// Page index changes reload the grid page through the query helper.
			PlatFormQueryDataHelper.toPageIndex(this.getView(), (AbstractFormDataModel) this.getModel(), (Integer) this.getModel().getValue("pageindex"));
		}
		else if("pagesize".equals(name))
		{
			if(newValue != null){
				// The page-size value arrives as text (a combo value), so it is parsed to an int
				// before paging.
				int pagesize = Integer.parseInt((String) newValue);
				PlatFormQueryDataHelper.toPageSize(this.getView(), (AbstractFormDataModel) this.getModel(), pagesize);
			}
		}else if("createtimeselect".equals(name)){
			String dataType = (String)newValue;
			// Option "D" resets the create-time range; initCreateRange sets both ends to the
			// current moment.
			if("D".equals(dataType)){
				initCreateRange();
			}
		}
	}
	
	/**
	 * Entry modes B and E keep their own valid date, so only other modes copy the act time into
	 * it. Example: mode A takes the new act time as its valid date, while mode E stays unchanged.
	 */
	public void updateOtherByActtime(Object newValue,int rowIndex){
		String entrymode = getStringValue("entrymode", rowIndex);
		if(!values.contains(entrymode)){
			setValue("entryvaliddate", newValue, rowIndex);
			// Repaints just that cell of the given row, because the model change alone does not
			// refresh the grid.
			this.getView().updateView("entryvaliddate",rowIndex,0);
		}
	}
	
	/**
	 * Stops the query and shows a tip when no change organization is chosen, since the data is
	 * scoped by organization.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam param)
    {
		if(verifyOrgisNull()){
			this.getView().showTipNotification(ResManager.loadKDString("请先录入变更组织。",
	        		"PdmBomEcoRptPlugin_0", "mmc-pdm-formplugin", new Object[0]));
	        return false;
		}
        return super.verifyQuery(param);
    }

	/**
	 * Only the two bill filter fields are handled: the "from" field opens a multi-select list and
	 * the "to" field a single-select list.
	 */
	@Override
	public void beforeClick(BeforeClickEvent e)
	{
		super.beforeClick(e);
		if(e == null || e.getSource() == null)
		{
			return;
		}
		Control source = (Control)e.getSource();
		String fieldKey = source.getKey();
		
		//BOM变更单
		if("bomecofrom_filter".equals(fieldKey) || "bomecoto_filter".equals(fieldKey))
		{
			boolean isMultiSelect = !"bomecoto_filter".equals(fieldKey) ? true: false;
			setPdmBomEcoFilter(e, fieldKey, isMultiSelect);
		}
	}

	/**
	 * "changedetails" opens the change log list and "billno" opens the change bill; other
	 * hyperlink columns are ignored.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) 
	{
		if(e == null || e.getFieldName() == null)
		{
			return;
		}
		String fieldName = e.getFieldName();
		//查看变更记录
		if("changedetails".equals(fieldName))
		{
			toPdmEcoLogView(e);
		}else if("billno".equals(fieldName))
		{
			toPdmBomEcoBillView(e);
		}
	}

	/**
	 * Any failure sets message and shows it once at the end; a successful open leaves message
	 * empty, so nothing is shown.
	 */
	private void toPdmBomEcoBillView(HyperLinkClickEvent e) {
		
		int rowIndex = e.getRowIndex() ;
		String message = "";
		DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentitys", rowIndex);
		if(dynamicObject == null ){
			 message = ResManager.loadKDString("查询分录对象为空，无数据，请核对.",
			"EcoBomPlatFormQueryPlugin_01", "mmc-pdm-formplugin", new Object[0]);
			
		}else{
			Long billId = dynamicObject.getLong("ecoid");
			// A missing or zero bill id cannot be opened, so the user gets a tip instead.
			if(billId!=null && !billId.equals(0L)){
				// Checking that the bill exists turns a bill deleted since the query into a tip
				// instead of a failing page.
				boolean isExists = PlatformUtils.checkBillExist(billId);
				if(isExists){
					OperationStatus value = OperationStatus.EDIT;
					// Audited bills (status C) open read-only; every other status opens for
					// editing.
					if("C".equals(dynamicObject.getString("billstatus"))){
						value = OperationStatus.VIEW;
					}
					PlatformUtils.openBillInfoShowPage("pdm_bom_eco", billId,this.getView(),value);
				}else{
					message = ResManager.loadKDString("工程变更单已经不存在，可能已被删除，请刷新重试.",
					"EcoBomPlatFormQueryPlugin_02", "mmc-pdm-formplugin", new Object[0]);
				}
			
			}else{
				 message = ResManager.loadKDString("查询分录行的变更单ID为空，无法查询.",
				"EcoBomPlatFormQueryPlugin_03", "mmc-pdm-formplugin", new Object[0]);
			}
			
		}
		if(!StringUtils.isEmpty(message)){
			this.getView().showTipNotification(message);
		}
	}

    /**
     * Opens the change-log list in a new main tab, filtered to the row's bill and its component
     * entry. A missing row does nothing.
     */
    private void toPdmEcoLogView(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryRowEntity("entryentitys", rowIndex);
        if (dynamicObject == null) {
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("pdm_eco_log");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter listFilter = new ListFilterParameter();

        Long ecobomid = dynamicObject.getLong("ecoid");
        Long ecobomentryid = dynamicObject.getLong("ecoentryid");

        // The log's header bill id and the log entry's ECOBOM entry id must both match, so only
        // the history of this component is listed.
        QFilter qFilter = new QFilter("bomecoid", "=", ecobomid);
        qFilter.and(new QFilter("entryentity.ecobomentryid", "=", ecobomentryid));

        listFilter.setFilter(qFilter);
        listShowParameter.setListFilterParameter(listFilter);

        this.getView().showForm(listShowParameter);
    }

    /**
     * 设置BOM变更控制在变更组织范围内
     */
    private void setPdmBomEcoFilter(BeforeClickEvent evt, String fieldKey, boolean isMultiSelect) {
        // Without a change organization the click is cancelled, so the bill list never opens
        // unscoped.
        DynamicObjectCollection orgValues = (DynamicObjectCollection) this.getModel().getValue("org_filter");

        if (orgValues == null || orgValues.isEmpty()) {
            evt.setCancel(true);
            String description = ResManager.loadKDString("请先录入变更组织。", "PdmBomEcoRptPlugin_0", "mmc-pdm-formplugin");
            this.getView().showTipNotification(description);
            return;
        }

        ListShowParameter listShowParameter = (ListShowParameter) ShowFormHelper.createShowListForm("pdm_bom_eco", isMultiSelect);

        // The field key is used as the close-callback action id.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));

        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();

        // Restricts the list to bills of the chosen organizations, using the ids of the selected
        // organization records.
        filters.add(new QFilter("org", "in", orgValues.stream().map(m -> m.getLong("fbasedataid.id")).collect(Collectors.toSet())));

        this.getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        evt.getReturnData();
        if ("pdm_effectorderprogress".equalsIgnoreCase(actionId)) {
            String opexception = (String) this.getView().getPageCache().get("opexception");
            if (!StringUtils.isEmpty(opexception)) {
                this.getView().showTipNotification(opexception);
            } else {
                List<Map<String, Object>> gridList = getCacheGridList();
                if (PlatformUtils.isNullList(gridList)) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有找到存在差异的组件数据.", "EcoBomPlatFormQueryPlugin_41", "mmc-pdm-formplugin"));
                    return;
                }

                Map<String, Object> map = new HashMap<String, Object>(16);
                // The grid list is passed to the order form as JSON text.
                map.put("gridLists", JSONArray.toJSONString(gridList));
                // Here the entry ids arrive as text from the page cache, whereas the direct path
                // in doAfterUpdateOrderData passes a Set.
                map.put("entrys", getCacheEntrys());
                showEffectOrderFrom(map);
            }
        }
    }

    /**
     * An empty or missing cache value gives an empty list; otherwise the JSON array text is parsed
     * into a list of maps.
     */
    private List<Map<String, Object>> getCacheGridList() {
        String jsonString = getPageCache().get("pc_gridlistjsonstring");
        if (StringUtils.isEmpty(jsonString)) {
            return new ArrayList<>(16);
        }
        return (List) JSONArray.parseArray(jsonString);
    }

    /**
     * Returns the text form of the entry-id set written by setCacheEntrys, for example "[101,
     * 102]".
     */
    private String getCacheEntrys() {
        return getPageCache().get("pc_ecoBomEntryIdSet");
    }

    private void setCacheEntrys(String entrys) {
        getPageCache().put("pc_ecoBomEntryIdSet", entrys);
    }

    /**
     * A null or empty list stores an empty string, which getCacheGridList reads back as an empty
     * list.
     */
    private void setCacheGridList(List<Map<String, Object>> gridList) {
        if (PlatformUtils.isNullList(gridList)) {
            getPageCache().put("pc_gridlistjsonstring", "");
            return;
        }
        // The list is stored as JSON text because the page cache holds strings only.
        String jsonString = JSONArray.toJSONString(gridList);
        getPageCache().put("pc_gridlistjsonstring", jsonString);
    }

    /**
     * Required by the F7 listener interface; no filter is applied before base-data selection.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    /**
     * Fills the default organization, and hides the group-number columns when the parameter
     * disables group numbers.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initOrg();
        if(this.isDisableGroupNo()){
            this.getView().setVisible(false,"entrygroupno","groupkey");
        }
    }

    /**
     * True when the organization filter is null or has no entries; verifyQuery,
     * initDefaultQueryParam and the bill picker rely on it.
     */
    public boolean verifyOrgisNull() {
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org_filter");
        return org == null || org.isEmpty();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // Runs the first search automatically only when an organization was filled by default, so
        // the grid is not queried unscoped.
        if (!verifyOrgisNull()) {
            ReportFilter rptFilter = (ReportFilter) this.getControl("reportfilterap");
            rptFilter.search();
        }
    }

    /**
     * Fills the grid page through the shared query helper; beforeQuery calls it on every query.
     */
    public void querydata() {

        PlatFormQueryDataHelper.fillDatas(this.getView(), (AbstractFormDataModel) getModel());
    }

    /**
     * 取多选基础资料集合中第一个的id，没有时返回0
     */
    private static Long getFirstId(DynamicObjectCollection coll) {
        // Reads the base-data id of the first selected item only; an empty or null collection
        // gives 0.
        if (coll != null && coll.size() > 0) {
            return ((DynamicObject) coll.get(0)).getLong("fbasedataid.id");
        }
        return 0L;
    }

    /**
     * Leaves the filter untouched when no default organization is found.
     */
    public void initOrg() {

        DynamicObjectCollection coll = PlatFormQueryDataHelper.getCurrentDefaultOrg();
        if (coll == null || coll.isEmpty()) {
            return;
        }
        this.getModel().setValue("org_filter", coll);
    }

    /**
     * Both ends of the create-time range are set to the same current moment.
     */
    public void initCreateRange() {
        DateRangeEdit createRangeEdit = (DateRangeEdit) this.getView().getControl("createtime_filter");
        String key_createdatestart = createRangeEdit.getStartDateFieldKey();
        String key_createdateend = createRangeEdit.getEndDateFieldKey();
        Date createdateend = new Date();
        this.getModel().setValue(key_createdatestart, createdateend);
        this.getModel().setValue(key_createdateend, createdateend);
    }


    @Override
    public void beforeQuery(ReportQueryParam param) {
        querydata();
    }

    /**
     * With a loaded bill the status is read from it, ignoring case. Otherwise it is read from the
     * grid row, case-sensitive. Callers pass -1 as the row when they pass a bill.
     */
    private boolean isSubmitStatus(DynamicObject dy, int rowIndex) {
        if (dy != null) {
            return "B".equalsIgnoreCase(dy.getString("billstatus"));
        }
        String billStatus = getStringValue("billstatus", rowIndex);
        return "B".equals(billStatus);
    }

    /**
     * Status A is the saved-but-not-submitted state named in the row messages.
     */
    private boolean isAddStatus(DynamicObject dy, int rowIndex) {
        if (dy != null) {
            return "A".equalsIgnoreCase(dy.getString("billStatus"));
        }
        String billStatus = getStringValue("billstatus", rowIndex);
        return "A".equals(billStatus);
    }

    /**
     * Status C is the audited state; most BOM-side updates only apply to audited rows.
     */
    private boolean isAuditStatus(DynamicObject dy, int rowIndex) {
        if (dy != null) {
            return "C".equalsIgnoreCase(dy.getString("billstatus"));
        }
        String billStatus = getStringValue("billstatus", rowIndex);
        return "C".equals(billStatus);
    }

    /**
     * Maps each platform operation key to the short key used by doBeforeVerfiy; "updateorder" has
     * its own check. Any check that fails cancels the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if ("saveeco".equalsIgnoreCase(operateKey)) {
            doBeforeVerfiy("save", args);
        } else if ("submiteco".equalsIgnoreCase(operateKey)) {
            doBeforeVerfiy("submit", args);
        } else if ("unsubmiteco".equalsIgnoreCase(operateKey)) {
            doBeforeVerfiy("unsubmit", args);
        } else if ("deleteeco".equalsIgnoreCase(operateKey)) {
            doBeforeVerfiy("delete", args);
        } else if ("auditeco".equalsIgnoreCase(operateKey)) {
            doBeforeVerfiy("audit", args);
        } else if ("updatebomdata".equalsIgnoreCase(operateKey)) {
            doBeforeVerfiy("updatebom", args);
        } else if ("handestimateend".equalsIgnoreCase(operateKey)) {
            doBeforeVerfiy("handestimateend", args);
        } else if ("updateorder".equalsIgnoreCase(operateKey)) {
            doBeforeUpdateOrderData(args);
        }
    }

    /**
     * Mirrors beforeDoOperation. The short keys must match those handled in doAfterExecOp.
     * "updateorder" continues only on success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        if ("saveeco".equalsIgnoreCase(operateKey)) {
            doAfterExecOp("save", args);
        } else if ("submiteco".equalsIgnoreCase(operateKey)) {
            doAfterExecOp("submit", args);
        } else if ("unsubmiteco".equalsIgnoreCase(operateKey)) {
            doAfterExecOp("unsubmit", args);
        } else if ("deleteeco".equalsIgnoreCase(operateKey)) {
            doAfterExecOp("delete", args);
        } else if ("auditeco".equalsIgnoreCase(operateKey)) {
            doAfterExecOp("audit", args);
        } else if ("updatebomdata".equalsIgnoreCase(operateKey)) {
            doAfterExecOp("updatebom", args);
        } else if ("handestimateend".equalsIgnoreCase(operateKey)) {
            doAfterExecOp("handestimateend", args);
        } else if ("updateorder".equalsIgnoreCase(operateKey)) {
            if (args.getOperationResult().isSuccess()) {
                doAfterUpdateOrderData(operateKey);
            }
        }
    }

    /**
     * Paging buttons. "back" and "atlast" need the total count from "count_cache"; when it is
     * missing they do nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String btnKey = source.getKey();
        IDataModel model = this.getModel();
        switch (btnKey) {
            case "head":
                PlatFormQueryDataHelper.atFirst(model);
                break;
            case "front":
                PlatFormQueryDataHelper.toFront(model);
                break;
            case "back":
                if (this.getPageCache().get("count_cache") != null) {
                    PlatFormQueryDataHelper.toBack(model, Integer.parseInt(this.getPageCache().get("count_cache")));
                }
                break;
            case "atlast":
                if (this.getPageCache().get("count_cache") != null) {
                    PlatFormQueryDataHelper.toLast(model, Integer.parseInt(this.getPageCache().get("count_cache")));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rows with an empty id (0) are skipped, and rows of the same bill collapse into one id
     * because the result is a set.
     */
    private Set<Long> getIdSet(int[] selectRows, String fieldNumber) {
        Set<Long> idSet = new HashSet<>(selectRows.length);
        for (int row = 0; row < selectRows.length; row++) {
            int rowIndex = selectRows[row];
            Long id = getLongValue(fieldNumber, rowIndex);
            if (!id.equals(0L)) {
                idSet.add(id);
            }
        }
        return idSet;
    }

    /**
     * Collects the ids of the base-data records in one column of the selected rows; empty cells
     * are skipped.
     */
    private Set<Long> getDynacmicObjectIdSet(int[] selectRows, String fieldNumber) {
        Set<Long> idSet = new HashSet<>(selectRows.length);
        for (int row = 0; row < selectRows.length; row++) {
            int rowIndex = selectRows[row];
            DynamicObject dy = getDynamicObjectValue(fieldNumber, rowIndex);
            if (dy != null) {
                idSet.add(dy.getLong("id"));
            }
        }
        return idSet;
    }

    /**
     * Rows whose bill is in errorMap get its error text; otherwise rows whose bill is in
     * successIds get a success line. Each line shows the row index plus one.
     */
    private void showInfo(int[] selectRows, Map<Long, String> errorMap, List<Long> successIds, StringBuilder message) {
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            Long id = getLongValue("ecoid", rowIndex);
            if (errorMap.containsKey(id)) {
                String messageStr = errorMap.get(id);
                message.append(String.format(ResManager.loadKDString("第%s行", "EcoBomPlatFormQueryPlugin_07", "mmc-pdm-formplugin"), realSeq));
                message.append(messageStr).append('\n');
            } else if (successIds.contains(id)) {
                message.append(ResManager.loadKDString("第", "EcoBomPlatFormQueryPlugin_08", "mmc-pdm-formplugin")).append(realSeq).append(ResManager.loadKDString("行数据处理成功。", "EcoBomPlatFormQueryPlugin_09", "mmc-pdm-formplugin")).append('\n');

            }
        }
    }

    /**
     * An empty selection shows a tip and returns an empty set, which callers treat as a cancel.
     */
    private Set<Long> getSelectBillIdSet() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
        if (entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选中一条变更单数据。", "EcoBomPlatFormQueryPlugin_05", "mmc-pdm-formplugin"));
            return Collections.emptySet();
        }
        int[] selectRows = entryGrid.getSelectRows();
        return getIdSet(selectRows, "ecoid");
    }

    /**
     * Each selected row must be a draft (status A). For drafts, must-input fields are checked
     * first and the act-time rules only when those pass. Messages from all rows are collected into
     * one tip.
     */
    private boolean verifySubmitData(Set<Long> idSet, int[] selectRows) {
        StringBuilder message = new StringBuilder();

        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;

            if (!isAddStatus(null, rowIndex)) {

                String ecnBillNo = getStringValue("billno", rowIndex);
                message.append(String.format(ResManager.loadKDString("第[%1$s]行单据[%2$s]不是暂存状态.", "EcoBomPlatFormQueryPlugin_12", "mmc-pdm-formplugin"), realSeq, ecnBillNo));
            } else {
                String mustInput = checkMustInput(rowIndex);
                if (mustInput.length() > 0) {
                    message.append(mustInput);
                } else {
                    String dataValide = checkDataValidate(rowIndex);
                    if (dataValide.length() > 0) {
                        message.append(dataValide);
                    }
                }
            }
        }

        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * Same as verifySubmitData, but rows must be submitted (status B).
     */
    private boolean verifyAuditData(Set<Long> idSet, int[] selectRows) {
        StringBuilder message = new StringBuilder();

        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;

            if (!isSubmitStatus(null, rowIndex)) {

                String ecnBillNo = getStringValue("billno", rowIndex);
                message.append(String.format(ResManager.loadKDString("第[%1$s]行单据[%2$s]不是提交状态.", "EcoBomPlatFormQueryPlugin_12", "mmc-pdm-formplugin"), realSeq, ecnBillNo));
            } else {
                String mustInput = checkMustInput(rowIndex);
                if (mustInput.length() > 0) {
                    message.append(mustInput);
                } else {
                    String dataValide = checkDataValidate(rowIndex);
                    if (dataValide.length() > 0) {
                        message.append(dataValide);
                    }
                }
            }
        }

        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * Only the status is checked: each row must be submitted (B) to be withdrawn.
     */
    private boolean verifyUnSubmitData(Set<Long> idSet, int[] selectRows) {
        StringBuilder message = new StringBuilder();

        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;


            if (!isSubmitStatus(null, rowIndex)) {
                String ecnBillNo = getStringValue("billno", rowIndex);
                message.append(String.format(ResManager.loadKDString("第[%1$s]行单据[%2$s]不是提交状态.", "EcoBomPlatFormQueryPlugin_11", "mmc-pdm-formplugin"), realSeq, ecnBillNo));
            }
        }

        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * Only drafts (status A) may be deleted.
     */
    private boolean verifyDeleteData(Set<Long> idSet, int[] selectRows) {
        StringBuilder message = new StringBuilder();

        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            if (!isAddStatus(null, rowIndex)) {
                String ecnBillNo = getStringValue("billno", rowIndex);
                message.append(String.format(ResManager.loadKDString("第[%1$s]行单据[%2$s]不是暂存状态.", "EcoBomPlatFormQueryPlugin_12", "mmc-pdm-formplugin"), realSeq, ecnBillNo));
            }


        }

        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string when act time and consumed quantity are both filled; otherwise one
     * message per missing field.
     */
    private String checkMustInput(int rowIndex) {
        StringBuilder message = new StringBuilder();

        if (getValue("acttime", rowIndex) == null) {
            message.append(String.format(ResManager.loadKDString("第[%s]行单据的[实施时间]必录.", "EcoBomPlatFormQueryPlugin_13", "mmc-pdm-formplugin"), rowIndex + 1));
        }
        if (getValue("useqty", rowIndex) == null) {
            message.append(String.format(ResManager.loadKDString("第[%s]行单据的[消耗数量]必录.", "EcoBomPlatFormQueryPlugin_14", "mmc-pdm-formplugin"), rowIndex + 1));
        }

        return message.toString();
    }
    /**
     * Skips rows without act time, because checkMustInput already reports them. Returns the
     * act-time rule message with the row number, or, when that is empty and the change type's
     * adjust type is B, a message that the product valid date is required. Otherwise it returns
     * the rule result as it came back.
     */
    private String checkDataValidate(int rowIndex)
    {
        if (getValue("acttime", rowIndex) == null)
        {
            return "";
        }

        // 组装Acttime实体
        ActTimeBean bean = genActtimeBean(rowIndex);

        // Runs the shared act-time rules on a bean built from the row's values.
        String chkMsg = ActTimeValidataBusiness.getInstance().checkValidData(bean);

        if (!StringUtils.isEmpty(chkMsg))
        {
            return String.format(
                    ResManager.loadKDString("第[%1$s]行:%2$s", "EcoBomPlatFormQueryPlugin_87",
                            "mmc-pdm-formplugin", new Object[0]),
                    Integer.valueOf(rowIndex + 1), chkMsg);
        }

        if (getValue("pentryvaliddate", rowIndex) == null)
        {
            DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
            if (ecoType != null)
            {
                String adjusttype = ecoType.getString("adjusttype");
                if ("B".equals(adjusttype))
                {
                    return String.format(
                            ResManager.loadKDString("第[%1$s]行:产品信息生效时间不允许为空",
                                    "EcoBomPlatFormQueryPlugin_94", "mmc-pdm-formplugin",
                                    new Object[0]),
                            Integer.valueOf(rowIndex + 1));
                }
            }
        }

        return chkMsg;
    }

    /**
     * Bundles the row's dates, ids, mode and status for the act-time rules. The after-entry id is
     * read only for mode B and is 0 otherwise. The material id falls back to the feature type id
     * when no material is set.
     */
    private ActTimeBean genActtimeBean(int rowIndex)
    {

        Date actTime = (Date) getValue("acttime", rowIndex);

        Date entryValidDate = (Date) getValue("entryvaliddate", rowIndex);

        Date entryInValidDate = (Date) getValue("entryinvaliddate", rowIndex);

        Long ecoBillId = getLongValue("ecoid", rowIndex);

        String ecoBillNumber = getStringValue("billno", rowIndex);

        String entrymode = getStringValue("entrymode", rowIndex);

        String billStatus = getStringValue("billstatus", rowIndex);

        Long mftBomEntryId = getLongValue("bomentryid", rowIndex);
        Long mftBomEntryAfterId = Long.valueOf(0L);
        if ("B".equals(entrymode))
        {
            mftBomEntryAfterId = getLongValue("afterbomentryid", rowIndex);
        }
        Long materialId = getMaterialId(rowIndex);
        if ((materialId == null) || (materialId.equals(Long.valueOf(0L))))
        {
            materialId = getFeatureTypeId(rowIndex);
        }
        return new ActTimeBean(actTime, entryValidDate, entryInValidDate, mftBomEntryId,
                mftBomEntryAfterId, ecoBillId, ecoBillNumber, entrymode, billStatus, materialId);
    }

    /**
     * Prefers the after-change material and falls back to the before-change one; 0 when neither is
     * set.
     */
    private Long getMaterialId(int rowIndex)
    {
        DynamicObject material = getDynamicObjectValue("aftermaterial", rowIndex);
        if (material == null)
        {
            material = getDynamicObjectValue("beforematerial", rowIndex);
        }

        return material == null ? Long.valueOf(0L) : Long.valueOf(material.getLong("id"));
    }

    /**
     * Same fallback as getMaterialId, but for feature types.
     */
    private Long getFeatureTypeId(int rowIndex)
    {
        DynamicObject featureType = getDynamicObjectValue("afterfeaturetype", rowIndex);
        if (featureType == null)
        {
            featureType = getDynamicObjectValue("beforefeaturetype", rowIndex);
        }

        return featureType == null ? Long.valueOf(0L) : Long.valueOf(featureType.getLong("id"));
    }

    /**
     * 判断选中的行所在的变更单中数据的变更类型是否一致
     * 
     * @param selectRows 选中的行索引
     * @return 一致时返回true
     */
    private boolean checkSelectDataCoType(int[] selectRows)
    {
        StringBuilder message = new StringBuilder();
        // Maps each product-line id to the first change-type id seen for it; a missing type counts
        // as 0.
        Map<Long, Long> selectMap = new HashMap(16);
        for (int i = 0; i < selectRows.length; i++)
        {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            Long pentryId = getLongValue("ecopentryid", rowIndex);
            DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
            Long ecoTypeId = Long.valueOf(0L);
            if (ecoType != null)
            {
                ecoTypeId = Long.valueOf(ecoType.getLong("id"));
            }

            if (!selectMap.containsKey(pentryId))
            {
                selectMap.put(pentryId, ecoTypeId);
            }
            else
            {
                Long ecoTypeOldId = selectMap.get(pentryId);
                // A later row with the same product line but a different type is reported with its
                // own row number. Example: rows 2 and 5 share a line with types 10 and 11, so row
                // 5 is reported.
                if (!ecoTypeId.equals(ecoTypeOldId))
                {
                    message.append(String.format(
                            ResManager.loadKDString(
                                    "第[%s]行变更单的同一产品类型，存在不同的变更类型，请重新设置或重新选择。",
                                    "EcoBomPlatFormQueryPlugin_24", "mmc-pdm-formplugin",
                                    new Object[0]),
                            Integer.valueOf(realSeq)));
                }
            }
        }
        if (message.length() > 0)
        {
            getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * 判断是否禁用成组号的使用，结果缓存在页面缓存中
     * 
     * @return 禁用时返回true
     */
    private boolean isDisableGroupNo()
    {
        // Reads the parameter once and keeps the answer in the page cache as "true" or "false", so
        // later calls skip the lookup.
        String value = getPageCache().get("isDisableGroupNo");
        if (StringUtils.isEmpty(value))
        {
            boolean isDisableGroupNo = PlatformUtils.isDisableGroupNo();
            value = isDisableGroupNo ? "true" : "false";
            getPageCache().put("isDisableGroupNo", value);
        }

        return "true".equalsIgnoreCase(value);
    }

    /**
     * 判断选中的行对应的组件数据是否满足成组号的规则
     * 
     * @param selectRows 选中的行索引
     * @return 满足时返回true
     */
    private boolean checkSelectDataGroupNo(int[] selectRows, String opKey,
            BeforeDoOperationEventArgs e)
    {
        // When group numbers are disabled, no group rule applies. Otherwise there are four stages,
        // and each stops with one tip listing every problem found in that stage.
        if (isDisableGroupNo())
        {
            return true;
        }

        StringBuilder message = new StringBuilder();
        // key-成组号 value-实施时间
        Map<String, String> addMap = new HashMap(16);
        Map<String, String> disableMap = new HashMap(16);

        // Latest act time seen per group key.
        Map<String, Date> maxActtimeMap = new HashMap(16);

        // key-成组号 value-最大生效时间
        Map<String, Date> maxValidDateMap = new HashMap(16);
        // Earliest invalid date per group key. Together with the latest valid date it gives the
        // window the act times must fall in (stage 3).
        Map<String, Date> minInValidDateMap = new HashMap(16);
        // key-成组号 value-成组主键行的实施时间
        Map<String, Date> keyDateMap = new HashMap(16);
        // key-变更单物料的主键ID value-变更单物料的分录序号
        Map<Long, Integer> rowMap = new HashMap(16);
        // Dates are compared and shown through this text pattern, so comparisons are to the
        // second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 选择物料分录的主键ID
        Set<Long> selectEcoEntryIdSet = new HashSet(16);
        // 基于选择行涉及到分录的主键ID
        Set<Long> updateEcoEntryIdSet = new HashSet(16);
        // 基于选择行涉及到物料分录的主键ID
        Set<Long> updatePEntryIdSet = new HashSet(16);
        // 成组号字符串 value-首条数据的实施时间
        Map<String, String> keyStringActTimeMap = new HashMap(16);
        // 成组号字符串 value-关联实施号
        Map<String, String> groupMap = new HashMap(16);
        // 成组号字符串 value-物料行主键ID
        Map<String, Long> keyRowMap = new HashMap(16);
        // 成组号字符串 value-true-变更单物料行中存在成组主键行
        Map<String, Boolean> hasKeyMap = new HashMap(16);
        // 未填写成组号的数据分录行主键ID（变更单的物料行主键ID）
        Set<Long> noGroupNoEntryIdSet = new HashSet(16);
        // 1、判断成组号相关条件
        for (int i = 0; i < selectRows.length; i++)
        {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            Long ecoEntryId = getLongValue("ecoentryid", rowIndex);
            Long pentryId = getLongValue("ecopentryid", rowIndex);
            String groupNo = getStringValue("entrygroupno", rowIndex);
            String refNo = getStringValue("entryrefno", rowIndex);
            getLongValue("ecobomid", rowIndex);
            String entrymode = getStringValue("entrymode", rowIndex);

            Date actTime = getDateValue("acttime", rowIndex);
            Date entryValidDate = getDateValue("entryvaliddate", rowIndex);
            Date entryInValidDate = getDateValue("entryinvaliddate", rowIndex);
            boolean isGroupKey = getBooleanValue("groupkey", rowIndex);
            // Whether this row's change type allows editing the group-key flag; the key-row rules
            // apply only then.
            boolean isEditGroupKey = isEditGroupKey(rowIndex);

            updateEcoEntryIdSet.add(ecoEntryId);
            updatePEntryIdSet.add(pentryId);
            // Keeps the last selected row index for each product line; stage 4 uses it to find the
            // ECOBOM id of a group.
            rowMap.put(pentryId, rowIndex);
            // 1.1、（选择的成组号为空）成组主键行不允许成组号为空
            if ((isGroupKey) && (PlatformUtils.isNullString(groupNo)) && (isEditGroupKey))
            {
                // A group-key row with a blank group number is an error only when its change type
                // allows editing the key.
                message.append(String.format(
                        ResManager.loadKDString("第[%1$s]行变更单为成组主键行，但没录入成组号，不允许。",
                                "EcoBomPlatFormQueryPlugin_45", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(realSeq)));
            }

            // 1.2、记录未填写成组号的分录主键ID
            else if (PlatformUtils.isNullString(groupNo))
            {
                // Rows whose group number is blank are remembered. Stage 4 then ignores their
                // stored entries, because they leave their groups in this save.
                noGroupNoEntryIdSet.add(ecoEntryId);
            }

            // 实施方式为B、C的不判断成组号规则
            else if ((!"B".equals(entrymode)) && (!"C".equals(entrymode)))
            {
                // 1.3、成组号分录的实施时间不允许为空
                if (actTime == null)
                {
                    // Only entry modes other than B and C reach here; group rows must carry an act
                    // time.
                    message.append(String.format(ResManager.loadKDString(
                            "第[%1$s]行变更单存在成组号[%2$s]，但实施时间为空，不允许。",
                            "EcoBomPlatFormQueryPlugin_34", "mmc-pdm-formplugin", new Object[0]),
                            Integer.valueOf(realSeq), groupNo));
                }
                // 1.4、若存在则判断成组主键唯一，若不存在成组主键，则判断关联实施时间值为一致
                else
                {
                    // 1.4.1、记录选择分录主键ID
                    selectEcoEntryIdSet.add(ecoEntryId);
                    // 1.4.2、数据的成组主键联合字符串(变更单的物料行主键ID与成组号)
                    String keyString = PlatformUtils.getUnionString(pentryId, groupNo);
                    // 1.4.3、选中行的记录的成组号如果是成组主键行，则需要判断不允许多个成组主键行
                    if (isGroupKey)
                    {
                        // 1.4.3.1成组号重复需要判断成组主键行不能多行
                        Long keyRowEntryId = keyRowMap.get(keyString);
                        // A second key row for the same product line and group is reported, and
                        // the row skips the rest of the collection.
                        if (!PlatformUtils.isNullLong(keyRowEntryId))
                        {
                            // 第【 %1$s 】行变更单的成组号【 %2$s 】存在多行成组主键，不允许。
                            message.append(String.format(ResManager.loadKDString(
                                    "第[%1$s]行变更单的成组号[%2$s]存在多行成组主键，不允许。",
                                    "EcoBomPlatFormQueryPlugin_46", "mmc-pdm-formplugin",
                                    new Object[0]), new Object[] {Integer.valueOf(realSeq), groupNo}));
                            continue;
                        }
                        // 1.4.3.2若此行为主键行，则记录主键行分录主键ID与对应的实施时间
                        keyRowMap.put(keyString, ecoEntryId);
                        // The key row's act time is what the non-key rows of an audited bill must
                        // match in stage 3.
                        keyDateMap.put(keyString, actTime);
                    }
                    // 1.4.4、获取最大最小生效时间
                    Date maxEntryValidDate = maxValidDateMap.get(keyString);
                    // Keeps the latest valid date per group. Example: valid dates D1 before D2
                    // keep D2.
                    if ((maxEntryValidDate == null)
                            || (maxEntryValidDate.compareTo(entryValidDate) < 0))
                    {
                        maxValidDateMap.put(keyString, entryValidDate);
                    }
                    Date minEntryInValidDate = minInValidDateMap.get(keyString);
                    // Keeps the earliest invalid date per group. Example: invalid dates I1 before
                    // I2 keep I1, so act times must lie between D2 and I1.
                    if ((minEntryInValidDate == null)
                            || (minEntryInValidDate.compareTo(entryInValidDate) > 0))
                    {
                        minInValidDateMap.put(keyString, entryInValidDate);
                    }
                    // 1.4.5、记录实施时间及新增、失效的成组号
                    String actTimeString = sdf.format(actTime);
                    Date oldActtime = maxActtimeMap.get(keyString);
                    if ((oldActtime == null) || (oldActtime.before(actTime)))
                    {
                        maxActtimeMap.put(keyString, actTime);
                    }
                    // The first act time seen for each group key is stored once and never
                    // replaced.
                    if (keyStringActTimeMap.get(keyString) == null)
                    {
                        keyStringActTimeMap.put(keyString, actTimeString);
                    }
                    String cacheActTimeString = keyStringActTimeMap.get(keyString);
                    // Added (A) and disabled (E) rows are tracked per group; stage 4 needs both
                    // kinds in every group.
                    if ("A".equals(entrymode))
                    {
                        addMap.put(keyString, actTimeString);
                    }
                    else if ("E".equals(entrymode))
                    {
                        disableMap.put(keyString, actTimeString);
                    }
                    // All rows of one group must share a single reference number; rows without one
                    // are not counted.
                    if (!PlatformUtils.isNullString(refNo))
                    {
                        if (groupMap.containsKey(keyString))
                        {
                            String oldEntryrefno = groupMap.get(keyString);
                            if (!oldEntryrefno.equals(refNo))
                            {
                                message.append(String.format(ResManager.loadKDString(
                                        "第[%1$s]行变更单的成组号[%2$s]存在多个关联实施号，不允许。",
                                        "EcoBomPlatFormQueryPlugin_68", "mmc-pdm-formplugin",
                                        new Object[0]), new Object[] {Integer.valueOf(realSeq), groupNo}));

                                continue;
                            }
                        }
                        groupMap.put(keyString, refNo);
                    }
                    // A group starts as keyless and is marked true once a key row with a group
                    // number is seen. Only rows whose type allows editing the key take part.
                    if (isEditGroupKey)
                    {
                        if (!hasKeyMap.containsKey(keyString))
                        {
                            hasKeyMap.put(keyString, Boolean.valueOf(false));
                        }
                        if ((isGroupKey) && (!PlatformUtils.isNullString(groupNo)))
                        {
                            hasKeyMap.put(keyString, Boolean.valueOf(true));
                        }
                    }
                }
            }
        }

        if (message.length() > 0)
        {
            getView().showTipNotification(message.toString());
            return false;
        }

        // 2、判断成组主键行是否存在
        for (Map.Entry<String, Boolean> keyMaps : hasKeyMap.entrySet())
        {
            // Groups with no key row in the selection are checked against stored data; the
            // selected entries are passed along with the group.
            String keyString = keyMaps.getKey();
            boolean isKey = keyMaps.getValue().booleanValue();
            if (!isKey)
            {
                // The key string is split back into product-line id and group number by the shared
                // utility.
                Long pentryId = PlatformUtils.getEcoBomId(keyString);
                String groupNo = PlatformUtils.getGroupNo(keyString);
                if (!EcoUtils.checkHasGroupKey(pentryId, groupNo, selectEcoEntryIdSet))
                {
                    // 成组号【 %1$s 】不存在成组主键，不允许。
                    message.append(String.format(ResManager.loadKDString("成组号[%1$s]不存在成组主键，不允许。",
                            "EcoBomPlatFormQueryPlugin_69", "mmc-pdm-formplugin", new Object[0]),
                            groupNo));
                }
            }
        }

        if (message.length() > 0)
        {
            getView().showTipNotification(message.toString());
            return false;
        }

        // 3、其他相关规则判断
        for (int i = 0; i < selectRows.length; i++)
        {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            Long pentryId = getLongValue("ecopentryid", rowIndex);
            String groupNo = getStringValue("entrygroupno", rowIndex);

            String entrymode = getStringValue("entrymode", rowIndex);
            // 3.1、判断成组号分录的实施时间在主件组件分录信息最大最小生效时间
            Date actTime = getDateValue("acttime", rowIndex);
            boolean isGroupKey = getBooleanValue("groupkey", rowIndex);
            // Stage 3 only looks at rows with a group number and mode other than B or C, matching
            // stage 1.
            if ((!PlatformUtils.isNullString(groupNo)) && (!"B".equals(entrymode)) && (!"C".equals(entrymode)))
            {
                String keyString = PlatformUtils.getUnionString(pentryId, groupNo);
                Date maxEntryValidDate = maxValidDateMap.get(keyString);
                Date minEntryInValidDate = minInValidDateMap.get(keyString);
                // The window check runs only when both bounds are known. Its else branch means the
                // act-time match against the key row is checked only for rows inside the window.
                if ((maxEntryValidDate != null) && (minEntryInValidDate != null)
                        && ((actTime.before(maxEntryValidDate)) || (actTime.after(minEntryInValidDate))))
                {
                    // 第【 %1$s 】行变更单存在成组号【 %2$s 】，但实施时间【 %3$s 】不介于成组号对应的最大生效时间【 %4$s
                    // 】与最小失效时间【 %5$s 】之间，不允许。
                    message.append(String.format(ResManager.loadKDString("第[%1$s]行变更单存在成组号[%2$s]，但实施时间[%3$s]不介于成组号对应的最大生效时间[%4$s]与最小失效时间[%5$s]之间，不允许。",
                            "EcoBomPlatFormQueryPlugin_40", "mmc-pdm-formplugin", new Object[0]),
                            new Object[] {Integer.valueOf(realSeq), groupNo, sdf.format(actTime),
                                    sdf.format(maxEntryValidDate), sdf.format(minEntryInValidDate)}));
                } else if (!isGroupKey && isAuditStatus(null, rowIndex)) {
                    // The key row's time is taken from the selection first, and from stored data
                    // when the key row was not selected.
                    Date keyRowActTime = keyDateMap.get(keyString);
                    if (keyRowActTime == null)
                    {
                        keyRowActTime = EcoUtils.getGroupNoEcoBomKeyActtime(pentryId, groupNo);
                    }
                    // Times are compared as seconds-precision text, so a difference under a second
                    // passes.
                    if ((keyRowActTime != null) && (!sdf.format(actTime).equals(sdf.format(keyRowActTime))))
                    {
                        message.append(String.format(ResManager.loadKDString("第[%1$s]行变更单存在成组号[%2$s]，但实施时间[%3$s]不等于成组主键行的实施时间[%4$s]。",
                                "EcoBomPlatFormQueryPlugin_51", "mmc-pdm-formplugin", new Object[0]),
                                new Object[] {Integer.valueOf(realSeq), groupNo, sdf.format(actTime),
                                        sdf.format(keyRowActTime)}));
                    }
                }
            }
        }

        if (message.length() > 0)
        {
            getView().showTipNotification(message.toString());
            return false;
        }

        // 4、成组号需同时存在新增与失效的分录
        Map<String, Map<String, String>> typeMap = EcoUtils.getOtherGroupNos(updatePEntryIdSet,
                updateEcoEntryIdSet, noGroupNoEntryIdSet);
        if (typeMap != null)
        {
            // Adds group numbers found in stored data, outside the selection, to the added and
            // disabled maps, so groups split across saves are still paired.
            EcoUtils.addToMap(typeMap.get("A"), addMap);
            EcoUtils.addToMap(typeMap.get("E"), disableMap);
        }

        for (Map.Entry<String, String> addEntrys : addMap.entrySet())
        {
            String keyString = addEntrys.getKey();
            // A group with added rows but no disabled row must have stored disabled (E) entries
            // for the same ECOBOM and group. Entries leaving their group in this save do not
            // count.
            if (!disableMap.containsKey(keyString))
            {
                Long pentryid = PlatformUtils.getEcoBomId(keyString);
                String groupNo = PlatformUtils.getGroupNo(keyString);
                // rowMap gives the grid row of the product line, which supplies the ECOBOM id and
                // the row number in the message.
                int rowIndex = rowMap.get(pentryid).intValue();
                Long ecoBomId = getLongValue("ecobomid", rowIndex);
                Set<Long> allEcoEntryIdSet = PlatFormQueryDataHelper.getEcoBomEntryAllGroupNoData(
                        ecoBomId, groupNo, "E");
                if ((allEcoEntryIdSet != null) && (!allEcoEntryIdSet.isEmpty())
                        && (noGroupNoEntryIdSet != null) && (!noGroupNoEntryIdSet.isEmpty()))
                {
                    allEcoEntryIdSet.removeAll(noGroupNoEntryIdSet);
                }
                if ((allEcoEntryIdSet == null) || (allEcoEntryIdSet.isEmpty()))
                {
                    // 第[%1$s]行数据的成组号[%2$s]没有同时存在新增与失效的组件数据。
                    message.append(String.format(
                            ResManager.loadKDString("第[%1$s]行数据的成组号[%2$s]没有同时存在新增与失效的组件数据。",
                                    "EcoBomPlatFormQueryPlugin_35", "mmc-pdm-opplugin",
                                    new Object[0]), new Object[] {Integer.valueOf(rowIndex + 1), groupNo}));
                }
            }
        }
        for (Map.Entry<String, String> disableEntrys : disableMap.entrySet())
        {
            String keyString = disableEntrys.getKey();
            // The mirror case: a group with disabled rows but no added row needs stored added (A)
            // entries.
            if (!addMap.containsKey(keyString))
            {
                Long pentryid = PlatformUtils.getEcoBomId(keyString);
                String groupNo = PlatformUtils.getGroupNo(keyString);
                int rowIndex = rowMap.get(pentryid).intValue();
                Long ecoBomId = getLongValue("ecobomid", rowIndex);
                Set<Long> allEcoEntryIdSet = PlatFormQueryDataHelper.getEcoBomEntryAllGroupNoData(
                        ecoBomId, groupNo, "A");
                if ((allEcoEntryIdSet != null) && (!allEcoEntryIdSet.isEmpty())
                        && (noGroupNoEntryIdSet != null) && (!noGroupNoEntryIdSet.isEmpty()))
                {
                    allEcoEntryIdSet.removeAll(noGroupNoEntryIdSet);
                }
                if ((allEcoEntryIdSet == null) || (allEcoEntryIdSet.isEmpty()))
                {
                    // 第[%1$s]行数据的成组号[%2$s]没有同时存在新增与失效的组件数据。
                    message.append(String.format(
                            ResManager.loadKDString("第[%1$s]行数据的成组号[%2$s]没有同时存在新增与失效的组件数据。",
                                    "EcoBomPlatFormQueryPlugin_35", "mmc-pdm-opplugin",
                                    new Object[0]), new Object[] {Integer.valueOf(rowIndex + 1), groupNo}));
                }
            }
        }

        if (message.length() > 0)
        {
            getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

	/**
	 * 校验关联实施号
	 * 校验关联实施号所在行不存在关联主行
	 * @param selectRows
	 * @param opKey
	 */
	private boolean checkSelectDataRefNo(int[] selectRows,String opKey,BeforeDoOperationEventArgs e) {
		// Checks the reference-number rules in three stages: per-row checks over the selection, a
		// key-row presence check, then checks against stored data. Each stage ends with one tip
		// and returns false when it found anything; the stored-data checks return at the first
		// failure.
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
		// Per reference number, maps ECOBOM id to change-type id, so all rows of a number must
		// share one type.
		Map<String,Map<Long,Long>> refNoEcoTypeMap = new HashMap<String,Map<Long,Long>>(16);
		Date keyRowActTime;
		Set<Long> ecoBomIdSet = new HashSet<Long>(16);
		Long ecoBomId;
		DynamicObject ecoType;
		for(int i = 0;i< selectRows.length;i++){
			rowIndex = selectRows[i];
			realSeq = rowIndex+1;
			ecoEntryId = this.getLongValue("ecoentryid",rowIndex);
			refNo = this.getStringValue("entryrefno",rowIndex);
			isRefKey = this.getBooleanValue("refkey",rowIndex);
			// 实施时间
			actTime = this.getDateValue("acttime",rowIndex);
			//变更类型
			ecoType = this.getDynamicObjectValue("ecotype",rowIndex);
			ecoBomId = this.getLongValue("ecobomid",rowIndex);
			// Whether the row's change type allows editing the reference-key flag; the key-row
			// presence rules apply only then.
			isEditRefKey = this.isEditRefKey(rowIndex);
			
			//关联主键行必须录入关联实施号
			if(isRefKey && PlatformUtils.isNullString(refNo) && isEditRefKey){
				// A reference-key row without a reference number is an error only when its type
				// allows editing the key; the row is then skipped.
				message.append(String.format(ResManager.loadKDString("\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u4e3a\u5173\u8054\u4e3b\u952e\u884c\uff0c\u4f46\u6ca1\u5f55\u5165\u5173\u8054\u5b9e\u65bd\u53f7\uff0c\u4e0d\u5141\u8bb8\u3002",
						"EcoBomPlatFormQueryPlugin_47", "mmc-pdm-formplugin", new Object[0]),realSeq));
				continue;
			}
			// Every later rule applies only to rows that carry a reference number.
			if(!PlatformUtils.isNullString(refNo)) {
				//校验关联实施号对应分录行是否录入实施时间
				if(actTime == null) {
					// Rows with a reference number must have an act time; the row is skipped
					// otherwise.
					message.append(String.format(ResManager.loadKDString("\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u5b58\u5728\u5173\u8054\u5b9e\u65bd\u53f7[%2$s]\uff0c\u4f46\u5b9e\u65bd\u65f6\u95f4\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u3002",
							"EcoBomPlatFormQueryPlugin_52", "mmc-pdm-formplugin", new Object[0]),realSeq,refNo));
					continue;
				}
				//校验当前选择的所有变更单中同一关联实施号不存在不同的变更类型
				if(ecoType != null){
					// Compares the row's type with the first type recorded for this number. A
					// mismatch is reported and the row skipped; otherwise the pair is recorded for
					// the history check.
					Map<Long,Long> oldEcoBomMap = refNoEcoTypeMap.get(refNo);
					if(oldEcoBomMap == null){
						oldEcoBomMap = new HashMap<>(16);
					}
					Long oldEcotypeId = getFirstLongValueFromMap(oldEcoBomMap);
					if(!PlatformUtils.isNullLong(oldEcotypeId)){
						if(!oldEcotypeId.equals(ecoType.getLong("id"))){
							message.append(String.format(ResManager.loadKDString("\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u5173\u8054\u5b9e\u65bd\u53f7[%2$s]\u5b58\u5728\u4e0d\u540c\u7684\u53d8\u66f4\u7c7b\u578b\uff0c\u4e0d\u5141\u8bb8\u3002",
									"EcoBomPlatFormQueryPlugin_88", "mmc-pdm-formplugin", new Object[0]),realSeq,refNo));
							continue;
						}
					}
					oldEcoBomMap.put(ecoBomId,ecoType.getLong("id"));
					refNoEcoTypeMap.put(refNo,oldEcoBomMap);
					// Only ECOBOMs whose rows carry a type are sent to the stored type-history
					// lookup.
					ecoBomIdSet.add(ecoBomId);
				}

				// Every number with a valid row is collected here; the stored-data checks below
				// and the final act-time check use this set.
				refNoSet.add(refNo);
				//保存已评估或评估中的关联实施号信息
				if(this.isEstimateStatusB(rowIndex)) {
					// Status B rows are checked against finished data only; status A rows are also
					// checked against data under evaluation.
					refNoSetB.add(refNo);
				} else if(this.isEstimateStatusA(rowIndex)) {
					refNoSetA.add(refNo);
				}
				if(isRefKey) {
					// A reference number may have only one key row in the selection.
					keyRowEntryId = keyRowMap.get(refNo);
					//同一关联实施号存在多个关联主键行,不允许
					if(!PlatformUtils.isNullLong(keyRowEntryId)){
						message.append(String.format(ResManager.loadKDString("\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u7684\u5173\u8054\u5b9e\u65bd\u53f7[%2$s]\u5b58\u5728\u591a\u884c\u5173\u8054\u4e3b\u952e\uff0c\u4e0d\u5141\u8bb8\u3002",
								"EcoBomPlatFormQueryPlugin_48", "mmc-pdm-formplugin", new Object[0]),realSeq,refNo));
						continue;
					}
					keyRowMap.put(refNo, ecoEntryId);
					// The key row's act time becomes the reference time for the non-key rows in
					// the final check.
					keyDateMap.put(refNo, actTime);
				}
				else {
					//保存已选单据行中非关联主键行的分录行ID
					noRefEcoEntryIdSet.add(ecoEntryId);
				}
				
				//保存已选单据行中存在关联实施号的分录行ID
				if(isEditRefKey){
					// Rows whose type allows editing the key are collected for the stored key
					// lookup, and their numbers start as keyless until a key row is seen.
					ecoEntryIdSet.add(ecoEntryId);
					if(!hasKeyMap.containsKey(refNo)){
						hasKeyMap.put(refNo, false);
					}
					if(isRefKey && !PlatformUtils.isNullString(refNo)){
						hasKeyMap.put(refNo, true);
					}
				}

				// 选中连续断点的变更单，且关联实施号一致时，不允许
				String entryMode = this.getStringValue("entrymode", rowIndex);
				// Only added (A) and disabled (E) entries take part in the continuity check.
				if ("E".equals(entryMode) || "A".equals(entryMode)) {
					// pMap is filled as the loop goes, so the check against earlier rows below
					// only finds rows selected before this one. A clashing pair is reported once,
					// at the later row.
					pMap.put(ecoEntryId, refNo);
					Set<Long> mftBomEntryIdSet = new HashSet<Long>(16);
					Long mftBomEntryId = this.getLongValue("bomentryid", rowIndex);
					Long ecoId = this.getLongValue("ecoid",rowIndex);
					mftBomEntryIdSet.add(mftBomEntryId);
					// 校验与所有连续断点的变更单的关联实施号一致，是则不允许继续选中这些变更单
					Map<Long, String> chkRefPointMaps = EcoUtils.getRefNoContinuPointEcnData(refNo, mftBomEntryIdSet, ecoId);
					// First the stored data: a continuous bill on the same BOM entry with the same
					// reference number is reported with its bill number.
					if (chkRefPointMaps != null && chkRefPointMaps.get(mftBomEntryId) != null) {
						String otherEcnNo = chkRefPointMaps.get(mftBomEntryId);
						message.append(String.format(
								ResManager.loadKDString("\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u7684\u5173\u8054\u5b9e\u65bd\u53f7[%2$s]\u4e0e\u8fde\u7eed\u65ad\u70b9\u53d8\u66f4\u5355[%3$s]\u7684\u5173\u8054\u5b9e\u65bd\u53f7\u4e00\u81f4\uff0c\u4e0d\u5141\u8bb8\u3002",
										"EcoBomPlatFormQueryPlugin_85", "mmc-pdm-formplugin", new Object[0]),
								realSeq, refNo, otherEcnNo));
					} else {
						Set<Long> sSet = new HashSet<Long>(16);
						sSet.add(ecoEntryId);
						// Otherwise, the continuous neighbours of this entry are looked up, and
						// any earlier selected neighbour with the same reference number is
						// reported.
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
				// A number with no selected key row must have a key row in stored data; the
				// selected entries are passed with the number.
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
	
		if(!refNoSet.isEmpty()) {
			//校验已提交评估的关联实施号是否存在评估中或已评估过的数据
			if(!refNoSetA.isEmpty()) {
				// Numbers of status A rows are rejected when stored data already has them under
				// evaluation or finished.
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
				// Numbers of status B rows are rejected when stored data already has them
				// finished.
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
			// Maps stored key-row entry ids to their numbers. A stored key row for a number that
			// has a selected key row is an error, unless it is that same row or a selected row
			// being saved as non-key.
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
			// Stored ECOBOM-to-type pairs per number. A nonzero stored type that differs from the
			// selection's type is an error, unless its ECOBOM is in the selection, since that
			// ECOBOM's type is being saved now.
			if(refNoEcoTypeMap2 != null && !refNoEcoTypeMap2.isEmpty()){
				Iterator<Entry<String, Map<Long, Long>>> refNoEcoTypeMap2s = refNoEcoTypeMap2.entrySet().iterator();
				while(refNoEcoTypeMap2s.hasNext()) {
					Entry<String, Map<Long, Long>> refNoEcoTypeMap2sEntry = refNoEcoTypeMap2s.next();
					refNo = refNoEcoTypeMap2sEntry.getKey();
					Map<Long, Long> ecoBomDataMap = refNoEcoTypeMap.get(refNo);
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
		// Final stage: for audited non-key rows with a reference number, the act time must equal
		// the key row's, from the selection first and stored data otherwise, compared to the
		// second.
		for(int i = 0;i< selectRows.length;i++){
			rowIndex = selectRows[i];
			realSeq = rowIndex+1;
			refNo = this.getStringValue("entryrefno",rowIndex);
			isRefKey = this.getBooleanValue("refkey",rowIndex);
			actTime = this.getDateValue("acttime",rowIndex);
			if(PlatformUtils.isNullString(refNo) || isRefKey){
				continue;
			}
			if(!this.isAuditStatus(null,rowIndex)){
				continue;
			}
			keyRowActTime = keyDateMap.get(refNo);
			if(keyRowActTime == null){
				keyRowActTime = dbRefNoActtimeMap.get(refNo);
			}
			if(keyRowActTime != null) {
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

	/**
	 * Runs after the platform operation succeeds. It locks each selected bill with the "modify"
	 * mutex. If any lock fails, it shows the lock message and stops.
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

			// For these four operations the locks are released right after being taken; save,
			// update-BOM and hand-estimate-end keep them until the finally block.
			if ("submit".equalsIgnoreCase(opKey) || "audit".equalsIgnoreCase(opKey) || "unsubmit".equalsIgnoreCase(opKey) || "delete".equalsIgnoreCase(opKey)) {
				isExecOp = true;
			}
			Map<Long, String> selectMap = this.getSelectDataMap(selectRows);
			Set<Long> lockSuccessfulIdSet = new HashSet<>(selectRows.length);
			// Locking is all-or-nothing. batchRequire returns a non-empty text on failure and has
			// then already released the bills it locked.
			String message = this.batchRequire(selectMap, lockSuccessfulIdSet);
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
			int saveBomDataExecResult = 0;
			try {
				// Save and update-BOM only write the grid changes through saveData. A result of 2
				// means something was saved, and every selected bill then counts as a success.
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
					if ("submit".equals(opKey)) {
						// Submit saves pending grid edits first. -1 means the grid no longer
						// matches the database and the message was already shown, so the submit is
						// dropped.
						saveBomDataExecResult = this.saveData(idSet, selectRows);
						if (saveBomDataExecResult == -1) {
							return;
						}
					}
					// Other operations run on the bill ids through the helper. A null result means
					// nothing came back, and the user is told so.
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
						// When the bill parameter enables submit-and-audit, bills that submitted
						// successfully are audited at once. Both error texts are joined with a
						// space.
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
					if ("audit".equals(opKey)) {
						auditSuccessIds = successIds;
					}
				}
			} finally {
				// 释放锁
				this.releaseLock(lockSuccessfulIdSet);
			}
			// -1 from saveData means the grid was out of date; the message was shown inside
			// saveData.
			if (saveBomDataExecResult == -1) {
				return;
			}
			// Result 1 means nothing changed. Submit continues because it still ran the operation;
			// for the others the user is told nothing was saved.
			if (saveBomDataExecResult == 1 && !"submit".equals(opKey)) {
				this.getView().showTipNotification(ResManager.loadKDString("没有修改任何数据,未触发保存操作.", "EcoBomPlatFormQueryPlugin_31", "mmc-pdm-formplugin", new Object[0]));
				return;
			}

			// An error text from the operation is shown as a message box. Otherwise errorMsg is
			// reused for the success text of the operation.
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
			// Most operations reload the whole report. Only save reaches afterOpRefreshBill, which
			// updates status fields in place.
			if ("delete".equals(opKey) || "audit".equals(opKey) || "updatebom".equals(opKey) || "unsubmit".equals(opKey) || "handestimateend".equals(opKey) || "submit".equals(opKey)) {
				this.getView().invokeOperation("refresh");
			} else {
				this.afterOpRefreshBill(successIds, selectRows);
			}
		}
	}

	/**
	 * An empty selection cancels every operation. The first check that fails cancels the
	 * operation, so later checks do not run and their tips are not stacked.
	 */
	private void doBeforeVerfiy(String opKey, BeforeDoOperationEventArgs e) {
		Set<Long> idSet = this.getSelectBillIdSet();
		if (idSet == null || idSet.isEmpty()) {
			e.setCancel(true);
			return;
		}
		EntryGrid entryGrid = getView().getControl("entryentitys");
		int[] selectRows = entryGrid.getSelectRows();
		// Save and submit run the same chain: row status and required fields, one change type per
		// product line, group rules, then reference rules.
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
				e.setCancel(true);
				return;
			}
		} else if ("unsubmit".equals(opKey)) {
			if (!this.verifyUnSubmitData(idSet, selectRows)) {
				e.setCancel(true);
				return;
			}
		} else if ("delete".equals(opKey)) {
			if (!this.verifyDeleteData(idSet, selectRows)) {
				e.setCancel(true);
				return;
			}
		} else if ("updatebom".equals(opKey)) {
			// Update-BOM needs audited rows, then runs the save chain plus the product-valid-date
			// rule and the act-time remark rule.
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
			// A non-empty result lists rows whose act time changed without an adjustment remark;
			// null means the parameter is off or no such row exists.
			String actIsAdjust = this.checkActtimeIsChange(selectRows);
			if (!StringUtils.isEmpty(actIsAdjust)) {
				this.getView().showTipNotification(actIsAdjust);
				e.setCancel(true);
				return;
			}
		} else if ("handestimateend".equals(opKey)) {
			// Hand estimate end is cancelled when no stored entry can be updated or a check
			// failed; both cases return 0.
			int updateSize = this.verifyHandEstimateEnd(idSet, selectRows);
			if (updateSize == 0) {
				e.setCancel(true);
				return;
			}
		}
	}

	// 读取单据参数：提交后是否自动审核
	private boolean getSubmitAndAudit() {
		DynamicObject billParameter = ParameterReader.getBillParameter("pdm_bom_eco");
		return billParameter.getBoolean("submitandaudit");
	}

	// 操作成功后按最新数据刷新对应行的状态字段
	private void afterOpRefreshBill(List<Object> successIds, int[] selectRows) {
		// Reloads status, audit date and change type for the bills that succeeded, keyed by
		// product-line id. The listener flag and the model's init bracket wrap the writes.
		if (successIds != null && !successIds.isEmpty()) {
			Map<Long, Map<String, Object>> dataMap = PlatFormQueryDataHelper.getEcoBillEntryNewData(successIds);
			int rowCount = this.getModel().getEntryRowCount("entryentitys");
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			this.getPageCache().put("isIgnoreChangeListener", "true");
			model.beginInit();
			Set<Integer> updateRowSet = new HashSet<>(16);
			// 行数较多且多选时只处理选中行
			if (rowCount > 100 && selectRows.length >= 2) {
				// With more than 100 grid rows and two or more selected, only the selected rows
				// are scanned; otherwise every row is, so unselected rows of the same bill refresh
				// too.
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
				// Repaints only the rows that were updated.
				this.refreshFiledValue(updateRowSet, fieldArray);
			}
			this.getPageCache().put("isIgnoreChangeListener", "false");
		}
	}

	private void updateRowDataById(int rowIndex, Map<Long, Map<String, Object>> dataMap, Set<Integer> updateRowSet) {
		Long id = this.getLongValue("ecopentryid", rowIndex);
		// Rows whose product line is missing from the reloaded data stay unchanged and are not
		// repainted.
		Map<String, Object> newMap = dataMap.get(id);
		if (newMap != null) {
			this.setValue("billstatus", newMap.get("billstatus"), rowIndex);
			this.setValue("auditdate", newMap.get("auditdate"), rowIndex);
			this.setValue("ecotype", newMap.get("ecotype"), rowIndex);
			updateRowSet.add(rowIndex);
		}
	}

	private void updateSameRowDataByPentry(int[] selectRows, Long pentryId, String[] fieldArray, Object[] valueArray) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		int rowCount = this.getModel().getEntryRowCount("entryentitys");
		this.getPageCache().put("isIgnoreChangeListener", "true");
		Set<Integer> updateRowSet = new HashSet<>(16);
		// With more than 100 rows and two or more selected, only selected rows are scanned, so an
		// unselected row of the same product line keeps its old value.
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
		// Only selected rows are written. Example: selected rows 2, 5 and 7 with exceptionRow 5
		// write rows 2 and 7.
		rowCount = selectRows.length;
		for (int i = 0; i < rowCount; i++) {
			int rowIndex = selectRows[i];
			// exceptionRow 为负数时不排除任何行
			if (exceptionRow < 0 || exceptionRow != rowIndex) {
				for (int j = 0; j < fieldArray.length; j++) {
					this.setValue(fieldArray[j], valueArray[j], rowIndex);
					// An act-time write also runs the valid-date rule for that row.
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
		// Every grid row is scanned, with no 100-row shortcut, skipping the row the user edited.
		for (int i = 0; i < rowCount; i++) {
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
				// Repaints each listed field on each updated row.
				this.getView().updateView(field, i, 0);
			}
		}
	}

	private void updateRowDataByPentryId(int rowIndex, String[] fieldArray, Object[] valueArray, Long pentryId, Set<Integer> updateRowSet) {
		Long currentPentryId = this.getLongValue("ecopentryid", rowIndex);
		// Rows of the same product line get every field in order; the act-time field also carries
		// into the valid date.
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
		// Checked per row, but answered from the page cache after the first call.
		if (this.isDisableGroupNo()) {
			return;
		}
		Long currentPentryId = this.getLongValue("ecopentryid", rowIndex);
		String currentGroupNo = this.getStringValue("entrygroupno", rowIndex);
		this.getStringValue("entrymode", rowIndex);
		// Only rows of the same product line and group number whose estimate status is not C are
		// changed; a blank grid group number reads as an empty string.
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
		// Only rows with the same reference number, not yet status C, and entry mode A or E are
		// changed.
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

	/**
	 * Null reads as an empty string, and other types as their text form.
	 */
	private String getStringValue(String filed, int rowIndex) {
		Object obj = this.getValue(filed, rowIndex);
		return obj == null ? "" : obj instanceof String ? (String) obj : obj.toString();
	}

	private Long getLongValue(String filed, int rowIndex) {
		Object obj = this.getValue(filed, rowIndex);
		// Null reads as 0. Non-Long values are parsed from their text, so a non-numeric value
		// throws NumberFormatException.
		return obj == null ? 0L : obj instanceof Long ? ((Long) obj).longValue() : Long.parseLong(obj.toString());
	}

	private BigDecimal getBigDecimalValue(String filed, int rowIndex) {
		Object obj = this.getValue(filed, rowIndex);
		// Null reads as zero, so quantity comparisons never see null.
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
		// Null reads as false.
		return obj == null ? Boolean.FALSE : (Boolean) obj;
	}

	private void setValue(String filed, Object value, int rowIndex) {
		this.getModel().setValue(filed, value, rowIndex);
	}

    /**
     * 保存数据
     *
     * @param idSet
     * @param selectRows 选中的行
     * @return -1：数据不一致；2：有变化并已保存；1：无变化
     */
    private int saveData(Set<Long> idSet, int[] selectRows) {

        // Makes three passes over the selected rows. The first collects ids and clears orphan key
        // flags. Then getTempKeyData computes key rows. The main pass compares each row with
        // stored data and builds the writes, which are committed in one transaction.
        int selectSize = selectRows.length;
        // 变更单主键
        Set<Long> ecoIdSet = new HashSet<>(selectSize);
        // 变更单BOM分录主键
        Set<Long> ecoBomentryIdSet = new HashSet<>(selectSize);

        // 已审核变更单主键
        Set<Long> auditEcoIdSet = new HashSet<>(selectSize);
        // 已审核变更单BOM分录主键
        Set<Long> auditEcoBomentryIdSet = new HashSet<>(selectSize);

        // 定义key:bom主键=>value:参考编号分录集合的映射
        Map<Long, Set<String>> ecoBomRefNoMap = new HashMap<>(16);

        // First pass: collects bill ids and component entry ids, including the paired after-entry
        // id of replace rows.
        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];
            Long ecoId = this.getLongValue("ecoid", rowIndex);
            ecoIdSet.add(ecoId);

            Long ecoBomEntryId = this.getLongValue("ecoentryid", rowIndex);
            ecoBomentryIdSet.add(ecoBomEntryId);

            Long ecoBomEntryAfterId = this.getLongValue("ecoentryafterid", rowIndex);
            if (!ecoBomEntryAfterId.equals(0L)) {
                ecoBomentryIdSet.add(ecoBomEntryAfterId);
            }
            boolean isEditGroupKey = this.isEditGroupKey(rowIndex);
            boolean isEditRefKey = this.isEditRefKey(rowIndex);

            // 参考键编号为空的情况下,需要把是否参考键的字段强制设置为false
            if (!isEditRefKey) {
                String refNo = this.getStringValue("entryrefno", rowIndex);
                boolean isRefKey = this.getBooleanValue("refkey", rowIndex);
                // A reference-key flag without a reference number is cleared on the grid when the
                // type does not allow editing it, so the diff below sees the cleared value.
                if (isRefKey && PlatformUtils.isNullString(refNo)) {
                    this.setValue("refkey", Boolean.FALSE, rowIndex);
                }
            }

            // 分组键编号为空的情况下,需要把是否分组键的字段强制设置为false
            if (!isEditGroupKey) {
                String groupNo = this.getStringValue("entrygroupno", rowIndex);
                boolean isGroupGKey = this.getBooleanValue("groupkey", rowIndex);
                // Same clean-up for the group-key flag when the group number is blank.
                if (isGroupGKey && PlatformUtils.isNullString(groupNo)) {
                    this.setValue("groupkey", Boolean.FALSE, rowIndex);
                }
            }

            // 过滤变更单状态为已审核,未终止的数据
            if (this.isAuditStatus(null, rowIndex)) {
                // Audited rows are also collected for getTempKeyData, which computes key rows only
                // for audited bills.
                auditEcoIdSet.add(ecoId);
                auditEcoBomentryIdSet.add(ecoBomEntryId);
                if (!ecoBomEntryAfterId.equals(0L)) {
                    auditEcoBomentryIdSet.add(ecoBomEntryAfterId);
                }
            }

        }
        // 获取组合键、参考键计算的临时对象
        Map<Long, DynamicObject> keyMap = this.getTempKeyData(auditEcoIdSet, auditEcoBomentryIdSet, selectRows);

        // 构造参数ecoId =>变更单据
        Map<Long, DynamicObject> ecoBillDataMap = PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
        // 构造参数ecoBomEntryId =>变更单BOM分录
        Map<Long, DynamicObject> ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);

        // 收集要更新的变更单
        List<DynamicObject> updateEcoBillList = new ArrayList<>(selectSize);
        // 收集要更新的BOM分录
        List<DynamicObject> updateEcoBomEntryList = new ArrayList<>(selectSize);
        // 收集要更新的日志
        List<DynamicObject> ecoRecordLogList = new ArrayList<>(selectSize);
        // One change log per product line, shared by all rows of that line in this save (see
        // getEcoLogDynamicObject).
        Map<Long, DynamicObject> ecoRecordLogMap = new HashMap<>(selectSize);

        boolean hasChange = false;
        // 需要执行的扩展字段更新SQL
        List<String> updateExtDBList = new ArrayList<>(16);

        // 存储已审核变更单中有变化的BOM分录ID集合
        Set<Long> updateEcoBomEntryIdSet = new HashSet<>(16);

        // 存储变更类型勾选了自动更新订单的BOM分录ID集合
        Set<Long> allEcoBomEntryIdSet = new HashSet<>(16);

        // 更新组合键列表SQL语句的参数集合
        List<Object[]> paramList1 = new ArrayList<>(16);
        // 更新参考键列表SQL语句的参数集合
        List<Object[]> paramList2 = new ArrayList<>(16);

        Set<Long> ecoBomIdSet = new HashSet<>(16);

        //收集行信息,手工保存时如果实施时间不同步,则主键行的实施时间赋值不同步行,并且全局提示不同步信息,不必中断保存
        StringBuilder acttimeAutoAdjustSb = new StringBuilder();
        // Used only to format act times in the out-of-sync notices.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 变更日志备注
        String logremark = ResManager.loadKDString("工程变更控制平台-手工更新BOM", "EcoBomPlatFormQueryPlugin_90", "mmc-pdm-formplugin");

        // 以下代码的开发原则：尽量把DB查询、修改放到循环外面
        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];

            Long ecoId = this.getLongValue("ecoid", rowIndex);
            Long ecoEntryId = this.getLongValue("ecopentryid", rowIndex);

            Long ecoBomEntryId = this.getLongValue("ecoentryid", rowIndex);
            Long ecoBomEntryAfterId = this.getLongValue("ecoentryafterid", rowIndex);

            String entryGroupno = this.getStringValue("entrygroupno", rowIndex);
            String entryRefno = this.getStringValue("entryrefno", rowIndex);
            boolean isRefKey = this.getBooleanValue("refkey", rowIndex);
            boolean isGroupKey = this.getBooleanValue("groupkey", rowIndex);
            String estimateStatus = this.getStringValue("estimatestatus", rowIndex);

            Long ecoBomId = this.getLongValue("ecobomid", rowIndex);
            DynamicObject ecoType = this.getDynamicObjectValue("ecotype", rowIndex);
            Date transtartdate = this.getDateValue("transtartdate", rowIndex);

            Date acttime = this.getDateValue("acttime", rowIndex);
            Date pentryValidDate = this.getDateValue("pentryvaliddate", rowIndex);

            BigDecimal tranQty = this.getBigDecimalValue("tranqty", rowIndex);
            String extchangejson = this.getStringValue("extchangejson", rowIndex);
            String acttimeAdjustRemark = this.getStringValue("acttimeadjustremark", rowIndex);

            // keyDy is the key row of the group or reference this entry belongs to, as computed by
            // getTempKeyData; null when there is no key row.
            DynamicObject keyDy = keyMap.get(ecoBomEntryId);
            //如果是主键行则直接赋值,如果不是主键行则用主键的实施时间赋值,提示不同步信息
            if (keyDy != null) {
                Long entryId = keyDy.getLong("entryid");
                if (entryId.equals(ecoBomEntryId)) {
                    // The key row writes its own grid act time into the key object.
                    keyDy.set("acttime", acttime);
                } else {
                    Date acttime2 = keyDy.getDate("acttime");
                    if (acttime2 != null) {
                        if (PlatformUtils.isDiffDate(acttime2, acttime)) {
                            // 实施时间不一致，请调整
                            acttimeAutoAdjustSb.append(String.format(ResManager.loadKDString("第[%1$s]行的实施时间[%2$s]与主键行的实施时间[%3$s]不一致，请调整.", "EcoBomPlatFormQueryPlugin_83", "mmc-pdm-formplugin"), (rowIndex + 1), sdf.format(acttime), sdf.format(acttime2)));
                        }
                        // A non-key row takes the key object's act time in the grid before the
                        // diff, and a notice is collected when the two differed, so the save goes
                        // on with the key row's time.
                        this.setValue("acttime", acttime2, rowIndex);
                    }
                }
            }


            // 判断变更前后的值是否有变化
            // 判断哪些字段变化了，根据eco id、bom分录id、变更后的BOM分录id
            int diffType = isDiff(rowIndex, ecoBillDataMap, ecoBomEntryDataMap);

            // isDiff already showed why the row is stale, and the whole save stops before any
            // write.
            if (diffType == -1) {
                // 如果数据不一致的情况下，直接退出，不允许操作
                return -1;
            }

            // An extension JSON forces an update even when no standard field changed.
            if (diffType != 0 || !StringUtils.isEmpty(extchangejson)) {

                // Product-line extension SQL is keyed by the product-line id. BOM-entry extension
                // SQL uses the after-entry id when present, otherwise the entry id; both use the
                // "fentryid" column.
                this.genExtUpdateSql(extchangejson, "fentryid", "fentryid", ecoEntryId, (ecoBomEntryAfterId == null || ecoBomEntryAfterId.equals(0L)) ? ecoBomEntryId : ecoBomEntryAfterId, updateExtDBList);

                hasChange = true;

                // 获取数据，用于做一些记录
                DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
                DynamicObject ecoBillEntry = this.getEcoBillEntryDynamicObject(ecoBill, ecoEntryId);

                // 更新变更单
                Long ecoTypeNew = ecoType == null ? 0L : ecoType.getLong("id");
                // The stored type id is kept so the before log entry records the old type.
                Long ecoTypeOld = 0L;
                if (ecoBillEntry != null && ecoBillEntry.getDynamicObject("ecotype") != null) {
                    ecoTypeOld = ecoBillEntry.getDynamicObject("ecotype").getLong("id");
                }
                // Diff 1 or 3 means the change type or product valid date changed, so the bill's
                // product line takes both grid values.
                if (null != ecoBillEntry && (diffType == 1 || diffType == 3)) {

                    // 更新变更单分录
                    ecoBillEntry.set("ecotype", ecoType);
                    ecoBillEntry.set("pentryvaliddate", pentryValidDate);

                    // 收集要更新的变更单
                    PlatformUtils.addList(updateEcoBillList, ecoBill);
                }

                // 是否需要更新BOM
                if (diffType == 2 || diffType == 3 || !StringUtils.isEmpty(extchangejson)) {

                    // 获取当前日志
                    DynamicObject ecoRecordLog = null;
                    // Filled only for audited bills, where the save writes a before and an after
                    // log entry.
                    DynamicObjectCollection entrys = null;

                    DynamicObject ecoBomEntry = ecoBomEntryDataMap.get(ecoBomEntryId);

                    // For audited bills the current stored state is logged as entry "A" before it
                    // is overwritten.
                    if (this.isAuditStatus(ecoBill, -1) && null != ecoBillEntry) {
                        // 若变更单为审核状态，记录记录之前的日志A行
                        ecoRecordLog = this.getEcoLogDynamicObject(ecoBill, ecoBillEntry, ecoRecordLogMap, ecoRecordLogList, logremark);
                        entrys = ecoRecordLog.getDynamicObjectCollection("entryentity");
                        addEcoLogEntry(ecoTypeOld, entrys, ecoBomEntry, "A", "");
                    }

                    // Stored quantity, used to detect changes that need key recomputation.
                    BigDecimal tranQtyOld = ecoBomEntry.getBigDecimal("tranqty");

                    // 数量、分组、参考信息有变化时，记录需要重算键值的BOM
                    if (tranQty.compareTo(tranQtyOld) != 0
                            || !entryGroupno.equals(ecoBomEntry.getString("entrygroupno"))
                            || !entryRefno.equals(ecoBomEntry.getString("entryrefno"))
                            || PlatformUtils.isDiffBoolean(isRefKey, ecoBomEntry.getBoolean("refkey"))
                            || PlatformUtils.isDiffBoolean(isGroupKey, ecoBomEntry.getBoolean("groupkey"))) {

                        // Quantity, group or reference changes mark this ECOBOM for key
                        // recomputation after the save.
                        ecoBomIdSet.add(ecoBomEntry.getLong("ecobomid"));

                        // 参考编号有变化
                        if (!entryRefno.equals(ecoBomEntry.getString("entryrefno"))) {
                            // 根据BOM主键获取对应的需要更新的参考编号分录集合
                            Set<String> clearRefnoSet = ecoBomRefNoMap.get(ecoBomEntry.getLong("ecobomid"));
                            // For a changed reference number both the new and the old numbers are
                            // collected per ECOBOM, so the key recomputation covers both
                            // references.
                            if (clearRefnoSet == null) {
                                clearRefnoSet = new HashSet<>(16);
                            }
                            if (!PlatformUtils.isNullString(entryRefno)) {
                                clearRefnoSet.add(entryRefno);
                            }
                            if (!PlatformUtils.isNullString(ecoBomEntry.getString("entryrefno"))) {
                                clearRefnoSet.add(ecoBomEntry.getString("entryrefno"));
                            }
                            ecoBomRefNoMap.put(ecoBomEntry.getLong("ecobomid"), clearRefnoSet);
                        }

                    }

                    // 查询替代分录
                    DynamicObject ecoBomEntryAfter = null;
                    // 变更分录的方式
                    String entrymode = ecoBomEntry.getString("entrymode");

                    // 根据工程变更类型，重新计算预估状态
                    String estimateStatusNew = estimateStatus;
                    // Only audited bills recompute the estimate status from the change type;
                    // others keep the grid value.
                    if (this.isAuditStatus(ecoBill, -1)) {
                        // 若变更单为审核状态，重新计算预估状态
                        estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType, estimateStatus);
                    }

                    // 更新完成后的数据
                    if ("B".equals(entrymode)) {
                        // Replace rows (mode B) copy act time, valid date, estimate status and
                        // both numbers onto the paired after entry.
                        ecoBomEntryAfter = ecoBomEntryDataMap.get(ecoBomEntryAfterId);
                        if (null != ecoBomEntryAfter) {
                            // 设置物料清单的生效时间
                            ecoBomEntryAfter.set("entryvaliddate", acttime);
                            // 设置实施时间
                            ecoBomEntryAfter.set("acttime", acttime);
                            // 更新对应BOM行的预估状态
                            ecoBomEntryAfter.set("estimatestatus", estimateStatusNew);
                            // 将参考编号、分组编号写入到物料清单中
                            ecoBomEntryAfter.set("entryrefno", entryRefno);
                            ecoBomEntryAfter.set("entrygroupno", entryGroupno);
                            PlatformUtils.addList(updateEcoBomEntryList, ecoBomEntryAfter);
                        }
                    }

                    // 更新EcoBomEntry信息
                    ecoBomEntry.set("entrygroupno", entryGroupno);
                    // The component entry takes all editable grid values plus the recomputed
                    // estimate status.
                    ecoBomEntry.set("groupkey", isGroupKey);
                    ecoBomEntry.set("transtartdate", transtartdate);
                    ecoBomEntry.set("acttime", acttime);
                    ecoBomEntry.set("tranqty", tranQty);
                    ecoBomEntry.set("entryrefno", entryRefno);
                    ecoBomEntry.set("refkey", isRefKey);
                    ecoBomEntry.set("estimatestatus", estimateStatusNew);

                    PlatformUtils.addList(updateEcoBomEntryList, ecoBomEntry);

                    if (ecoRecordLog != null && entrys != null && this.isAuditStatus(ecoBill, -1)) {
                        // The after entry "B" records the new values, with the extension JSON and
                        // act-time remark joined as its note.
                        DynamicObject logEntry = addEcoLogEntry(ecoTypeNew, entrys, ecoBomEntry, "B", (extchangejson + " " + acttimeAdjustRemark));
                        if (logEntry != null && keyDy != null) {
                            //同步主键行的值
                            Long entryId = keyDy.getLong("entryid");
                            // When this entry is the key row itself, the log records the key flags
                            // from the key object.
                            if (entryId.equals(ecoBomEntryId)) {
                                logEntry.set("groupkey", Boolean.valueOf(keyDy.getBoolean("groupkey")));
                                logEntry.set("refkey", Boolean.valueOf(keyDy.getBoolean("refkey")));
                            }
                        }
                    }

                    // Queues the batch update that clears the group-key flag on the other entries
                    // of this group.
                    if (isGroupKey) {
                        Object[] param = {"0", ecoBomId, entryGroupno, ecoBomEntryId};
                        paramList1.add(param);
                    }

                    // Queues the batch update that clears the reference-key flag on the other
                    // entries with this number.
                    if (isRefKey) {
                        Object[] param = {"0", entryRefno, ecoBomEntryId};
                        paramList2.add(param);
                    }
                }

                // 已审核的变更单，收集需要同步更新关联数据的分录
                if (this.isAuditStatus(ecoBill, -1)) {
                    // Audited entries are passed to the downstream act-time update after the
                    // writes.
                    updateEcoBomEntryIdSet.add(ecoBomEntryId);

                    // 变更类型勾选了自动更新订单时，收集需要生成库存变更的分录
                    if (ecoType != null && ecoType.getBoolean("autoupdateorder")) {
                        // Entries whose change type enables automatic order updates, plus their
                        // after entries, get stock changes after commit.
                        allEcoBomEntryIdSet.add(ecoBomEntryId);
                        if (!PlatformUtils.isNullLong(ecoBomEntryAfterId)) {
                            allEcoBomEntryIdSet.add(ecoBomEntryAfterId);
                        }
                    }
                }
            }
        }

        // All writes share one transaction: bills, component entries, new logs, extension SQL,
        // key-flag batches, key recomputation and the downstream act-time and BOM updates. Any
        // exception marks a rollback and is rethrown.
        if (hasChange) {
            // 一并保存数据，启用事务
            TXHandle required = TX.required();
            try {
                // 更新变更单
                if (!updateEcoBillList.isEmpty()) {
                    SaveServiceHelper.update(updateEcoBillList.toArray(new DynamicObject[updateEcoBillList.size()]), OperateOption.create());
                }
                // 更新变更单BOM分录
                if (!updateEcoBomEntryList.isEmpty()) {
                    SaveServiceHelper.update(updateEcoBomEntryList.toArray(new DynamicObject[updateEcoBomEntryList.size()]), OperateOption.create());
                }
                // 新增变更单BOM变更记录
                if (!ecoRecordLogList.isEmpty()) {
                    // 更新记录
                    SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]), OperateOption.create());
                }

                if (!updateExtDBList.isEmpty()) {
                    for (String sqls : updateExtDBList) {
                        this.execSql(sqls);
                    }
                }
                //更新SCM侧BOM的参考键、分组键
                if (!paramList1.isEmpty()) {
                    DB.executeBatch(EcoBomPlatFormQueryPlugin.scmDBRoute,
                            " update t_fmm_ecobomentry set fgroupkey = ? where fid = ? and fentrygroupnos = ? and fentryid  <> ? ", paramList1);
                }

                if (!paramList2.isEmpty()) {
                    DB.executeBatch(EcoBomPlatFormQueryPlugin.scmDBRoute,
                            " update t_fmm_ecobomentry set frefkey = ? where fentryrefnos = ? and fentryid  <> ? and festimatestatus <> 'C' ", paramList2);
                }

                if (!ecoBomIdSet.isEmpty()) {
                    EcoUtils.updateEcoBomKeyByEcoBomId(ecoBomIdSet, ecoBomRefNoMap);
                }

                if (!updateEcoBomEntryIdSet.isEmpty()) {
                    // Downstream act-time updates return further entries, which are then applied
                    // to the BOM data in the same transaction.
                    List<DynamicObject> othersEcoBomEntryList = EcoUtils.updateRefDataActtime(updateEcoBomEntryIdSet, "updatebom");
                    EcoUtils.updateMftBomData(othersEcoBomEntryList, "updatebom");
                }

            } catch (Exception throwable) {
                required.markRollback();
                throw throwable;
            } finally {
                // Closing the handle ends the transaction, committing unless a rollback was
                // marked.
                required.close();
            }
            // Stock changes are made after the transaction closes; their errors show as a tip only
            // and do not undo the save.
            if (!allEcoBomEntryIdSet.isEmpty()) {
                // 生成库存变更
                Map<String, Object> xMap = GetEcoEffectOrderBusiness.getInstance().createStockChangeByKey(allEcoBomEntryIdSet, true);
                String errorMsg = xMap.get("errormsg") == null ? "" : xMap.get("errormsg").toString();
                if (!StringUtils.isEmpty(errorMsg)) {
                    this.getView().showTipNotification(errorMsg);
                }
            }
        }
        // Shows the collected act-time notices, if any, after everything else.
        if (acttimeAutoAdjustSb.length() > 1) {
            this.getView().showTipNotification(acttimeAutoAdjustSb.toString());
        }
        // 2 means at least one row was written; 1 means nothing differed.
        return hasChange ? 2 : 1;
    }

    private void execSql(String sqls) {
        DB.execute(EcoBomPlatFormQueryPlugin.scmDBRoute, sqls);
    }

    /**
     * -1 shows the text in a message box and other codes as a tip; an empty text shows nothing.
     * The code is returned unchanged so callers can return it directly.
     */
    private int returnAndShowMessage(int returnCode, String message) {
        if (!StringUtils.isEmpty(message)) {

            if (returnCode == -1) {
                // 操作发生错误
                this.getView().showMessage(ResManager.loadKDString("操作发生错误", "EcoBomPlatFormQueryPlugin_21", "mmc-pdm-formplugin"), message, MessageTypes.Default);
            } else {
                this.getView().showTipNotification(message);
            }
        }
        return returnCode;
    }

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
		// First checks that the row still matches stored data. A missing bill, product line or
		// entry, or a changed bill status, returns -1 after showing a message.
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
		// The stored status must equal the grid's; a status changed by another user since the
		// query makes the row stale.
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
		// Replace rows (mode B) also need their after entry in the loaded data.
		if("B".equals(ecoBomEntry.getString("entrymode"))) {
			ecoBomEntryAfter = ecoBomEntryDataMap.get(ecoBomEntryAfterId);
			if (ecoBomEntryAfter == null) {
				errorMessage = String.format(ResManager.loadKDString("第[%s]行,无法从数据库找到对应的变更单的ECOBom信息，可能是被其他人做了修改，请刷新重试!",
						"EcoBomPlatFormQueryPlugin_20","mmc-pdm-formplugin", new Object[0]), rowIndex + 1);
				return this.returnAndShowMessage(-1, errorMessage);
			}
		}
		// A changed product valid date is treated like a changed change type, since both live on
		// the bill's product line.
		boolean isEcoTypeDiff = PlatformUtils.isDiffDynamicObject(ecoBillEntry.getDynamicObject("ecotype"), ecoType);
		boolean isPEntryInvalidDateDiff = PlatformUtils.isDiffDate(ecoBillEntry.getDate("pentryvaliddate"),pentryValidDate);
		if(isPEntryInvalidDateDiff){
			isEcoTypeDiff = true;
		}
		Date transtartdateOld = ecoBomEntry.getDate("transtartdate");
		Date acttimeOld = ecoBomEntry.getDate("acttime");
		BigDecimal tranQtyOld = ecoBomEntry.getBigDecimal("tranqty");
		String oldEntryGroupno = ecoBomEntry.get("entrygroupno") == null ? "" : ecoBomEntry.getString("entrygroupno");
		String oldEntryRefNo = ecoBomEntry.get("entryrefno") == null ? "" : ecoBomEntry.getString("entryrefno");
		boolean isRefKeyOld = ecoBomEntry.getBoolean("refkey");
		boolean isGroupKeyOld = ecoBomEntry.getBoolean("groupkey");
		// The estimate status is recomputed from the grid's change type, so a type that would
		// change the status counts as a component change.
		String estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType,estimateStatus);
		// Return codes: no component change and no type change gives 0; type only gives 1;
		// component only gives 2; both give 3.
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
		// Linear scan of the bill's product lines by id; returns null when none matches.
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
		// Creates at most one log per product line; later calls with the same line return it, so
		// rows of that line append to one log.
		Long currentPentryId = ecoBillEntry.getLong("id");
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
		// Copies the bill header and product line into a new change-log record. Creator and
		// modifier are the current user, with one shared timestamp.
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
		// Null entries or source gives null and adds nothing; callers then skip the key-flag sync.
		if (entrys == null || dynamicObject == null) {
			return null;
		}
		// The new row is added to the log's entries before it is filled, so every call grows the
		// log.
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
		// Callers pass "A" for the state before a change and "B" for the state after.
		logEntry.set("changeflag", changeFlag);

		// 变更后物料始终赋值
		logEntry.set("entrymaterialid", entrymaterialid);
		// The unit is copied only when the entry has a material.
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
        // Handles the change-type confirm. The cached row and both type ids are read back; a
        // missing row ends here.
        if ("ecotypechange".equalsIgnoreCase(callBackId)) {
			rowStr = pc.get("ecotype-row");
			ecotypeStr = pc.get("ecotype");
			ecotypeNewStr = pc.get("ecotypenew");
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
			// "No" spreads the old type id to the product line and the selected rows, which undoes
			// the edit on the edited row as well.
			valueArray = new Object[]{ecoType};
			if (result != MessageBoxResult.No) {
				// Any answer other than "No" spreads the new type id and sets each row's act time
				// to this row's product valid date.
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
				// Maps the short operation keys back to platform operation keys and re-invokes the
				// operation with "afterconfirm" set.
				if ("save".equalsIgnoreCase(opKey)) {
					opKey = "saveeco";
				} else if ("updatebom".equalsIgnoreCase(opKey)){
					opKey = "updatebomdata";
				}
				operateOption = OperateOption.create();
				operateOption.setVariableValue("afterconfirm", "true");
				this.getView().invokeOperation(opKey, operateOption);
			}
		} else if ("handestimateend".equals(callBackId)){
			// Re-invokes hand estimate end with the user's yes or no answer in
			// "afterconfirm_handestimateend".
			operateOption = OperateOption.create();
			if (MessageBoxResult.No.equals(result)) {
				operateOption.setVariableValue("afterconfirm_handestimateend", "no");
			}else {
				operateOption.setVariableValue("afterconfirm_handestimateend", "yes");
			}
			this.getView().invokeOperation("handestimateend", operateOption);
		}else if ("pentryvaliddate".equalsIgnoreCase(callBackId)){
			//失效日期-分录数据联动携带人工更改
			rowStr = pc.get("entryvaliddate-row");
			// Reads the dates cached by propertyChanged; a text that fails to parse is logged and
			// leaves that date null.
			pentryvaliddates = pc.get("entryvaliddate");
			oldpentryvaliddates = pc.get("oldentryvaliddate");
			rowIndex = StringUtils.isEmpty(rowStr) ? -1 : Integer.parseInt(rowStr);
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
			// "No" restores the old date with the listener suppressed. "Yes" applies the change,
			// which for drafts saves to the database; a null date does nothing.
			if (MessageBoxResult.No.equals(result)) {
                getPageCache().put("isIgnoreChangeListener", "true");
				this.setValue("pentryvaliddate",oldPentryValidDate,rowIndex);
				getPageCache().put("isIgnoreChangeListener", "false");
			}else {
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
		// Rows must be audited. Must-input fields are checked before the act-time rules, and all
		// problems are shown in one tip.
		StringBuilder message = new StringBuilder();
		int realSeq;
        String ecnBillNo,mustInput,dataValide;
        for (int i = 0; i < selectRows.length; i++) {
			int rowIndex = selectRows[i];
			realSeq = rowIndex + 1;
			ecnBillNo = this.getStringValue("billno", rowIndex);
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
		if (message.length() > 0) {
			getView().showTipNotification(message.toString());
			return false;
		}
		return true;

	}

	/**
	 * Order updates are allowed only for audited rows.
	 */
	private boolean verifyUpdateOrderData(Set<Long> idSet, int[] selectRows) {
		StringBuilder message = new StringBuilder();
		int realSeq;
        String ecnBillNo;
        for (int i = 0; i < selectRows.length; i++) {
			int rowIndex = selectRows[i];
			realSeq = rowIndex + 1;
			ecnBillNo = this.getStringValue("billno", rowIndex);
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
	
    /**
     * 检查手工评估完成状态
     *
     * @param idSet
     * @param selectRows
     * @return 可更新记录数
     */
    private int verifyHandEstimateEnd(Set<Long> idSet, int[] selectRows) {
        // Stops first when the grid has unsaved edits. Then checks the selected rows, expands them
        // to every dependent stored entry, and checks that their owning bills are audited. Returns
        // how many stored entries will be set to finished, or 0 on any problem.
        StringBuilder message = new StringBuilder();
        Map<String, String> groupNoRefMap = new HashMap<>(16);
        Set<Long> ecoBomEntryIdSet = new HashSet<>(16);

        // Unsaved grid edits would be lost by the estimate end, so they must be saved or refreshed
        // first.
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
                // Rows already finished (status C) cannot be finished again.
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

                // Rows without both a group number and a reference number are still collected, but
                // skip the consistency check.
                if(PlatformUtils.isNullString(groupNo) || PlatformUtils.isNullString(refNo)) {
                    continue;
                }

                // Within one ECOBOM, a group number must map to one reference number. Example:
                // group G1 with R1 on one row and R2 on another is reported at the second row.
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
            // Expands the selection to all entries linked to it, whether they depend on it or it
            // depends on them, and loads them.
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

                    // The same group-to-reference rule is applied to the stored entries, seeded
                    // with the pairs from the selection.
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
                    // Counts each stored entry not yet finished whose group pairing passed.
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
                    // Every bill owning an affected ECOBOM must be audited; each such bill is
                    // reported once.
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

		// An empty selection cancels the order update; getSelectBillIdSet already showed the tip.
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
		// Merges entry ids and after-entry ids; empty cells were already skipped by getIdSet.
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
		// At or above the row count from the parameter, a modal progress form runs the work and
		// closedCallBack opens the order form. Below it the order form opens directly.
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
			// The operation key is passed to the progress form, and the close callback id routes
			// its result to closedCallBack.
			showParameter.setCustomParam("operateKey", operateKey);

			getView().showForm(showParameter);
		} else
		{
			// In this path the entry ids are passed as a Set, not as cached text.
			Map<String, Object> map = new HashMap<String, Object>(16);
			map.put("entrys", entrys);
			showEffectOrderFrom(map);
		}

	}

	private void showEffectOrderFrom(Map<String, Object> map)
	{
		// Opens the order form in a new main tab with the given parameters.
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
		// Keeps the first bill number seen for each bill id; it names the bill in lock failure
		// messages.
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
		// Locks each bill for "modify". On the first failure, the bills locked so far are
		// released, the set is cleared, and "billno：message" is returned; otherwise the collected
		// lock text is returned.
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
		// Releases the "modify" lock on each id; an empty set does nothing.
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

		// Builds one "update table set k1 = v1, k2 = v2 where pk = id" statement from the JSON
		// keys. Returns null for a null object or an empty key set.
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
			// Empty keys are skipped, and isize counts the pairs actually written so commas go
			// only between them.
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

			// Values are appended as their text with no quoting, so a string value must carry its
			// own quotes inside the JSON. Example: {"fa":1} with key fentryid and id 55 gives "
			// update t set fa = 1 where fentryid = 55".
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
		// Parse failures are logged and shown to the user, and null is returned so no extension
		// SQL is built for the row.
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
		// Returns the nested object for one table name, or null when it is absent or the outer
		// object is empty.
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

		// Expects JSON shaped as {"t_pdm_bomecopentry":{...},"t_fmm_ecobomentry":{...}}. Each part
		// present becomes one statement keyed by its own id, and either part may be missing.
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
		// Anything but C counts as not yet finished, including an empty status.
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
		
		// Writes go inside the model's init bracket as well as under the listener flag.
		model.beginInit();
		// Over 100 rows with two or more selected, only selected rows are scanned; otherwise all
		// rows except the edited one are.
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

    /**
     * 手工评估完成
     * @param idSet
     * @param selectRows  一开始选定的行
     */
    private int handEstimateEnd(Set<Long>idSet, int[]selectRows) {
        //先找出所有选中的BOM变更单据;2.选择产品的状态在C的评估完成不需要处理
        Set<Long> ecoBomEntryIdSet=new HashSet<Long>(16);
        // Collects the selected component entry ids, which the continuity update and the
        // downstream updates below also receive.
        for(int i=0;i<selectRows.length;i++){
            int rowIndex=selectRows[i];
            ecoBomEntryIdSet.add(getLongValue("ecoentryid",rowIndex));
        }
        String execname= ResManager.loadKDString("手工评估完成","EcoBomPlatFormQueryPlugin_66",
                "mmc-pdm-formplugin",new Object[0]);
        String  logremark=ResManager.loadKDString("工程变更控制平台-手工评估完成","EcoBomPlatFormQueryPlugin_91",
                "mmc-pdm-formplugin",new Object[0]);
        if(!ecoBomEntryIdSet.isEmpty()){
            //所有有依赖与被依赖关系的变更行ID
            Set<Long> allEcoBomEntryIdSet=EcoUtils.getAllEcoBomEntryIdSet(ecoBomEntryIdSet);
            // Loads every entry linked to the selection, whether it depends on it or it depends on
            // them.
            DynamicObject[]dycoll=EcoUtils.getAllEcoBomEntryDynamicObject(allEcoBomEntryIdSet);
            if(dycoll!=null && dycoll.length>0){
                int allSize=dycoll.length;
                List<DynamicObject> updateDyList=new ArrayList<DynamicObject>(allSize);
                DynamicObject ecoBill=null;
                Map<Long,DynamicObject> ecoRecordLogMap=new HashMap<Long, DynamicObject>(16);
                List<DynamicObject> ecoRecordLogList=new ArrayList<DynamicObject>(16);
                for(int i=0;i<allSize;i++){
                    DynamicObject dy=dycoll[i];
                    // For each entry not yet finished, the owning bill and product line are found,
                    // a before and after log entry is written, and the status becomes C. Entries
                    // without a matching product line are left alone.
                    if(!"C".equals(dy.getString("estimatestatus"))){
                        Long ecoBomId=dy.getLong("ecobomid");
                        Set<Long> ecoBomIdSet=new HashSet<Long>(16);
                        ecoBomIdSet.add(ecoBomId);
                        // One lookup per entry; the first bill returned is used as the owner.
                        DynamicObject[] ecoBills=EcoUtils.getEcoChangeBillData(ecoBomIdSet);
                        ecoBill=ecoBills[0];
                        DynamicObject ecoPentry=EcoUtils.getEcoPEntry(ecoBill,ecoBomId);
                        if(ecoPentry!=null){
                            DynamicObject ecoRecordLog=getEcoLogDynamicObject(ecoBill,ecoPentry,ecoRecordLogMap,ecoRecordLogList,logremark);
                            DynamicObjectCollection entrys =ecoRecordLog.getDynamicObjectCollection("entryentity");
                            // No change type is recorded, because only the estimate status
                            // changes.
                            addEcoLogEntry(null,entrys,dy,"A","");
                            dy.set("estimatestatus","C");
                            updateDyList.add(dy);
                            addEcoLogEntry(null,entrys,dy,"B",execname);
                        }
                    }
                }
                //更新和处理下游的变更类型
                TXHandle required = TX.required();
                try {
                    if(!updateDyList.isEmpty()){
                        // Continuity points are updated before the entries are saved. Downstream
                        // reference and BOM updates run only when points come back.
                        List<DynamicObject> pointList=EcoUtils.updateContinuityPointEcnData(updateDyList,"handEstimateEnd",ecoBomEntryIdSet);
                        SaveServiceHelper.update(updateDyList.toArray(new DynamicObject[updateDyList.size()]), OperateOption.create());
                        if(!PlatformUtils.isNullList(pointList)){
                            EcoUtils.updateRefDataByPoint(pointList,ecoBomEntryIdSet,updateDyList);
                            EcoUtils.updateMftBomData(updateDyList,"handEstimateEnd");
                        }
                    }
                    if(!ecoRecordLogList.isEmpty()){
                        SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]), OperateOption.create());
                    }
                    if(!allEcoBomEntryIdSet.isEmpty()){
                        // Records the estimate end for every linked entry, finished or not.
                        EcoEstimateStatusUpdateUtils.addEsEndRecord(allEcoBomEntryIdSet);
                        //执行外部的扩展类插件
                        String extClassPlugin=PdmParamSetHelper.getStringParamValue("ECNEstimateEndExecPlugin");
                        // An optional class named by parameter runs last inside the transaction.
                        // It is created by reflection and must extend
                        // AbstractEstimateEndExtPlugin, otherwise it is skipped. Creation errors
                        // are only logged, while errors thrown by exec roll back.
                        if(!StringUtils.isEmpty(extClassPlugin)){
                            Object object;
                            try {
                                object = Class.forName(extClassPlugin).newInstance();
                                if(AbstractEstimateEndExtPlugin.class.isInstance(object)){
                                    log.info(" begin exec extplugin:"+extClassPlugin);
                                    long startTime=System.currentTimeMillis();
                                    String extResult=((AbstractEstimateEndExtPlugin)object).exec(allEcoBomEntryIdSet);
                                    long exextimelong=System.currentTimeMillis()-startTime;
                                    log.info(" end exec extplugin:"+extClassPlugin+",extResult="+extResult+",costs="+exextimelong+"ms");
                                }
                            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                                log.error(e);
                            }
                        }
                    }
                } catch(Exception e){
                    required.markRollback();
                    throw e;
                } finally{
                    required.close();
                }
            }
        }
        // Always returns 2, so doAfterExecOp reports success whenever no exception was thrown.
        return 2;//2代表：执行完成提示成功
    }

    /**
     *根据行信息获取临时的节点数据
     * @param ecoIdSet
     * @param ecoBomentryIdSet
     * @param selectRows
     * @return
     */
    private Map<Long,DynamicObject> getTempKeyData(Set<Long>ecoIdSet, Set<Long>ecoBomentryIdSet,int[]selectRows){
        // Applies the grid edits of audited rows to stored copies, saves them, recomputes keys and
        // reads the resulting key rows, then rolls everything back. The returned key rows reflect
        // the edits although nothing is kept.
        Map<Long,DynamicObject>  ecoBillDataMap=PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
        Map<Long,DynamicObject>  ecoBomEntryDataMap=PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);
        int selectSize=selectRows.length;
        List<DynamicObject> updateEcoBillList = new ArrayList<DynamicObject>(16);
        List<DynamicObject> updateEcoBomEntryList = new ArrayList<DynamicObject>(16);
        Set<Long> ecoBomIdSet = new HashSet<Long>(16);
        Map<Long, Set<String>> ecoBomRefNoMap = new HashMap<Long, Set<String>>(16);
        for(int i=0;i<selectSize;i++){
            int rowIndex=selectRows[i];
            // Only audited rows are applied, matching the id sets saveData passes in.
            if(isAuditStatus(null,rowIndex)){
                DynamicObject ecoType=getDynamicObjectValue("ecotype",rowIndex);//工程变更类型
                Long ecoBomEntryId=getLongValue("ecoentryid",rowIndex);//变更行id
                Long ecoBomEntryAfterId=getLongValue("ecoentryafterid",rowIndex);
                Long ecoId=getLongValue("ecoid",rowIndex);
                Long ecoPentryId=getLongValue("ecopentryid",rowIndex);//工程变更ECN产品行
                String entryGroupno=getStringValue("entrygroupno",rowIndex);//新分录组号
                String entryRefno=getStringValue("entryrefno",rowIndex);//新分录替代号
                boolean isRefKey=getBooleanValue("refkey",rowIndex);
                boolean isGroupKey=getBooleanValue("groupkey",rowIndex);
                Date acttime=getDateValue("acttime",rowIndex);//实施时间
                Date pentrtValidDate= getDateValue("pentryvaliddate",rowIndex);//产品行计划生失效日期
                BigDecimal tranQty = getBigDecimalValue("tranqty",rowIndex);
                DynamicObject ecoBill=ecoBillDataMap.get(ecoId);
                DynamicObject ecoBillPentry = ecoBill == null ? null : getEcoBillEntryDynamicObject(ecoBill,ecoPentryId);
                if(ecoBillPentry != null){
                    DynamicObject oldEcoType=ecoBillPentry.getDynamicObject("ecotype");//工程变更类型
                    String entrymode = getStringValue("entrymode",rowIndex);//产品行来源
                    Date oldPentrtValidDate= ecoBillPentry.getDate("pentryvaliddate");
                    // Type and product valid date changes are set on the product line, and the
                    // bill is queued once through addList.
                    if(PlatformUtils.isDiffDynamicObject(oldEcoType,ecoType)){

                        ecoBillPentry.set("ecotype",ecoType);
                        PlatformUtils.addList(updateEcoBillList,ecoBill);
                    }

                    if(PlatformUtils.isDiffDate(oldPentrtValidDate,pentrtValidDate)){

                        ecoBillPentry.set("pentryvaliddate",pentrtValidDate);
                        PlatformUtils.addList(updateEcoBillList,ecoBill);
                    }
                    DynamicObject ecoBomEntry = ecoBomEntryDataMap.get(ecoBomEntryId);
                    if (ecoBomEntry == null) {
                        continue;
                    }
                    BigDecimal tranQtyOld=ecoBomEntry.get("tranqty")==null?BigDecimal.ZERO:ecoBomEntry.getBigDecimal("tranqty");
                    // Any change in act time, numbers, key flags or quantity updates the entry.
                    // Only changes other than act time also mark the ECOBOM for key recomputation.
                    if(PlatformUtils.isDiffDate(acttime,ecoBomEntry.getDate("acttime")) || !entryGroupno.equals(ecoBomEntry.getString("entrygroupno")) || !entryRefno.equals(ecoBomEntry.getString("entryrefno"))
                        || PlatformUtils.isDiffBoolean(isRefKey,ecoBomEntry.getBoolean("refkey")) || PlatformUtils.isDiffBoolean(isGroupKey,ecoBomEntry.getBoolean("groupkey"))
                        || tranQty.compareTo(tranQtyOld)!=0){
                        if(tranQty.compareTo(tranQtyOld)!=0 || !entryGroupno.equals(ecoBomEntry.getString("entrygroupno")) || !entryRefno.equals(ecoBomEntry.getString("entryrefno"))
                            || PlatformUtils.isDiffBoolean(isRefKey,ecoBomEntry.getBoolean("refkey")) || PlatformUtils.isDiffBoolean(isGroupKey,ecoBomEntry.getBoolean("groupkey"))){
                            //用量、组关系或者替代关系有变化的情况下需要重新更新组、替代关系
                            ecoBomIdSet.add(ecoBomEntry.getLong("ecobomid"));
                        }
                        //原替代号，下面设置新值前先记下
                        String oldEntryRefno=ecoBomEntry.getString("entryrefno");
                        ecoBomEntry.set("acttime", acttime);
                        ecoBomEntry.set("entryrefno",entryRefno);
                        ecoBomEntry.set("entrygroupno",entryGroupno);
                        ecoBomEntry.set("refkey",isRefKey);
                        ecoBomEntry.set("groupkey",isGroupKey);
                        ecoBomEntry.set("tranqty",tranQty);
                        PlatformUtils.addList(updateEcoBomEntryList,ecoBomEntry);
                        // Replace rows (mode B) copy numbers, act time and quantity to the paired
                        // after entry.
                        if ("B".equals(entrymode)) {//新增行，找到配对新增行
                            DynamicObject ecoBomEntryAfter = ecoBomEntryDataMap.get(ecoBomEntryAfterId);
                            if (ecoBomEntryAfter != null) {
                                ecoBomEntryAfter.set("entryrefno",entryRefno);
                                ecoBomEntryAfter.set("entrygroupno",entryGroupno);
                                ecoBomEntryAfter.set("acttime", acttime);
                                ecoBomEntryAfter.set("tranqty",tranQty);
                                PlatformUtils.addList(updateEcoBomEntryList,ecoBomEntryAfter);
                            }
                        }
                        // A changed reference number records both the old and the new numbers for
                        // the recomputation.
                        if (!entryRefno.equals(oldEntryRefno)) {
                            Set<String> clearRefnoSet = ecoBomRefNoMap.get(ecoBomEntry.getLong("ecobomid"));
                            if (clearRefnoSet == null) {
                                clearRefnoSet = new HashSet<String>(16);
                            }
                            if (!PlatformUtils.isNullString(entryRefno)) {
                                clearRefnoSet.add(entryRefno);
                            }
                            if (!PlatformUtils.isNullString(oldEntryRefno)) {
                                clearRefnoSet.add(oldEntryRefno);
                            }
                            ecoBomRefNoMap.put(ecoBomEntry.getLong("ecobomid"), clearRefnoSet);
                        }
                    }
                }
            }
        }
        // Stays empty when no row differed, so saveData then finds no key row for any entry.
        Map<Long, DynamicObject> keyDyMap = new HashMap<Long, DynamicObject>(16);
        if(!updateEcoBillList.isEmpty() || !updateEcoBomEntryList.isEmpty()){
            //只为计算临时节点数据，处理完后回滚
            TXHandle required = TX.required();
            try{
               if(!updateEcoBillList.isEmpty()){
                   SaveServiceHelper.update(updateEcoBillList.toArray(new DynamicObject[updateEcoBillList.size()]), OperateOption.create());
               }
               if(!updateEcoBomEntryList.isEmpty()){
                   SaveServiceHelper.update(updateEcoBomEntryList.toArray(new DynamicObject[updateEcoBomEntryList.size()]), OperateOption.create());
               }
                if(!ecoBomIdSet.isEmpty())
                    EcoUtils.updateEcoBomKeyByEcoBomId(ecoBomIdSet,ecoBomRefNoMap);//变更数据变更后需要更新工程变更BOM数据
                Map<Long, Set<Long>> cacheAllRefIdMap = new HashMap<Long, Set<Long>>(16);
                // Reads the key row of each entry from the recomputed data, keyed by component
                // entry id.
                keyDyMap = EcoUtils.getKeyEcoBomEntry(ecoBomentryIdSet,cacheAllRefIdMap);
                // Rollback is marked on success too, so this transaction never commits.
                required.markRollback();
            }catch(Exception e){
                required.markRollback();
                throw e;
            }finally{
                required.close();
            }
        }
        return keyDyMap;
    }

    public boolean isEditGroupKey(int rowIndex){
        // No change type means the key flag is not editable.
        DynamicObject ecoType=getDynamicObjectValue("ecotype",rowIndex);
        if(ecoType==null)
            return false;
        return EcoUtils.isEditMode(ecoType,"groupkeytype");
    }

    public boolean isEditRefKey(int rowIndex){
        DynamicObject ecoType=getDynamicObjectValue("ecotype",rowIndex);
        if(ecoType==null)
            return false;
        return EcoUtils.isEditMode(ecoType,"refkeytype");
    }

    private Long getFirstLongValueFromMap(Map<Long,Long>dataMap){
        // Delegates to the shared utility; returns the first value of the ECOBOM-to-type map.
        return PlatformUtils.getFirstLongValueFromMap(dataMap);
    }

	/**
	 * 检查报表的行数据是否改变
	 */
	private String checkDataChange(int[] selectRows) {
		// 选中的行的长度
		int selectSize = selectRows.length;

		// 收集变更单和Bom子行信息，用于到数据库获取单据数据
		Set<Long> ecoIdSet = new HashSet<>(selectSize);
		// Includes after-entry ids of replace rows so their stored copies load too.
		Set<Long> ecoBomentryIdSet = new HashSet<>(selectSize);

		for (int i = 0; i < selectSize; i++) {
			int rowIndex = selectRows[i];
			Long ecoId = this.getLongValue("ecoid", rowIndex);
			ecoIdSet.add(ecoId);
			Long ecoBomEntryId = this.getLongValue("ecoentryid", rowIndex);
			ecoBomentryIdSet.add(ecoBomEntryId);
			Long ecoBomEntryAfterId = this.getLongValue("ecoentryafterid", rowIndex);
			if (!ecoBomEntryAfterId.equals(0L)) {
				ecoBomentryIdSet.add(ecoBomEntryAfterId);
			}
		}
		// 从数据库获取变更单,ECOBOM信息
		Map<Long, DynamicObject> ecoBillDataMap = PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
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
			// Same staleness checks as isDiff, but the first failure's text is returned instead of
			// shown.
			if (ecoBill == null) {
				errorMessage = String.format(ResManager.loadKDString("第[%s]行,无法从数据库找到对应的变更单分录信息，可能是被其他人做了修改，请刷新重试!",
						"EcoBomPlatFormQueryPlugin_18", "mmc-pdm-formplugin"), rowIndex + 1);
				return errorMessage;
			}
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
			if ("B".equals(ecoBomEntry.getString("entrymode"))) {
				ecoBomEntryAfter = ecoBomEntryDataMap.get(ecoBomEntryAfterId);
				if (ecoBomEntryAfter == null) {
					errorMessage = String.format(ResManager.loadKDString("第[%s]行,无法从数据库找到对应的变更单的ECOBom信息，可能是被其他人做了修改，请刷新重试!",
							"EcoBomPlatFormQueryPlugin_20", "mmc-pdm-formplugin"), rowIndex + 1);
					return errorMessage;
				}
			}
			// Collects the names of changed fields for this row, each followed by a space.
			StringBuilder sb = new StringBuilder();

			// 判断date所代表的值是否有改变,如果有改变,返回数据变更的提示
			if (PlatformUtils.isDiffDynamicObject(ecoBillEntry.getDynamicObject("ecotype"), ecoType)) {
				sb.append(ResManager.loadKDString("变更类型", "EcoBomPlatFormQueryPlugin_71", "mmc-pdm-formplugin")).append(" ");
			}
			Date transtartdateOld = ecoBomEntry.getDate("transtartdate");
			Date acttimeOld = ecoBomEntry.getDate("acttime");
			BigDecimal tranQtyOld = ecoBomEntry.getBigDecimal("tranqty");
			String oldEntryGroupno = ecoBomEntry.get("entrygroupno") == null ? "" : ecoBomEntry.getString("entrygroupno");
			String oldEntryRefNo = ecoBomEntry.get("entryrefno") == null ? "" : ecoBomEntry.getString("entryrefno");
			boolean isRefKeyOld = ecoBomEntry.getBoolean("refkey");
			boolean isGroupKeyOld = ecoBomEntry.getBoolean("groupkey");
			// 根据变更类型重新获取评估状态
			String estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType, estimateStatus);
			// The same comparisons as isDiff, but each difference is named. Example output: row
			// 3's fields "act time quantity" plus the closing instruction.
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
			if (PlatformUtils.isDiffBoolean(isGroupKey, isGroupKeyOld)) {
				sb.append(ResManager.loadKDString("成组主键", "EcoBomPlatFormQueryPlugin_77", "mmc-pdm-formplugin")).append(" ");
			}
			if (PlatformUtils.isDiffBoolean(isRefKey, isRefKeyOld)) {
				sb.append(ResManager.loadKDString("关联主键", "EcoBomPlatFormQueryPlugin_78", "mmc-pdm-formplugin")).append(" ");
			}
			if (!estimateStatusNew.equals(estimateStatus)) {
				sb.append(ResManager.loadKDString("评估状态", "EcoBomPlatFormQueryPlugin_79", "mmc-pdm-formplugin")).append(" ");
			}
			// Rows with no named field add nothing.
			if (sb.length() > 1) {
				allString.append(String.format(ResManager.loadKDString("第[%s]行的字段：", "EcoBomPlatFormQueryPlugin_80", "mmc-pdm-formplugin"), rowIndex + 1));
				allString.append(sb);
				allString.append("\r\n");
			}
		}
		// The closing instruction is added only when some row changed; an empty string means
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
		// The remark rule applies only when the parameter is on; otherwise there is no message.
		if (!PdmParamSetHelper.getBooleanParamValue("ECN_ActtimeAdjustRemark")) {
			return null;
		}
		// 选中的行的长度
		int selectSize = selectRows.length;
		// 收集Bom子行数据
		Set<Long> ecoBomentryIdSet = new HashSet<>(selectSize);
		// 1-based row numbers whose act time differs from stored data while their remark is blank.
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
		if (!ecoBomentryIdSet.isEmpty()) {
			// 从数据库获取ECOBOM信息
			Map<Long, DynamicObject> ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);
			for (int i = 0; i < selectSize; i++) {
				int rowIndex = selectRows[i];
				// 报表数据
				Long ecoBomEntryId = this.getLongValue("ecoentryid", rowIndex);
				Date acttime = this.getDateValue("acttime", rowIndex);
				DynamicObject ecoBomEntry = ecoBomEntryDataMap.get(ecoBomEntryId);
				if (ecoBomEntry != null) {
					String actTimeRemark = this.getStringValue("acttimeadjustremark", rowIndex);
					// 实施时间调整备注为空时才进行比对实施时间
					if (StringUtils.isEmpty(actTimeRemark)) {
						Date acttimeOld = ecoBomEntry.getDate("acttime");
						// A row with a remark may change its act time freely; one without must not
						// differ from stored data.
						if (PlatformUtils.isDiffDate(acttime, acttimeOld)) {
							cSet.add(rowIndex + 1);
						}
					}
				}
			}
		}
		if (!cSet.isEmpty()) {
			// The rows appear as the set's text, for example "[3, 5]".
			return String.format(ResManager.loadKDString("第%s行数据调整了实施时间，请先录入[实施时间调整备注]字段信息!",
					"EcoBomPlatFormQueryPlugin_92", "mmc-pdm-formplugin"), cSet.toString());
		}
		return null;
	}

	private void pentryValidDateChangeUpdate(Date pentryInvalidDate, int rowIndex) {
		// A negative row or a null date does nothing, so a failed parse in confirmCallBack leaves
		// data untouched.
		if (rowIndex < 0 || pentryInvalidDate == null) {
			return;
		}
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");

		// 主行数据
		Long ecopentryid = this.getLongValue("ecopentryid", rowIndex);

		// Draft bills are written to the database at once and the report is refreshed. Other
		// statuses only change grid rows and wait for a save.
		boolean isAddStatus = this.isAddStatus(null, rowIndex);
		if (isAddStatus) {
			// 直接更新父表和子表
			Long ecoBillId = this.getLongValue("ecoid", rowIndex);
			Long ecoBomId = this.getLongValue("ecobomid", rowIndex);
			DynamicObject ecoType = this.getDynamicObjectValue("ecotype", rowIndex);
			// The callee either returns true or throws, so the refresh and success tip follow
			// every completed write.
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

		// Loads only the fields the save and the change log need.
		DynamicObject ecoBill = BusinessDataServiceHelper.loadSingle("pdm_bom_eco", selectProperties, new QFilter[]{new QFilter("id", "=", ecoBillId)});
		DynamicObjectCollection ecoBillColl = ecoBill.getDynamicObjectCollection("pentry");
		for (int i = 0; i < ecoBillColl.size(); i++) {
			DynamicObject pentry = ecoBillColl.get(i);
			// Sets the grid's change type and the new date on the matching product line; other
			// lines are untouched.
			if (((Long) pentry.getPkValue()).equals(ecopentryid)) {
				pentry.set("ecotype", ecoType);
				pentry.set("pentryvaliddate", pentryInvalidDate);
			}
		}

		// ----------------------修改ECOBOM子表,设置新的生效时间---------------------------------------
		selectProperties = "id,entry.entrymode,entry.acttime,entry.entryvaliddate,entry.entryinvaliddate,entry.id,entry.entrymaterial,entry.tranqty" + ",entry.transtartdate,entry.entryunit,entry.entrygroupno,entry.entryrefno,entry.estimatestatus,entry.groupkey,entry.refkey";
		// Loads the ECOBOM with all its entries, so entries of other modes can be removed.
		DynamicObject ecobom = BusinessDataServiceHelper.loadSingle("pdm_ecobom", selectProperties, new QFilter[]{new QFilter("id", "=", ecoBomId)});
		DynamicObjectCollection coll = ecobom.getDynamicObjectCollection("entry");

		List<DynamicObject> deleteRowList = new ArrayList<>(16);
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject entry = coll.get(i);
			// 需要删除掉其他行 只增行显示
			String entrymode = entry.getString("entrymode");
			// Every entry whose mode is not A is removed from the ECOBOM, and the saved document
			// keeps only added entries.
			if (!"A".equals(entrymode)) {
				deleteRowList.add(entry);
				continue;
			}
			// Added entries take the new date as act time. Mode A is not in the B/E list, so each
			// kept entry also takes it as valid date.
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
		// Both documents are saved in one transaction, so a failure saving the ECOBOM also undoes
		// the bill.
		try {
			// save变更单事务,1
			SaveServiceHelper.save(new DynamicObject[]{ecoBill}, OperateOption.create());
			// 保存BOM数据事务 2
			SaveServiceHelper.save(new DynamicObject[]{ecobom}, OperateOption.create());
		} catch (Exception e) {
			required.markRollback();
			throw e;
		} finally {
			required.close();
		}
		return true;
	}

    /**
     * Runs in two stages. First, all selected rows of one product line must carry the same product
     * valid date. Then, for change types with adjust type B whose date differs from stored data,
     * every component entry of that ECOBOM must be selected.
     */
    private boolean checkSelectDataPEntryValidDate(int[] selectRows, String opKey,
                                                   BeforeDoOperationEventArgs e) {
        StringBuilder message = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<Long, Date> newDataMap = new HashMap<Long, Date>(16);
        Map<Long, Set<Long>> selectMap = new HashMap<Long, Set<Long>>(16);
        Set<Long> ecoBomIdSet = new HashSet<Long>(16);
        Set<Long> ecoIdSet = new HashSet<Long>(16);
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            Long pentryId = getLongValue("ecopentryid", rowIndex);
            Long ecoEntryId = getLongValue("ecoentryid", rowIndex);
            Long ecoEntryAfterId = getLongValue("ecoentryafterid", rowIndex);
            Date pentryValidDate = getDateValue("pentryvaliddate", rowIndex);
            Long ecoId = getLongValue("ecoid", rowIndex);
            Long ecoBomId = getLongValue("ecobomid", rowIndex);
            // The first date seen for each product line is the reference; a later different date
            // is reported and that row is skipped.
            Date oldPentryValidDate = newDataMap.get(pentryId);
            if (oldPentryValidDate == null) {
                newDataMap.put(pentryId, pentryValidDate);
            } else {
                if (PlatformUtils.isDiffDate(oldPentryValidDate, pentryValidDate)) {
                    message.append(String.format(ResManager.loadKDString(
                                    "\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u7684\u4ea7\u54c1\u751f\u6548\u65f6\u95f4[%2$s]\u4e0e\u5176\u5b83\u884c\u4e0d\u4e00\u81f4[%3$s]\uff0c\u4e0d\u5141\u8bb8\u3002",
                                    "EcoBomPlatFormQueryPlugin_99", "mmc-pdm-formplugin", new Object[0]),
                            realSeq, sdf.format(pentryValidDate), sdf.format(oldPentryValidDate)));
                    continue;
                }
            }
            // 获取选中行变更单分录
            Set<Long> selectSet = selectMap.get(pentryId);
            if (selectSet == null) {
                selectSet = new HashSet<Long>(16);
            }
            // Collects, per product line, the selected entry ids and their paired after-entry ids.
            selectSet.add(ecoEntryId);
            if (!ecoEntryAfterId.equals(0L)) {
                selectSet.add(ecoEntryAfterId);
            }
            selectMap.put(pentryId, selectSet);
            // 收集BOMID与变更单ID
            ecoBomIdSet.add(ecoBomId);
            ecoIdSet.add(ecoId);
        }
        // 不相同不再继续执行
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        // 获取所有的BOM分录信息
        if (!ecoBomIdSet.isEmpty()) {
            Map<Long, DynamicObject> ecoBillDataMap = PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
            QFilter filter = new QFilter("ecobomid", "in", ecoBomIdSet);
            // Loads every stored entry of the affected ECOBOMs, not just the selected ones.
            Map<Long, DynamicObject> ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(filter);
            // 判断数据合法性
            Set<Long> execPEntryIdSet = new HashSet<Long>(16);
            for (int i = 0; i < selectRows.length; i++) {
                int rowIndex = selectRows[i];
                int realSeq = rowIndex + 1;
                Long pentryId = getLongValue("ecopentryid", rowIndex);
                // Each product line is checked once, at its first selected row.
                if (!execPEntryIdSet.add(pentryId)) {
                    continue;
                }
                Date pentryValidDate = getDateValue("pentryvaliddate", rowIndex);
                Long ecoId = getLongValue("ecoid", rowIndex);
                Long ecoBomId = getLongValue("ecobomid", rowIndex);
                DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
                DynamicObject ecoPEntry = getEcoBillEntryDynamicObject(ecoBill, pentryId);
                Date oldPentryValidDate = null;
                if (ecoPEntry != null) {
                    oldPentryValidDate = ecoPEntry.getDate("pentryvaliddate");
                }
                DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
                // 调整类型为B并且生效时间有改动
                if (ecoType != null && "B".equals(ecoType.getString("adjusttype"))
                        && PlatformUtils.isDiffDate(oldPentryValidDate, pentryValidDate)) {
                    Set<Long> allEcoBomEntryIdSet = getAllEcoBomEntryIdSet(ecoBomEntryDataMap, ecoBomId);
                    Set<Long> selectEcoBomEntryIdSet = selectMap.get(pentryId);
                    // Compares counts only. Example: 4 stored entries with 3 of them selected is
                    // reported.
                    if (allEcoBomEntryIdSet.size() > selectEcoBomEntryIdSet.size()) {
                        message.append(String.format(ResManager.loadKDString(
                                        "\u7b2c[%1$s]\u884c\u53d8\u66f4\u5355\u8fdb\u884c\u4e86\u4ea7\u54c1\u751f\u6548\u65f6\u95f4\u5b57\u6bb5\u4fee\u6539\uff0c\u4f46\u662f\u672c\u6b21\u66f4\u65b0\u672a\u9009\u62e9\u8be5\u4ea7\u54c1\u5206\u5f55\u4fe1\u606f\u5bf9\u5e94\u7684\u5168\u90e8\u7ec4\u4ef6\u5206\u5f55\uff0c\u4e0d\u5141\u8bb8\u3002",
                                        "EcoBomPlatFormQueryPlugin_100", "mmc-pdm-formplugin", new Object[0]),
                                realSeq));
                    }
                }
            }
        }
        // 不相同不再继续执行
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * Filters the loaded entries down to those of one ECOBOM and returns their ids.
     */
    private Set<Long> getAllEcoBomEntryIdSet(Map<Long, DynamicObject> ecoBomEntryDataMap, Long ecoBomId) {
        Set<Long> allIdSet = new HashSet<Long>(16);
        for (Map.Entry<Long, DynamicObject> entrys : ecoBomEntryDataMap.entrySet()) {
            DynamicObject entry = entrys.getValue();
            if (ecoBomId.equals(entry.getLong("ecobomid"))) {
                allIdSet.add(entrys.getKey());
            }
        }
        return allIdSet;
    }

}

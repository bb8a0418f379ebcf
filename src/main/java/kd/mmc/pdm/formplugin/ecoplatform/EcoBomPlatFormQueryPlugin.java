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

/**
 * Query plugin of the BOM engineering-change platform: field-change linkage,
 * click handling and hyperlink handling of the platform entry grid.
 */
public class EcoBomPlatFormQueryPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener
{
	private static final Log log = LogFactory.getLog(EcoBomPlatFormQueryPlugin.class);
	
	private static final String EDIT = "modify";
	
	private static final int MAX_UPDATE_ROW = 100;
	
	private static final String ECOTYPE_CHANGE_CHAR = "ecotypechange";
	
	private static final String AUTOADJUSTACTTIME = "autoAdjustActTime";
	
	
	public static final DBRoute scmDBRoute = new DBRoute("scm");
	
	private static final String updateSql1 = " update t_fmm_ecobomentry set fgroupkey = ? where fid = ? and fentrygroupnos = ? and fentryid  <> ? ";
	
	private static final String  updateSql2  = " update t_fmm_ecobomentry set frefkey = ? where fentryrefnos = ? and fentryid  <> ? and festimatestatus <> 'C' ";
	
	private static final String[] fieldArray = {"billstatus", "auditdate", "ecotype"};

	private static final List<String> values = Arrays.asList("B", "E");
	
	
	
	@Override
	public void registerListener(EventObject e) 
	{
		super.registerListener(e);
		
		EntryGrid creditorgrid = (EntryGrid) this.getControl("entryentitys");
		// The grid may be absent from the form, so the hyperlink listener is added only when the
		// grid exists.
		if(creditorgrid != null)
		{
			creditorgrid.addHyperClickListener(this);
		}
    	this.addClickListeners(new String[] {"head", "front", "back", "atlast"});
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e){
		
		// Programmatic writes below wrap setValue in this flag, so reverted or cascaded values do
		// not re-enter this handler and rerun linkage or validation.
		Object isIgnoreChangeListener = this.getPageCache().get("isIgnoreChangeListener");
		if("true".equals(isIgnoreChangeListener)){
			return;
		}
		
		String name = e.getProperty().getName();
		
		// Only the first change is read; rowIndex, oldValue and newValue all come from it.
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
			MulBasedataDynamicObjectCollection strs = (MulBasedataDynamicObjectCollection) newValue;
			// More than one source bill disables the upper bound and clears it. Exactly one copies
			// that bill into the upper bound and enables it. None clears the upper bound and
			// enables it.
			if(strs != null && strs.size() >1){
				this.getModel().setValue("bomecoto_filter", null);
				this.getView().setEnable(Boolean.FALSE, new String[]{"bomecoto_filter"});
				this.getView().updateView("bomecoto_filter");
			}else if(strs != null && strs.size() == 1){
				this.getModel().setValue("bomecoto_filter", null);
				DynamicObject dynamicObject = strs.get(0);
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
			DynamicObjectCollection col = (DynamicObjectCollection) newValue;
			// The same rule applies to all range filters: a multi-selection disables and clears
			// the "to" field, otherwise the "to" field follows the single selection.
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
				IPageCache pc = this.getPageCache();
				DynamicObject oldEcoType = (DynamicObject)oldValue;
				DynamicObject newEcoType =(DynamicObject)newValue;
				boolean adjustActTimeOld = ((DynamicObject)oldValue).getBoolean("adjustacttime");
				boolean adjustActTimeNew = ((DynamicObject)newValue).getBoolean("adjustacttime");
				// The prompt is shown only when the new type drops "adjustacttime" and the old one
				// allowed it. The old type, the new type and the row are cached for the confirm
				// callback keyed "ecotypechange". The handler returns before anything is copied to
				// other rows.
				if((!adjustActTimeNew)&&adjustActTimeOld){
					pc.put("ecotype",String.valueOf(oldEcoType.getPkValue()));
					pc.put("ecotypenew",String.valueOf(newEcoType.getPkValue()));
					pc.put("ecotype-row",String.valueOf(rowIndex));
					
					String number = newEcoType.getString("number");
					String msgInfo = String.format(ResManager.loadKDString("%s变更类型对应【允许实施调整时间】字段已经变化，" +
							"是否把组件实施时间更新为产品信息生效时间？", "EcoBomPlatFormQueryPlugin_22", 
							"mmc-pdm-formplugin", new Object[0]),number);
					this.getView().showConfirm(msgInfo, MessageBoxOptions.YesNo,new ConfirmCallBackListener(ECOTYPE_CHANGE_CHAR));
	                return;
				}
			}
			//end 变更类型中参数修改 提示 实施时间并且更新
			DynamicObject newEcoType = (DynamicObject)newValue;
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
			
			int [] selectRows = entryGrid.getSelectRows();
			
			Long ecopentryid = getLongValue("ecopentryid", rowIndex);
			
			String[] filedArray = new String[]{"ecotype"};
			Object[] valueArray = new Object[]{newEcoType};

			// The new type is copied first to rows of the same product entry, then to the other
			// selected rows.
			updateSameRowDataByPentry(selectRows, ecopentryid, filedArray, valueArray);
			updateSameRowDataBySelect(selectRows, filedArray, valueArray, rowIndex);

		}
		/*实施时间修改*/
		else if("acttime".equals(name)){
			Object acttime = newValue;	
			updateOtherByActtime(acttime, rowIndex);
		}
		/*生效日期修改*/
		else if("pentryvaliddate".equals(name))
		{
			// OldValue为null,通过脚本设置生效时间，不要给用户提示
			if(newValue != null && oldValue != null && !newValue.equals(oldValue) ){
				SimpleDateFormat sdf;
				IPageCache pc;
				// Rows in add status must confirm, because changing the date removes their non-new
				// components. The dates are cached as text with whole-second precision, so
				// milliseconds are lost. The row is shown 1-based.
				boolean isAddStatus = isAddStatus(null, rowIndex);
				if(isAddStatus){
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
				// Rows not in add status take the new date at once, with no prompt.
				pentryValidDateChangeUpdate((Date) newValue, rowIndex);
            }
		}
	/*修改待消耗数量*/
		else if("tranqty".equals(name))
		{
			 // Empty quantities count as zero. For example, tranqty 80 and useqty 20 give
			 // remainderqty 60 and progress 20*100/80 = 25.00.
			 BigDecimal tranqty = newValue == null? BigDecimal.ZERO : (BigDecimal) newValue;
			 BigDecimal useqty = getBigDecimalValue("useqty", rowIndex);
			 useqty = useqty == null ? BigDecimal.ZERO : useqty;
			 //待消耗数量小于已消耗数量，则进行数量还原
			 if(tranqty.compareTo(useqty)<0){
				String msgInfo = ResManager.loadKDString("待消耗数量不允许小于已消耗数量.", "EcoBomPlatFormQueryPlugin_56", 
						"mmc-pdm-formplugin", new Object[0]);
					this.getView().showTipNotification(msgInfo);
					// The old value is restored with the guard raised, so the restore does not
					// trigger this check again.
					this.getPageCache().put("isIgnoreChangeListener","true");
					this.setValue("tranqty", oldValue,rowIndex);
					this.getPageCache().put("isIgnoreChangeListener","false");
				return;
			 }
			 setValue("remainderqty", tranqty.subtract(useqty), rowIndex);
			 if(BigDecimal.ZERO.compareTo(tranqty) != 0){
				 // MathContext(12) keeps non-terminating quotients from throwing. For example,
				 // 1*100/3 becomes 33.3333333333, then 33.33.
				 setValue("progress", useqty.multiply(new BigDecimal("100")).divide(tranqty,new MathContext(12)).setScale(2, RoundingMode.HALF_UP), rowIndex);
			 }else{
				 // A zero tranqty leaves progress empty instead of dividing by zero.
				 setValue("progress", null, rowIndex);
			 }
			 
			
		}
		/*关联实施号*/
		else if("entryrefno".equals(name))
		{
			String refNo = newValue == null ? "" : ((String)newValue);
			
			// Only rows not yet estimated are checked. Status A and status B call checkRefnoIsEnd
			// with different flags and show different messages. A found conflict reverts the value
			// under the guard.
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
					this.getPageCache().put("isIgnoreChangeListener","true");
					this.setValue("entryrefno", oldValue,rowIndex);
					this.getPageCache().put("isIgnoreChangeListener","false");
					return;
				}
			}
			
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
			int [] selectRows = entryGrid.getSelectRows();
			String[] filedArray = new String[]{"entryrefno"};
			Object[] valueArray = new Object[]{newValue};
			// An accepted value is copied to the other selected rows.
			updateSameRowDataBySelect(selectRows, filedArray, valueArray, rowIndex);
		}
		/*分组号*/
		else if("entrygroupno".equals(name))
		{
			String groupNo = newValue == null ? "" : ((String)newValue);
			
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
			int [] selectRows = entryGrid.getSelectRows();
			
			String[] filedArray = new String[]{"entrygroupno"};
			Object[] valueArray = new Object[]{newValue};
			updateSameRowDataBySelect(selectRows, filedArray, valueArray, rowIndex);
		}
		/*关联实施号勾选*/
		else if("refkey".equals(name))
		{
			boolean isRefKey = ((Boolean)newValue).booleanValue();
			String refNo = getStringValue("entryrefno", rowIndex);
			// Checking a row unchecks the other selected rows with the same ref no, so at most one
			// stays checked. The guard stops those unchecks from re-entering. Unchecking, or a row
			// with no ref no, does nothing.
			if(isRefKey && !PlatformUtils.isNullString(refNo)){
				EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
				int [] selectRows = entryGrid.getSelectRows();
				/*同一关联实施号的其他行取消勾选*/
				String[] filedArray = new String[]{"refkey"};
				Object[] valueArray = new Object[]{false};
				this.getPageCache().put("isIgnoreChangeListener","true");
				updateKeyUnSelectByRefNo(selectRows, refNo, filedArray, valueArray, rowIndex);
				this.getPageCache().put("isIgnoreChangeListener","false");
			}
		}
		/*组勾选操作*/
		else if("groupkey".equals(name))
		{
			boolean isGroupKey = ((Boolean)newValue).booleanValue();
			String groupNo = getStringValue("entrygroupno", rowIndex);
			Long ecoPentryId = getLongValue("ecopentryid", rowIndex);
			// Within the same product entry, only one row per group number stays checked.
			if(isGroupKey && !PlatformUtils.isNullString(groupNo)){
				EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
				
				entryGrid.getSelectRows();
				
				/*同一分组号的其他行取消勾选*/
				String[] filedArray = new String[]{"groupkey"};
				Object[] valueArray = new Object[]{false};
				
				this.getPageCache().put("isIgnoreChangeListener","true");
				updateSameRowDataByGroupNo(groupNo, ecoPentryId, filedArray, valueArray, rowIndex);
				this.getPageCache().put("isIgnoreChangeListener","false");
			}
		}
		else if("pageindex".equals(name))
		{
			PlatFormQueryDataHelper.toPageIndex(this.getView(), (AbstractFormDataModel) this.getModel(), (Integer) this.getModel().getValue("pageindex"));
		}
		else if("pagesize".equals(name))
		{
			if(newValue != null){
				// The page size arrives as a string, so a non-numeric value throws
				// NumberFormatException.
				int pagesize = Integer.parseInt((String) newValue);
				PlatFormQueryDataHelper.toPageSize(this.getView(), (AbstractFormDataModel) this.getModel(), pagesize);
			}
		}else if("createtimeselect".equals(name)){
			String dataType = (String)newValue;
			// Only "D" initialises the creation range; other choices leave it as it is.
			if("D".equals(dataType)){
				initCreateRange();
			}
		}
	}
	
	/**
	 * Rows whose entry mode is B or E keep their own validity date. Any other mode, including
	 * none, makes the validity date follow the implementation time.
	 */
	public void updateOtherByActtime(Object newValue,int rowIndex){
		String entrymode = getStringValue("entrymode", rowIndex);
		if(!values.contains(entrymode)){
			setValue("entryvaliddate", newValue, rowIndex);
			this.getView().updateView("entryvaliddate",rowIndex,0);
		}
	}
	
	@Override
	public boolean verifyQuery(ReportQueryParam param)
    {
		// The query is refused until a change organisation is entered.
		if(verifyOrgisNull()){
			this.getView().showTipNotification(ResManager.loadKDString("请先录入变更组织。",
	        		"PdmBomEcoRptPlugin_0", "mmc-pdm-formplugin", new Object[0]));
	        return false;
		}
        return super.verifyQuery(param);
    }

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
			// The lower bound allows multi-select; the upper bound is single-select.
			boolean isMultiSelect = !"bomecoto_filter".equals(fieldKey) ? true: false;
			setPdmBomEcoFilter(e, fieldKey, isMultiSelect);
		}
	}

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

	private void toPdmBomEcoBillView(HyperLinkClickEvent e) {
		
		int rowIndex = e.getRowIndex() ;
		String message = "";
		DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentitys", rowIndex);
		if(dynamicObject == null ){
			 message = ResManager.loadKDString("查询分录对象为空，无数据，请核对.",
			"EcoBomPlatFormQueryPlugin_01", "mmc-pdm-formplugin", new Object[0]);
			
		}else{
			Long billId = dynamicObject.getLong("ecoid");
			// An id of 0 is treated the same as a missing id.
			if(billId!=null && !billId.equals(0L)){
				boolean isExists = PlatformUtils.checkBillExist(billId);
				if(isExists){
					OperationStatus value = OperationStatus.EDIT;
					// Status C opens the bill read-only; any other status opens it for editing.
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
		// An empty message means the bill was opened, so no tip is shown.
		if(!StringUtils.isEmpty(message)){
			this.getView().showTipNotification(message);
		}
	}

}

/*
 * Drives a home-page card that shows how many documents the change platform's default filter
 * scheme matches, and opens the change platform report when that number is clicked. On new data,
 * getBillCount picks the default among the saved schemes of pdm_eco_changeplatform, turns its
 * custfilters JSON into a DynamicObject of the scheme's form entity and passes it to
 * PlatFormQueryDataHelper.getBillCountFromCard; the result goes into the billcount label. Both the
 * count and the click first require a non-empty result from
 * PlatFormQueryDataHelper.getCurrentDefaultOrg.
 */
package kd.mmc.pdm.formplugin.ecoplatform.card;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.filter.FilterSchemeService;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.mmc.pdm.formplugin.ecoplatform.PlatFormQueryDataHelper;

/**
 * 变更平台首页卡片 按默认过滤方案显示单据总数
 * 点击数量打开变更平台
 */
public class EcoBomPlatFormCardHomePlugin extends AbstractFormPlugin{
    private static final Log logger=LogFactory.getLog(EcoBomPlatFormCardHomePlugin.class);

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        this.setValue("billcount");

    }

    /**
     * Writes the count as decimal text into the label whose key is type; only billcount is passed
     * here.
     */
    protected void setValue(String type){
        Label label=new Label();
        label=this.getView().getControl(type);
        int count=this.getBillCount();
        label.setText(Integer.toString(count));
    }

    /**
     *获取过滤器,然后获取数量
     */
    protected int getBillCount(){
        // Without a default organization the card shows 0 and no scheme is read.
        DynamicObjectCollection coll=PlatFormQueryDataHelper.getCurrentDefaultOrg();
        if(coll==null||coll.isEmpty()){
            return 0;
        }else{
            // Each missing step, no default scheme or no deserialized scheme, also yields 0
            // instead of an error.
            FilterScheme defFilterScheme=this.initFilterScheme();
            if(defFilterScheme!=null){
                DynamicObject scheme=this.toDynamicObject(defFilterScheme);
                if(scheme!=null){
                    return PlatFormQueryDataHelper.getBillCountFromCard(scheme);
                }else{
                    return 0;
                }
            }else{
                return 0;
            }

        }
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners("billcount");
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control ctl=(Control)evt.getSource();
        String key=ctl.getKey();
        // Only the billcount control opens the report; clicks on other controls do nothing here.
        if("billcount".equals(key)){
            this.showEcoBomPlatFormRpt();
        }
    }

    protected void showEcoBomPlatFormRpt(){
        DynamicObjectCollection coll=PlatFormQueryDataHelper.getCurrentDefaultOrg();
        // Same organization check as getBillCount, so a user who sees 0 for that reason gets a tip
        // instead of the report.
        if(coll==null||coll.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("无默认生产组织权限",
                    "EcoBomEffectOrderPlugin_08",
                    "mmc-pdm-formplugin"));
        } else{
            // Opens pdm_eco_changeplatform as a report in a new main tab; no filter is passed from
            // the card.
            ReportShowParameter para=new ReportShowParameter();
            para.setFormId("pdm_eco_changeplatform");
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(para);
        }

    }

    /***
     *将过滤方案转换为动态对象
     */
    private DynamicObject toDynamicObject(FilterScheme filterScheme) {
        // The scheme's form id names the entity type used to bind the deserialized filters, so the
        // custfilters JSON is read against that entity's fields.
        String entityId = filterScheme.getFormId();
        String schemeJson = filterScheme.getScheme();
        Map<String, Object> filterMap = SerializationUtils.fromJsonString(schemeJson, HashMap.class);
        String custfilters = (String) filterMap.get("custfilters");
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        // Builds the DynamicObject from the custfilters string alone; loadRefence then loads the
        // objects it references using the same entity type.
        DynamicObject scheme = (DynamicObject) jser.deserializeFromString(custfilters, null);
        BusinessDataReader.loadRefence(new DynamicObject[] { scheme }, (IDataEntityType) type);
        return scheme;
    }

    /**
     * 获取默认的过滤器
     */
    private FilterScheme initFilterScheme() {
        List<FilterScheme> schemeList = this.getSchemeList();
        // getDefaultSchemeFromAll picks the default among all listed schemes; a null result makes
        // getBillCount return 0.
        FilterScheme filterScheme=FilterSchemeService.getDefaultSchemeFromAll(schemeList);
        return filterScheme;
    }

    /**
     * 获取 pdm_eco_changeplatform 的过滤器
     */
    private IFilterModel getFilterModel(){
        // The filter model is created by class name through TypesContainer and bound to the change
        // platform form.
        IFilterModel filterModel=(IFilterModel)TypesContainer.createInstance("kd.bos.filter.FilterModel");
        filterModel.setFormId("pdm_eco_changeplatform");
        return filterModel;
    }

    protected List<FilterScheme> getSchemeList() {
        IFilterModel filterModel=this.getFilterModel();
        // The model from getFilterModel already carries this form id; the scheme list is read for
        // that form.
        filterModel.setFormId("pdm_eco_changeplatform");
        return filterModel.getSchemeList();
    }

}

/*
 * Builds the query filters, the cached result set and the paged grid fill behind the BOM change
 * platform query page, plus lookups and operations on change bills and their change entries.
 * Filter getters read fields such as org_filter or materialfrom_filter from the form model, or
 * from a saved scheme object in the card variants, and AND their pieces with addfilter. The bill
 * filter from getEcoBillFilters feeds bulidDataSetCache, which queries pdm_bom_eco and pdm_ecobom,
 * pairs each A, B or E change row with its C-mode partner row, and caches the joined, sorted
 * result. The page cache keys dataset_cache and count_cache carry the cache id and total row count
 * between fillDatas, toPageIndex and toPageSize. loadDataByCache copies one page into a
 * TableValueSetter through the five static field maps. Other static methods load bill,
 * change-entry and BOM-entry data into maps, run a bill operation, pick a default producing org
 * and build an update JSON.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * BOM变更平台查询BOM 工具类
 */
public class PlatFormQueryDataHelper {

    /**
     * Database route named scm; among the methods here, only the raw-SQL group expansion in
     * getEcoBomEntryAllGroupNoData(Set) queries through it.
     */
    private static final DBRoute scmDBRoute = new DBRoute("scm");
    private static final Log logger = LogFactory.getLog(PlatFormQueryDataHelper.class);
    /**
     * Prefix given to the columns of the C-mode rows when they are joined beside the A, B and E
     * rows in bulidDataSetCache, so that names such as entrymaterialid become afterentrymaterialid
     * and do not clash.
     */
    private static final String AFTER_CHAR = "after";

    /**
     * 表格数据填充字段对应关系
     */
    private static Map<String, String> MAP_LONG = new HashMap<>(64);
    /**
     * Each of the five maps pairs a grid field key (map key) with a column of the cached dataset
     * (map value). loadDataByCache reads the column with the Row getter for the map's type and
     * writes it to the grid field. A new grid column therefore needs an entry in the matching map
     * and a column of that name in the dataset built by bulidDataSetCache.
     */
    private static Map<String, String> MAP_DATE = new HashMap<>(64);
    private static Map<String, String> MAP_STRING = new HashMap<>(64);
    private static Map<String, String> MAP_BIGDECIMAL = new HashMap<>(64);
    private static Map<String, String> MAP_BOOLEAN = new HashMap<>(64);

    static {

        // Long类型
        MAP_LONG.put("ecoid", "id");
        // ecoentryid takes the A/B/E row's own entry id, and ecoentryafterid takes the id of its
        // joined C row, which has no partner value when the left join found no C row.
        MAP_LONG.put("ecoentryid", "ecobomentryid");
        MAP_LONG.put("ecoentryafterid", "afterecobomentryid");
        MAP_LONG.put("org", "org");
        MAP_LONG.put("parentmaterial", "proentrymaterialid");
        MAP_LONG.put("ecotype", "ecotype");
        // beforematerial and beforeunit read entrymaterialid and baseunit after
        // getECOBomReturnSelectArray has forced them to 0 for mode A rows; aftermaterial and
        // afterunit read the derived newmaterialid and newbaseunit.
        MAP_LONG.put("beforematerial", "entrymaterialid");
        MAP_LONG.put("beforefeaturetype", "beforefeaturetype");
        MAP_LONG.put("afterfeaturetype", "afterfeaturetype");
        MAP_LONG.put("beforeunit", "baseunit");
        MAP_LONG.put("aftermaterial", "newmaterialid");
        MAP_LONG.put("afterunit", "newbaseunit");
        // allunit is newbaseunit, falling back to baseunit when newbaseunit is 0, as added near
        // the end of bulidDataSetCache.
        MAP_LONG.put("allunit", "allunit");
        MAP_LONG.put("bomentryid", "bomentryid");
        MAP_LONG.put("afterbomentryid", "afterbomentryid");
        // ecopentryid shows the bill's pentry id; rows of the cached set are sorted by bill id
        // descending, then by this pentry ascending.
        MAP_LONG.put("ecopentryid", "pentry");
        MAP_LONG.put("pentrybom", "pentrybom");
        MAP_LONG.put("ecobomid", "ecobom");
        // String 类型
        MAP_STRING.put("billstatus", "billstatus");
        MAP_STRING.put("billno", "billno");
        MAP_STRING.put("entrymode", "entrymode");
        MAP_STRING.put("changedetails", "changedetails");
        MAP_STRING.put("estimatestatus", "estimatestatus");
        MAP_STRING.put("entrygroupno", "entrygroupno");
        MAP_STRING.put("entryrefno", "entryrefno");
        MAP_STRING.put("continuouspoint", "continuouspoint");
        MAP_STRING.put("entrytype", "entrytype");
        MAP_STRING.put("beforematerialnumber", "beforematerialnumber");
        MAP_STRING.put("beforematerialname", "beforematerialname");
        MAP_STRING.put("aftermaterialnumber", "aftermaterialnumber");
        // The four before/after number and name columns are derived in bulidDataSetCache from
        // either the material or the feature type, depending on entrytype.
        MAP_STRING.put("aftermaterialname", "aftermaterialname");
        //BigDecimal 类型
        MAP_BIGDECIMAL.put("entryqtynumerator", "entryqtynumerator");
        MAP_BIGDECIMAL.put("entryqtydenominator", "entryqtydenominator");
        MAP_BIGDECIMAL.put("tranqty", "tranqty");
        MAP_BIGDECIMAL.put("useqty", "useqty");
        MAP_BIGDECIMAL.put("remainderqty", "remainderqty");
        // remainderqty and progress are computed columns, not stored fields; their formulas are
        // added in bulidDataSetCache after the join with the bill rows.
        MAP_BIGDECIMAL.put("progress", "progress");
        //Date 类型
        MAP_DATE.put("transtartdate", "transtartdate");
        MAP_DATE.put("acttime", "acttime");
        MAP_DATE.put("entryvaliddate", "entryvaliddate");
        MAP_DATE.put("entryinvaliddate", "entryinvaliddate");
        MAP_DATE.put("auditdate", "auditdate");
        MAP_DATE.put("createtime", "createtime");
        MAP_DATE.put("pentryvaliddate", "pentryvaliddate");
        // The last three entries go to MAP_BOOLEAN even though they sit under the Date heading, so
        // they are read with getBoolean.
        MAP_BOOLEAN.put("groupkey", "groupkey");
        MAP_BOOLEAN.put("refkey", "refkey");
        MAP_BOOLEAN.put("iscanestimate", "iscanestimate");
    }

    public static final String[] GRID_LOKC_FIELD_ARRAY = new String[]{};

    /**
     * 组装ECO变更单filters
     *
     * @param view  视图
     * @param model 数据模型
     * @return qfilter eco的filter
     */
    public static QFilter getEcoBillFilters(final IFormView view, final AbstractFormDataModel model) {
        //通用过滤条件
        DynamicObjectCollection orgColl = (DynamicObjectCollection) model.getValue("org_filter");
        // Every piece below may be null when its form field is empty; addfilter skips nulls, so
        // with no condition set at all this method returns null and fillDatas then runs no query.
        QFilter filter = getOrgQFilter(orgColl);
        // Bill type and change type work on pentry fields; bill number, parent material, status
        // and creation time follow. The order only changes the order of the AND terms.
        filter = addfilter(filter, getTypeFilter(view, model));
        filter = addfilter(filter, getEcoTypeFilter(view, model));
        // 1,变更单单据编号
        filter = addfilter(filter, getBomEcoNumberFilter(view, model));
        // 2,	母件物料 list<母件物料编码,母件物料编码,..>
        filter = addfilter(filter, getMaterialInfoFilter(view, model));
        // 5, Eco变更单状态
        filter = addfilter(filter, getBillStatusFilter(view, model));
        // 8,	创建时间
        filter = addfilter(filter, getCreateTimeFilter(view, model));
        //如果有扩展过滤器，执行扩展过滤器
        QFilter extQFilter = getEcoBillExtFilter(view, model);
        // The extension plugin's filter is ANDed last, after all standard pieces, so it can only
        // narrow the result further.
        if (extQFilter != null) {
            filter = addfilter(filter, extQFilter);
        }
        return filter;
    }

    /**
     * ECO变更单查询的扩展过滤关系
     * 如果配置了扩展插件，插件返回的过滤条件，会强行追加在标准查询后边。
     *
     * @param view  视图
     * @param model 数据模型
     * @return qfilter eco的filter
     */
    public static QFilter getEcoBillExtFilter(final IFormView view, final AbstractFormDataModel model) {
        //有设置扩展插件，那么查找插件
        String extClassPlugin = PdmParamSetHelper.getStringParamValue("EcoBomPlatFormQueryFilterExtPlugin");
        // The plugin class name comes from a PDM parameter, and an empty value means no extension.
        // The class is instantiated by reflection on every call, so it needs an accessible
        // no-argument constructor.
        if (!StringUtils.isEmpty(extClassPlugin)) {
            try {
                Object object = Class.forName(extClassPlugin).newInstance();
                // A configured class that does not extend
                // AbstractEcoBomPlatFormQueryFilterExtPlugin is ignored and contributes no filter.
                if (!AbstractEcoBomPlatFormQueryFilterExtPlugin.class.isInstance(object)) {
                    return null;
                }
                logger.info(" begin exec dealecoBillFilter extplugin:" + extClassPlugin);
                long startTime = System.currentTimeMillis();
                // The plugin's own result may itself be null, which addfilter treats as no extra
                // condition. The call is timed, and the filter and the elapsed milliseconds are
                // logged.
                QFilter qfilter = ((AbstractEcoBomPlatFormQueryFilterExtPlugin) object).dealecoBillFilter(view, model);
                long exextimelong = System.currentTimeMillis() - startTime;
                logger.info(" end exec dealecoBillFilter extplugin:" + extClassPlugin
                        + ",qfilter=" + qfilter
                        + ",costs=" + exextimelong + "ms");
                return qfilter;
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                logger.error(e);
            }
        }

        return null;
    }

    /**
     * ECO变更件查询的扩展过滤关系
     * 如果配置了扩展插件，插件返回的过滤条件，会强行追加在标准查询后边。
     *
     * @param view  视图
     * @param model 数据模型
     * @return qfilter eco的filter
     */
    public static QFilter getEcoBomExtFilter(final IFormView view, final AbstractFormDataModel model) {
        //有设置扩展插件，那么查找插件
        String extClassPlugin = PdmParamSetHelper.getStringParamValue("EcoBomPlatFormQueryFilterExtPlugin");
        // Same parameter lookup and reflection as getEcoBillExtFilter, but it asks the plugin's
        // dealecoBomFilter for a condition on the change-entry query instead of the bill query.
        if (!StringUtils.isEmpty(extClassPlugin)) {
            try {
                Object object = Class.forName(extClassPlugin).newInstance();
                if (!AbstractEcoBomPlatFormQueryFilterExtPlugin.class.isInstance(object)) {
                    return null;
                }
                logger.info(" begin exec dealecoBillFilter extplugin:" + extClassPlugin);
                long startTime = System.currentTimeMillis();
                QFilter qfilter = ((AbstractEcoBomPlatFormQueryFilterExtPlugin) object).dealecoBomFilter(view, model);
                long exextimelong = System.currentTimeMillis() - startTime;
                logger.info(" end exec dealecoBillFilter extplugin:" + extClassPlugin
                        + ",qfilter=" + qfilter
                        + ",costs=" + exextimelong + "ms");
                return qfilter;
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                logger.error(e);
            }
        }
        return null;
    }


    /**
     * 取得组织的过滤条件
     *
     * @param orgColl 组织集合对象
     * @return 过滤条件
     */
    public static QFilter getOrgQFilter(final DynamicObjectCollection orgColl) {

        // A null or empty selection gives null so that no org condition is applied; otherwise the
        // distinct base-data ids become an in condition on org.
        if (orgColl != null && !orgColl.isEmpty()) {
            Set<Long> orgIdSet = getCollectionIdset(orgColl);
            return new QFilter("org", "in", orgIdSet);
        }
        return null;
    }

    /**
     * AND-combines two optional filters: a null bfilter returns afilter unchanged, a null afilter
     * returns bfilter, and and is called only when both exist. So (null, X) gives X, (A, null)
     * gives A, and (null, null) stays null.
     */
    public static QFilter addfilter(final QFilter afilter, final QFilter bfilter) {
        QFilter filter = afilter;
        if (bfilter == null) {     //如果bfilter为空，返回afilter
            return filter;
        }
        if (filter == null) {
            filter = bfilter;
        } else {
            filter = filter.and(bfilter);
        }
        return filter;
    }

    /**
     * 组装EcoBom变更件filters，获得eco单的明细数据
     *
     * @return
     */
    public static QFilter getEcoBomFilters(final IFormView view, final AbstractFormDataModel model, final Set<Long> ecobomIdSet) {
        // The starting condition restricts change BOMs to those referenced by the matched bills.
        // An empty id set becomes id = 0 rather than an in over an empty set. A set of 1000 or
        // more ids adds no id condition and leaves the other filters to narrow the query; the
        // inner join with the bill rows in bulidDataSetCache still drops the change BOMs of
        // unmatched bills.
        QFilter filter = null;
        if (!ecobomIdSet.isEmpty()) {
            if (ecobomIdSet.size() < 1000) {
                filter = new QFilter("id", "in", ecobomIdSet);
            }
        } else {
            filter = new QFilter("id", "=", 0L);
        }
        // 3, 变更件物料信息 list<变更件物料编码,变更件物料编码,..>
        filter = addfilter(filter, getMaterialFilter(view, model));
        // 4,  特征类型 list<特征类型编码,特征类型编码,..>
        filter = addfilter(filter, getFeatureTypeFilter(view, model));
        // 6,  变更类型
        filter = addfilter(filter, getEntryModeFilter(view, model));
        // 7,  评估状态
        filter = addfilter(filter, getEstimateStatusFilter(view, model));
        // 增加生效时间过滤器
        filter = addfilter(filter, getActTimeFilter(view, model));
        // 扩展条件过滤
        QFilter extQFilter = getEcoBomExtFilter(view, model);
        if (extQFilter != null) {

            filter = addfilter(filter, extQFilter);
        }
        return filter;
    }

    /**
     * 获取变更BOM类型的filter
     *
     * @param view  视图
     * @param model 数据模型
     * @return
     */
    public static QFilter getTypeFilter(final IFormView view, final AbstractFormDataModel model) {
        // Reads the multi-select type_filter and turns it into an in condition on pentry.bomtype
        // through getTypeQFilter.
        DynamicObjectCollection typeColl = (DynamicObjectCollection) model.getValue("type_filter");
        return getTypeQFilter(typeColl);
    }


    /**
     * 组装变更BOM类型过滤
     *
     * @param typeColl 变更BOM类型
     * @return filter
     */
    public static QFilter getTypeQFilter(final DynamicObjectCollection typeColl) {
        if (typeColl != null && !typeColl.isEmpty()) {
            Set<Long> orgIdSet = getCollectionIdset(typeColl);
            // The selected base-data ids are compared with pentry.bomtype; an empty or null
            // selection gives no condition.
            return new QFilter("pentry.bomtype", "in", orgIdSet);
        }
        return null;
    }


    /**
     * 获取ECO变更类型的filters
     *
     * @param view  视图
     * @param model 数据模型
     * @return
     */
    public static QFilter getEcoTypeFilter(final IFormView view, final AbstractFormDataModel model) {
        DynamicObjectCollection ecoTypeColl = (DynamicObjectCollection) model.getValue("ecotype_filter");
        return getEcoTypeQFilter(ecoTypeColl);
    }


    /**
     * 组装过滤条件
     *
     * @param ecoTypeColl eco变更类型
     * @return qfilter
     */
    public static QFilter getEcoTypeQFilter(final DynamicObjectCollection ecoTypeColl) {
        if (ecoTypeColl != null && !ecoTypeColl.isEmpty()) {
            Set<Long> orgIdSet = getCollectionIdset(ecoTypeColl);
            return new QFilter("pentry.ecotype", "in", orgIdSet);
        }
        return null;
    }

    /**
     * 组装变更单编号过滤条件
     *
     * @param view  视图
     * @param model 数据模型
     * @return
     */
    public static QFilter getBomEcoNumberFilter(final IFormView view, final AbstractFormDataModel model) {

        QFilter qFilter = null;

        // The from side is a multi-select collection and the to side a single bill. Each side
        // yields its own condition, and when both are set they are ANDed.
        if (!isNullString(model.getValue("bomecofrom_filter"))) {

            // bomecofrom_filter holds a collection of rows while bomecoto_filter holds a single
            // bill object, hence the two different casts.
            DynamicObjectCollection bomecofrom_filter = (DynamicObjectCollection) model.getValue("bomecofrom_filter");

            qFilter = getBomEcoNumberFromQFilter(bomecofrom_filter);
        }
        if (!isNullString(model.getValue("bomecoto_filter"))) {

            DynamicObject bomecoto_filter = (DynamicObject) model.getValue("bomecoto_filter");

            QFilter qFilter2 = getBomEcoNumberToQFilter(bomecoto_filter);

            if (qFilter2 != null) {

                if (qFilter == null) {
                    qFilter = qFilter2;
                } else {
                    qFilter = qFilter.and(qFilter2);
                }
            }
        }
        return qFilter;
    }


    /**
     * 组装变更单编号从过滤条件
     *
     * @param bomecofrom_filter 变更单from
     * @return
     */
    public static QFilter getBomEcoNumberFromQFilter(final DynamicObjectCollection bomecofrom_filter) {
        QFilter qFilter = null;
        // A single chosen bill gives billno >= its number, the lower end of a range whose upper
        // end may come from getBomEcoNumberToQFilter. Several chosen bills give billno in their
        // numbers instead, so no range is formed. For example, one from bill X plus a to bill Y
        // yields X <= billno <= Y. The check is on the number of rows, not on distinct bills.
        if (bomecofrom_filter.size() != 0) {
            //获得bomecofrom_filter中所有的number数据 用list集合存储
            List<String> bomEcoNumber = getBomEcoNumber(bomecofrom_filter);
            //集合的大小是1  说明只选择了一个from的变更单单据编码
            if (bomecofrom_filter.size() == 1) {
                qFilter = new QFilter("billno", ">=", bomEcoNumber.get(0));
            } else {
                //集合的大小不是1  则用in的方式判断
                qFilter = new QFilter("billno", "in", bomEcoNumber);
            }
        }
        return qFilter;
    }


    /**
     * 获得变更单编号from中所有的number数据
     *
     * @param bomecofrom_filter bom变更单编号
     * @return
     */
    public static List<String> getBomEcoNumber(final DynamicObjectCollection bomecofrom_filter) {
        List<String> list = new ArrayList<>();
        for (DynamicObject dynamicObject : bomecofrom_filter) {
            // Each collection row wraps the chosen bill under fbasedataid, and its billno is read
            // from there, so every row must carry fbasedataid.
            DynamicObject basedataid = dynamicObject.getDynamicObject("fbasedataid");
            list.add(basedataid.getString("billno"));
        }
        return list;
    }


    /**
     * 组装变更单编号到过滤条件
     *
     * @param bomecoto_filter 变更单to
     * @return
     */
    public static QFilter getBomEcoNumberToQFilter(final DynamicObject bomecoto_filter) {
        QFilter qFilter = null;
        // A null bill gives null; otherwise billno <= the chosen bill's number closes the range.
        if (bomecoto_filter != null) {
            //条件的最大值为截止单据的number
            qFilter = new QFilter("billno", "<=", bomecoto_filter.getString("billno"));
        }
        return qFilter;
    }


    /**
     * 取得母件物料的过滤条件
     *
     * @param view 视图
     * @param model 数据模型
     * @return
     */
    public static QFilter getMaterialInfoFilter(final IFormView view, final AbstractFormDataModel model) {
        QFilter qFilter = null;
        // Same from/to pattern as the bill number filter, applied to the parent material on the
        // bill's pentry rows.
        if (model.getValue("materialinfofrom_filter") != null) {
            DynamicObjectCollection materialColl = (DynamicObjectCollection) model.getValue("materialinfofrom_filter");
            qFilter = getMaterialInfoFromQFilter(materialColl);
        }
        if (model.getValue("materialinfoto_filter") != null) {
            DynamicObject material = (DynamicObject) model.getValue("materialinfoto_filter");
            QFilter qFilter2 = getMaterialInfoToQFilter(material);
            if (qFilter2 != null) {
                if (qFilter == null) {
                    qFilter = qFilter2;
                } else {
                    qFilter = qFilter.and(qFilter2);
                }
            }
        }
        return qFilter;
    }


    /**
     * 组装母件物料从的过滤条件
     *
     * @param materialColl   母件物料集合对象
     * @return
     */
    public static QFilter getMaterialInfoFromQFilter(final DynamicObjectCollection materialColl) {
        QFilter qFilter = null;

        // The single/multiple decision is made on distinct ids, so two rows holding the same
        // material count as one. One material gives a >= number bound, which is the start of a
        // number range; two or more give an in condition on ids.
        if (materialColl != null && !materialColl.isEmpty()) {

            //遍历集合，拿到所有的物料id
            Set<Long> materialIdSet = getCollectionIdset(materialColl);
            //如果集合中只有一条数据
            if (materialIdSet.size() == 1) {
                //集合中读取物料数据
                DynamicObject material = (DynamicObject) materialColl.get(0);
                //取得它的物料编码
                String materialNumber = "";
                // The number is read directly when the object has a number property and otherwise
                // through fbasedataid, which covers both a plain base-data object and a
                // multi-select row.
                if (material.containsProperty("number"))
                    materialNumber = material.getString("number");
                else
                    materialNumber = material.getString("fbasedataid.number");
                qFilter = new QFilter("pentry.proentrymaterialid.number", ">=", materialNumber);
            } else {
                //然后在变更单明细，看是否包含这几种物料，明细中的物料编码只要是在数组中出现过，即返回
                qFilter = new QFilter("pentry.proentrymaterialid", "in", materialIdSet);
            }

        }
        return qFilter;
    }


    /**
     * 组装母件物料到的过滤条件
     * @param material
     * @return
     */
    public static QFilter getMaterialInfoToQFilter(final DynamicObject material) {
        //条件的最大值为截止物料的number
        QFilter qFilter = null;
        // A null material gives null. Otherwise its number becomes the <= upper bound of the
        // parent material range, read straight from number, so the object must be the material
        // itself.
        if (material != null) {
            String materialNumber = material.getString("number");
            qFilter = new QFilter("pentry.proentrymaterialid.number", "<=", materialNumber);
            return qFilter;
        }
        return qFilter;
    }


    /**
     * 取得变更件物料的过滤条件
     *
     * @param view 视图
     * @param model 数据模型
     * @return
     */
    public static QFilter getMaterialFilter(final IFormView view, final AbstractFormDataModel model) {
        QFilter qFilter = null;
        // Same from/to pattern, applied to the change entry's material (entry.entrymaterialid),
        // and used by the change-entry query rather than by the bill query.
        if (model.getValue("materialfrom_filter") != null) {
            DynamicObjectCollection materialColl = (DynamicObjectCollection) model.getValue("materialfrom_filter");
            qFilter = getMaterialFromQFilter(materialColl);
        }
        if (model.getValue("materialto_filter") != null) {
            DynamicObject material = (DynamicObject) model.getValue("materialto_filter");
            QFilter qFilter2 = getMaterialToQFilter(material);
            if (qFilter2 != null) {
                if (qFilter == null) {
                    qFilter = qFilter2;
                } else {
                    qFilter = qFilter.and(qFilter2);
                }
            }
        }
        return qFilter;
    }


    /**
     * 取得特征类型的过滤条件
     *
     * @param view 视图
     * @param model 数据模型
     * @return
     */
    public static QFilter getFeatureTypeFilter(final IFormView view, final AbstractFormDataModel model) {
        QFilter qFilter = null;
        // From/to pattern for the feature type on change entries. The two pieces AND together into
        // a number range when a single from value and a to value are chosen.
        if (model.getValue("featurefrom_filter") != null) {
            DynamicObjectCollection featureTypeColl = (DynamicObjectCollection) model.getValue("featurefrom_filter");
            qFilter = getFeatureTypeFromQFilter(featureTypeColl);
        }
        if (model.getValue("featureto_filter") != null) {
            DynamicObject featureType = (DynamicObject) model.getValue("featureto_filter");
            QFilter qFilter2 = getFeatureTypeToQFilter(featureType);
            if (qFilter2 != null) {
                if (qFilter == null) {
                    qFilter = qFilter2;
                } else {
                    qFilter = qFilter.and(qFilter2);
                }
            }
        }
        return qFilter;
    }

    /**
     * 组装变更件物料从的过滤条件
     *
     * @param materialColl 物料集合
     * @return
     */
    public static QFilter getMaterialFromQFilter(final DynamicObjectCollection materialColl) {
        QFilter qFilter = null;
        // Mirrors getMaterialInfoFromQFilter on entry.entrymaterialid: one distinct id gives a >=
        // number bound, and more give an in condition on ids.
        if (materialColl != null && !materialColl.isEmpty()) {
            Set<Long> materialIdSet = getCollectionIdset(materialColl);
            if (materialIdSet.size() == 1) {
                DynamicObject material = (DynamicObject) materialColl.get(0);
                String materialNumber = "";
                if (material.containsProperty("number"))
                    materialNumber = material.getString("number");
                else
                    materialNumber = material.getString("fbasedataid.number");
                qFilter = new QFilter("entry.entrymaterialid.number", ">=", materialNumber);
            } else {
                qFilter = new QFilter("entry.entrymaterialid", "in", materialIdSet);
            }

        }
        return qFilter;
    }


    /**
     * 组装变更件物料到的过滤条件
     *
     * @param material 物料
     * @return
     */
    public static QFilter getMaterialToQFilter(final DynamicObject material) {
        // Upper number bound for change-entry materials; a null input gives no condition.
        if (material != null) {
            String materialNumber = material.getString("number");
            return new QFilter("entry.entrymaterialid.number", "<=", materialNumber);
        }
        return null;
    }

    /**
     * 组装特征类型从的过滤条件
     *
     * @param featureTypeColl 变更特征数据集合
     * @return
     */
    public static QFilter getFeatureTypeFromQFilter(final DynamicObjectCollection featureTypeColl) {
        //拿到数据包对象上所有的特征类型，只要其中有一个存在，即可返回

        QFilter qFilter = null;
        // As with materials, one distinct feature type gives a >= number bound and several give an
        // in condition on ids.
        if (featureTypeColl != null && !featureTypeColl.isEmpty()) {
            Set<Long> featureTypeIdSet = getCollectionIdset(featureTypeColl);
            if (featureTypeIdSet.size() == 1) {
                DynamicObject featureType = (DynamicObject) featureTypeColl.get(0);
                String featureTypeNumber = "";
                if (featureType.containsProperty("number"))
                    featureTypeNumber = featureType.getString("number");
                else
                    featureTypeNumber = featureType.getString("fbasedataid.number");
                qFilter = new QFilter("entry.featuretype.number", ">=", featureTypeNumber);
            } else {

                qFilter = new QFilter("entry.featuretype", "in", featureTypeIdSet);
            }
        }
        return qFilter;
    }


    /**
     * 组装特征类型到的过滤条件
     *
     * @return
     */
    public static QFilter getFeatureTypeToQFilter(final DynamicObject featureType) {
        // Upper bound on entry.featuretype.number; a null input gives null.
        if (featureType != null) {
            String featureTypeNumber = featureType.getString("number");
            return new QFilter("entry.featuretype.number", "<=", featureTypeNumber);
        }
        return null;
    }


    /**
     * 取得变更件的changemode的过滤条件
     * @param view 视图
     * @param model 数据模型
     * @return
     */
    public static QFilter getEntryModeFilter(final IFormView view, final AbstractFormDataModel model) {
        // isNullString treats both null and a value whose text is empty as no selection.
        if (isNullString(model.getValue("entrymode_filter"))) {

            return null;
        }

        // The value's text is passed on as is, to be split on commas in getEntryModeQFilter.
        String entrymodes = model.getValue("entrymode_filter").toString();
        return getEntryModeQFilter(entrymodes);
    }

    /**
     * 取得变更件的estimatestatus的过滤条件
     *
     * @param view 视图
     * @param model 数据模型
     * @return
     */
    public static QFilter getEstimateStatusFilter(final IFormView view, final AbstractFormDataModel model) {
        // Estimate-status selection arrives as comma-separated text; an empty value gives no
        // condition.
        if (isNullString(model.getValue("estimatestatus_filter"))) {
            return null;
        }
        String estimatestatus = model.getValue("estimatestatus_filter").toString();
        return getEstimateStatusQFilter(estimatestatus);
    }

    /**
     * 组装变更件中的过滤条件
     *
     * @param entrymodes 变更类型
     * @return
     */
    public static QFilter getEntryModeQFilter(final String entrymodes) {
        if (StringUtils.isNotEmpty(entrymodes)) {
            // Splitting on commas and dropping empty pieces lets values with leading or trailing
            // commas work. For example, ",A,C," becomes the set {A, C} and the condition
            // entry.entrymode in (A, C); repeated codes collapse in the set.
            Set<String> status = Arrays.stream(entrymodes.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
            return new QFilter("entry.entrymode", "in", status);
        }
        return null;
    }


    /**
     * 组装变更件中的过滤条件
     *
     * @param estimateStatus 评估状态
     * @return
     */
    public static QFilter getEstimateStatusQFilter(final String estimateStatus) {
        if (StringUtils.isNotEmpty(estimateStatus)) {
            // Same comma parsing as for entry mode, so "X,,Y" gives {X, Y}, here applied to
            // entry.estimatestatus.
            Set<String> status = Arrays.stream(estimateStatus.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
            return new QFilter("entry.estimatestatus", "in", status);
        }
        return null;
    }

    /**
     * 获取单据状态
     *
     * @param view 视图
     * @param model 数据模型
     * @return
     */
    public static QFilter getBillStatusFilter(final IFormView view, final AbstractFormDataModel model) {
        // No status chosen means no condition on the bill status.
        if (isNullString(model.getValue("billstatus_filter")))
            return null;

        String billStatus = model.getValue("billstatus_filter").toString();
        return getBillStatusQFilter(billStatus);
    }

    /**
     * 组装单据状态过滤条件
     *
     * @param billStatus 单据状态
     * @return
     */
    public static QFilter getBillStatusQFilter(final String billStatus) {
        if (StringUtils.isNotEmpty(billStatus)) {
            // Comma-separated statuses become an in condition on the bill's billstatus, with
            // duplicates collapsed by the set.
            Set<String> status = Arrays.stream(billStatus.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
            return new QFilter("billstatus", "in", status);
        }
        return null;
    }

    /**
     * 日期计算
     *
     * @param createTimeSelect 创建时间选择
     * @return
     */
    public static Date getBeginDate(final String createTimeSelect) {
        // Maps the preset codes to a start date: A is today, B the first day of the current month,
        // C 90 days before today, and E the week start from DateUtils. Any other code, including
        // D, returns null; callers read D from a custom date range instead.
        Date today = new Date();
        if ("A".equals(createTimeSelect)) {
            return today;
        }
        if ("B".equals(createTimeSelect)) {
            int year = DateUtils.getYear(today);
            int month = DateUtils.getMonth(today);
            return DateUtils.getFirstDayOfMonth(year, month);
        }
        if ("C".equals(createTimeSelect)) {
            return DateUtils.addDay(today, -90);
        }
        if ("E".equals(createTimeSelect)) {
            return DateUtils.getWeekStart();
        }
        return null;
    }

    /**
     * 日期计算
     *
     * @param createTimeSelect 创建时间选择
     * @return
     */
    public static Date getEndDate(final String createTimeSelect) {
        // End dates for the same codes: A and C are today, B the last day of the current month, E
        // the week end, and any other code null. Paired with getBeginDate, code C covers the last
        // 90 days up to today.
        Date today = new Date();
        if ("A".equals(createTimeSelect)) {
            return today;
        }
        if ("B".equals(createTimeSelect)) {
            int year = DateUtils.getYear(today);
            int month = DateUtils.getMonth(today);
            return DateUtils.getLastDayOfMonth(year, month);
        }
        if ("C".equals(createTimeSelect)) {
            return today;
        }
        if ("E".equals(createTimeSelect)) {
            return DateUtils.getWeekEnd();
        }
        return null;
    }

    /**
     * 获取创建时间范围
     *
     * @param view 视图
     * @param model 数据模型
     * @return
     */
    public static QFilter getCreateTimeFilter(final IFormView view, final AbstractFormDataModel model) {
        // No preset chosen means no creation-time condition.
        if (isNullString(model.getValue("createtimeselect"))) {
            return null;
        }
        String createTimeSelect = model.getValue("createtimeselect").toString();
        Date startDate = null;
        Date endDate = null;
        // Code D takes a custom range from the createtime_filter date range control. Its start and
        // end field keys are looked up on the control and then read from the model, and either end
        // may be empty, which leaves that side open.
        if ("D".equals(createTimeSelect)) {
            //自定义日期选择
            DateRangeEdit createRangeEdit = (DateRangeEdit) view.getControl("createtime_filter");
            String key_createdatestart = createRangeEdit.getStartDateFieldKey();
            String key_createdateend = createRangeEdit.getEndDateFieldKey();
            if (model.getValue(key_createdatestart) != null) {
                startDate = (Date) model.getValue(key_createdatestart);
            }
            if (model.getValue(key_createdateend) != null) {
                endDate = (Date) model.getValue(key_createdateend);
            }
        } else {
            // Other codes compute both ends from today. Either end may be null for an unknown
            // code, and getCreateTimeQFilter then adds no bound on that side.
            startDate = getBeginDate(createTimeSelect);
            endDate = getEndDate(createTimeSelect);
            SimpleDateFormat sdfSec = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        return getCreateTimeQFilter(startDate, endDate);
    }

    /**
     * 组装创建时间范围查询
     *
     * @param startDate 日期起始时间
     * @param endDate   日期结束时间
     * @return
     */
    public static QFilter getCreateTimeQFilter(final Date startDate, final Date endDate) {

        QFilter qFilter = null;
        // Both bounds are widened to whole days by formatting to yyyy-MM-dd and parsing back with
        // a time appended, in the JVM default time zone. A time of 14:30 on the start day becomes
        // 00:00:00, and one on the end day becomes 23:59:59 of that day.
        SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");

        SimpleDateFormat sdfSec = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate1 = startDate;
        if (startDate1 != null) {
            try {
                startDate1 = sdfSec.parse(sdfDay.format(startDate1) + " 00:00:00");
                qFilter = new QFilter("createtime", ">=", startDate1);

            } catch (ParseException e) {
                // A parse failure is logged and drops only this bound; the other bound still
                // applies.
                logger.info("parseException1:" + e.getMessage());
            }
        }

        Date endDate1 = endDate;
        if (endDate1 != null) {
            try {
                endDate1 = sdfSec.parse(sdfDay.format(endDate1) + " 23:59:59");
                // When only an end date exists, the upper bound alone becomes the whole filter.
                if (qFilter == null) {
                    qFilter = new QFilter("createtime", "<=", endDate1);
                } else {
                    qFilter = qFilter.and(new QFilter("createtime", "<=", endDate1));
                }

            } catch (ParseException e) {
                logger.info("parseException2:" + e.getMessage());
            }
        }

        return qFilter;
    }

    /**
     * Collects the fbasedataid.id of each multi-select row into a set, so duplicate selections
     * collapse; a null collection gives an empty set.
     */
    private static Set<Long> getCollectionIdset(final DynamicObjectCollection coll) {
        if (coll != null) {
            Set<Long> set = coll.stream().map(m -> m.getLong("fbasedataid.id")).collect(Collectors.toSet());
            return set;
        }
        return new HashSet<>(16);
    }

    /**
     * 获得生效时间过滤器
     *
     * @param view 视图
     * @param model 数据模型
     * @return
     */
    public static QFilter getActTimeFilter(final IFormView view, final AbstractFormDataModel model) {
        // Same preset and custom-range handling as getCreateTimeFilter, but it reads acttimeselect
        // and the acttime_filter control and filters the change entries' acttime.
        if (isNullString(model.getValue("acttimeselect"))) {
            return null;
        }
        String actTimeSelect = model.getValue("acttimeselect").toString();
        Date startDate = null;
        Date endDate = null;
        if ("D".equals(actTimeSelect)) {
            //自定义日期选择
            DateRangeEdit actRangeEdit = (DateRangeEdit) view.getControl("acttime_filter");
            String key_acttimestart = actRangeEdit.getStartDateFieldKey();
            String key_acttimeend = actRangeEdit.getEndDateFieldKey();
            if (model.getValue(key_acttimestart) != null) {
                startDate = (Date) model.getValue(key_acttimestart);
            }
            if (model.getValue(key_acttimeend) != null) {
                endDate = (Date) model.getValue(key_acttimeend);
            }
        } else {
            startDate = getBeginDate(actTimeSelect);
            endDate = getEndDate(actTimeSelect);
        }
        return getActTimeQFilter(startDate, endDate);
    }

    /**
     * 组装生效时间范围查询
     *
     * @param startDate 日期起始时间
     * @param endDate   日期结束时间
     * @return
     */
    public static QFilter getActTimeQFilter(final Date startDate, final Date endDate) {
        QFilter qFilter = null;
        // Whole-day widening like getCreateTimeQFilter, applied to entry.acttime so that it
        // filters change entries rather than bills.
        SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfSec = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate1 = startDate;

        if (startDate1 != null) {
            try {
                startDate1 = sdfSec.parse(sdfDay.format(startDate1) + " 00:00:00");
                qFilter = new QFilter("entry.acttime", ">=", startDate1);

            } catch (ParseException e) {
                logger.info("parseException1:" + e.getMessage());
            }
        }

        Date endDate1 = endDate;
        if (endDate1 != null) {
            try {
                endDate1 = sdfSec.parse(sdfDay.format(endDate1) + " 23:59:59");
                if (qFilter == null) {
                    qFilter = new QFilter("entry.acttime", "<=", endDate1);
                } else {
                    qFilter = qFilter.and(new QFilter("entry.acttime", "<=", endDate1));
                }

            } catch (ParseException e) {
                logger.info("parseException2:" + e.getMessage());
            }
        }

        return qFilter;
    }


    /**
     * 根据存内存的算法缓存id，关闭datasetCache
     *
     * @param dataSetCacheId
     */
    public static void colseDataSetCache(String dataSetCacheId) {
        // Looks up the cached dataset by its id and closes it; fillDatas calls this on the
        // previous id before building a new cache.
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(dataSetCacheId);
        cacheDataSet.close();
    }


    /**
     * 查询ECOBillSelectFields
     *
     * @return 字段
     */
    public static String getECOBillSelectFields(boolean iscount) {
        // With iscount true, only the bill id and pentry.ecobomid are selected, which is all that
        // getBillCountFromCard needs. Otherwise the header and pentry columns named in
        // getECOBillSelectStr are added, so the join in bulidDataSetCache can output them.
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",pentry.ecobomid as ecobomid");
        if (!iscount) {
            sb.append(",org");
            sb.append(",billno");
            sb.append(",type");
            sb.append(",billstatus");
            sb.append(",createtime");
            sb.append(",auditdate");
            sb.append(",pentry");
            sb.append(",pentry.pentrybom as pentrybom");
            sb.append(",pentry.proentrymaterial as proentrymaterial");
            sb.append(",pentry.proentrymaterialid as proentrymaterialid");
            sb.append(",pentry.ecotype as ecotype");
            sb.append(",pentry.pentryvaliddate as pentryvaliddate");
        }
        return sb.toString();
    }


    /**
     * Column names of the bill side, used when selecting from the join in bulidDataSetCache; each
     * must match a field or alias from getECOBillSelectFields(false). ecobomid is left out because
     * it serves only as the join key.
     */
    public static String[] getECOBillSelectStr() {
        return new String[]{"id", "org", "billno", "type", "billstatus", "createtime", "auditdate", "pentry", "pentrybom", "proentrymaterial", "proentrymaterialid", "ecotype", "pentryvaliddate"};
    }


    /**
     * 获取变更BOM的信息 字段
     *
     * @return 字段
     */
    public static String getECOBomSelectFields(boolean iscount) {
        // The aliases name the change-entry columns. The non-count aliases are the 28 names in
        // getECOBomSelectArray, which selects them by these names, so renaming an alias needs the
        // same change there. Count mode keeps only ecobom, ecobomentryid and entrymode, which is
        // enough for the mode filter and the entry count.
        StringBuilder sb = new StringBuilder();
        sb.append("id as ecobom");
        sb.append(",entry as ecobomentryid");
        sb.append(",entry.entrymode as entrymode");
        if (!iscount) {
            sb.append(",entry.entrymaterialid as entrymaterialid");
            sb.append(",entry.entrymaterialid.number as entrymaterialnumber");
            sb.append(",entry.entrymaterialid.name as entrymaterialname");
            sb.append(",entry.featuretype as featuretype");
            sb.append(",entry.featuretype.number as featuretypenumber");
            sb.append(",entry.featuretype.name as featuretypename");
            sb.append(",entry.entrytype as entrytype");
            sb.append(",entry.entryunit as baseunit");
            sb.append(",entry.tranqty as tranqty");
            sb.append(",entry.transtartdate as transtartdate");
            sb.append(",entry.acttime as acttime");
            sb.append(",entry.entryvaliddate as entryvaliddate");
            sb.append(",entry.entryinvaliddate as entryinvaliddate");
            sb.append(",entry.entrybomentryid as entrybomentryid");
            sb.append(",entry.bomentry as bomentryid");
            sb.append(",entry.entryqtynumerator as entryqtynumerator");
            sb.append(",entry.entryqtydenominator as entryqtydenominator");
            sb.append(",entry.entrygroupno as entrygroupno");
            sb.append(",entry.entryrefno as entryrefno");
            sb.append(",entry.refkey as refkey");
            sb.append(",entry.groupkey as groupkey");
            sb.append(",entry.estimatestatus as estimatestatus");
            sb.append(",entry.usedqty as useqty");
            sb.append(",entry.iscanestimate as iscanestimate");
            sb.append(",entry.continuouspoint as continuouspoint");
        }
        return sb.toString();
    }

    /**
     * Returns the 28 change-entry column names, each prefixed with afterChar. With an empty prefix
     * they are the A/B/E row names; with "after" they are the renamed C row names that the left
     * join carries.
     */
    public static String[] getECOBomSelectArray(final String afterChar) {
        return new String[]{afterChar + "ecobom", afterChar + "ecobomentryid", afterChar + "entrymode", afterChar + "entrymaterialid", afterChar + "entrymaterialnumber", afterChar + "entrymaterialname",
                afterChar + "featuretype", afterChar + "featuretypenumber", afterChar + "featuretypename", afterChar + "entrytype", afterChar + "baseunit", afterChar + "tranqty",
                afterChar + "transtartdate", afterChar + "acttime", afterChar + "entryvaliddate", afterChar + "entryinvaliddate", afterChar + "entrybomentryid", afterChar + "bomentryid",
                afterChar + "entryqtynumerator", afterChar + "entryqtydenominator", afterChar + "entrygroupno", afterChar + "entryrefno", afterChar + "groupkey",
                afterChar + "refkey", afterChar + "estimatestatus", afterChar + "useqty", afterChar + "continuouspoint", afterChar + "iscanestimate"};
    }

    /**
     * Builds select expressions such as "entrymaterialid as afterentrymaterialid" for every
     * column, so the C rows can sit beside the A/B/E rows without name clashes.
     */
    public static String[] getRenameAfterECOBomSelectArray(final String afterChar) {
        String[] beforeArray = getECOBomSelectArray("");
        String[] afterArray = new String[beforeArray.length];
        for (int i = 0; i < beforeArray.length; i++) {
            afterArray[i] = beforeArray[i] + " as " + afterChar + beforeArray[i];
        }
        return afterArray;
    }


    /**
     * 上关联变更件后需要返回的字段，用于后续对数据集的加工修改
     */
    public static String[] getECOBomReturnSelectArray(final String afterChar) {
        // Final column list after the before/after join. Mode A rows get entrymaterialid, baseunit
        // and beforefeaturetype forced to 0, and a bomentryid of 0 falls back to entrybomentryid.
        // Mode B rows take the quantity numerator and denominator from their joined C row, so a B
        // row whose C partner has numerator 3 shows 3 rather than its own value.
        return new String[]{"ecobom", "ecobomentryid", "entrytype", afterChar + "ecobomentryid",
                "entrymode", "case when entrymode ='A' then 0 else entrymaterialid end as entrymaterialid",
                "case when entrymode ='A' then 0 else baseunit end as baseunit",
                "case when entrymode ='A' then 0 else featuretype end as beforefeaturetype", "newmaterialid",
                "afterfeaturetype", "newbaseunit", "tranqty", "transtartdate", "acttime", "entryvaliddate",
                "entryinvaliddate", "entrybomentryid", "case when bomentryid = 0 then entrybomentryid else bomentryid end as bomentryid",
                afterChar + "bomentryid",
                "case when entrymode ='B' then " + afterChar + "entryqtynumerator else entryqtynumerator end as entryqtynumerator",
                "case when entrymode ='B' then " + afterChar + "entryqtydenominator else entryqtydenominator end as entryqtydenominator", "entrygroupno", "entryrefno",
                "groupkey", "refkey", "estimatestatus", "useqty", "continuouspoint", "iscanestimate", "beforematerialnumber", "beforematerialname",
                "aftermaterialnumber", "aftermaterialname"
        };

    }

    /**
     * Change-entry column names kept from the join with the bill rows; each must be produced by
     * getECOBomReturnSelectArray with the same afterChar.
     */
    public static String[] getECOBomSelectStr(final String afterChar) {
        return new String[]{"ecobom", "ecobomentryid", afterChar + "ecobomentryid", "entrymode", "entrytype", "entrymaterialid", "beforefeaturetype",
                "afterfeaturetype", "baseunit", "newmaterialid",
                "newbaseunit", "tranqty", "transtartdate", "acttime", "entryvaliddate", "entryinvaliddate",
                "entrybomentryid", "bomentryid", afterChar + "bomentryid", "entryqtynumerator", "entryqtydenominator",
                "entrygroupno", "entryrefno", "groupkey", "refkey", "estimatestatus", "useqty", "continuouspoint", "iscanestimate", "beforematerialnumber", "beforematerialname",
                "aftermaterialnumber", "aftermaterialname"
        };

    }


    /**
     * 数据包查询，拼接组装字段
     *
     * @param ecoChangeBillfilterInfo 数据包过滤条件
     * @param view                    视图
     * @param model                   数据模型
     */
    public static String bulidDataSetCache(final QFilter ecoChangeBillfilterInfo, final IFormView view, final AbstractFormDataModel model) {


        // Builds the whole result once and caches it, so paging later reads from the cache instead
        // of querying the bills again.
        long startTime = System.currentTimeMillis();
        String algoKey = PlatFormQueryDataHelper.class.getName() + "_bulidDataSetCache";
        QFilter[] qFilters = new QFilter[]{ecoChangeBillfilterInfo};
        //拿到所有eco的数据信息，进行循环组装
        try (DataSet bomEcoDs = QueryServiceHelper.queryDataSet(algoKey,
                "pdm_bom_eco", getECOBillSelectFields(false), qFilters, "id");) {
            // Ids of the change BOMs referenced by the matched bills' pentry rows.
            Set<Long> ecoBomIdSet = new HashSet<>(128);
            // A copy is taken before the loop below, so the bill rows stay available for the final
            // join after the loop reads through bomEcoDs.
            DataSet bomEcoDataSet = bomEcoDs.copy();
            //拿到所有eco对应的变更bom的id
            while (bomEcoDs.hasNext()) {
                Row arow = bomEcoDs.next();
                ecoBomIdSet.add(arow.getLong("ecobomid"));
            }
            // Change-entry filter: the collected change BOM ids plus the entry-level conditions
            // from the form and any extension plugin.
            QFilter ecoBomfilterInfo = getEcoBomFilters(view, model, ecoBomIdSet);
            // Rows are sorted by change BOM id here; the orderBy near the end decides the final
            // order.
            DataSet pdmEcoDataSet = QueryServiceHelper.queryDataSet(algoKey,
                    "pdm_ecobom", getECOBomSelectFields(false), new QFilter[]{ecoBomfilterInfo}, "id");

            //筛选所有的新增，变更，整单替换的bom 及Before entry
            DataSet changeBefore = pdmEcoDataSet.filter("entrymode in ('A','B','E') ").select(getECOBomSelectArray(""));
            //筛选所有的after entry
            DataSet changeAfter = pdmEcoDataSet.filter("entrymode = 'C' ").select(getRenameAfterECOBomSelectArray("after"));
            // Each A, B or E row is paired with the C row of the same change BOM and the same
            // entrybomentryid. Because this is a left join, rows with no C partner are kept, with
            // their after columns empty.
            JoinDataSet pdmEcoJoinDataSet = changeBefore.leftJoin(changeAfter).on("ecobom", "afterecobom").on("entrybomentryid", "afterentrybomentryid");

            // Keeps every before column and every after column side by side, so that the derived
            // fields below can choose between them.
            pdmEcoDataSet = pdmEcoJoinDataSet.select(getECOBomSelectArray(""), getECOBomSelectArray(AFTER_CHAR)).finish();
            // newmaterialid uses the row's own material for mode A, the joined C row's material
            // for mode B, and 0 for any other mode. newbaseunit and afterfeaturetype on the next
            // lines follow the same rule.
            pdmEcoDataSet = pdmEcoDataSet.addField("case when entrymode ='A' then entrymaterialid when entrymode ='B' then afterentrymaterialid else 0 end", "newmaterialid");
            pdmEcoDataSet = pdmEcoDataSet.addField("case when entrymode ='A' then baseunit when entrymode ='B' then afterbaseunit else 0 end", "newbaseunit");
            pdmEcoDataSet = pdmEcoDataSet.addField("case when entrymode ='A' then featuretype when entrymode ='B' then afterfeaturetype else 0 end", "afterfeaturetype");
            // The before number and name come from the material when entrytype is A and from the
            // feature type otherwise, and are empty for mode A. For example, a mode B row with
            // entrytype A shows its own material number as before and the C row's material number
            // as after.
            pdmEcoDataSet = pdmEcoDataSet.addField("(case when entrytype = 'A' then (case when entrymode ='A' then ''  else entrymaterialnumber end) else (case when entrymode ='A' then ''  else featuretypenumber end) end )", "beforematerialnumber");
            pdmEcoDataSet = pdmEcoDataSet.addField("(case when entrytype = 'A' then (case when entrymode ='A' then ''  else entrymaterialname end) else (case when entrymode ='A' then ''  else featuretypename end) end )", "beforematerialname");
            // The after number and name make the same material/feature-type choice, taking the
            // row's own values for mode A, the C row's values for mode B, and empty text for other
            // modes.
            pdmEcoDataSet = pdmEcoDataSet.addField("(case when entrytype = 'A' then (case when entrymode ='A' then entrymaterialnumber when entrymode ='B' then afterentrymaterialnumber else '' end) else (case when entrymode ='A' then featuretypenumber when entrymode ='B' then afterfeaturetypenumber else '' end) end )", "aftermaterialnumber");
            pdmEcoDataSet = pdmEcoDataSet.addField("(case when entrytype = 'A' then (case when entrymode ='A' then entrymaterialname when entrymode ='B' then afterentrymaterialname else '' end) else (case when entrymode ='A' then featuretypename when entrymode ='B' then afterfeaturetypename else '' end) end )", "aftermaterialname");
            // Trims to the final change-entry columns and applies the per-mode substitutions
            // defined in getECOBomReturnSelectArray.
            pdmEcoDataSet = pdmEcoDataSet.select(getECOBomReturnSelectArray(AFTER_CHAR));
            // Inner join back to the bill rows on the pentry's change BOM id, so only entries of
            // matched bills remain, and each output row carries its bill and pentry columns.
            JoinDataSet joinDataSet = bomEcoDataSet.join(pdmEcoDataSet, JoinType.INNER).on("ecobomid", "ecobom");
            DataSet dataSet = joinDataSet.select(getECOBillSelectStr(), getECOBomSelectStr(AFTER_CHAR)).finish();
            // remainderqty is tranqty - useqty, e.g. 200 - 50 = 150.
            dataSet = dataSet.addField("(tranqty -  useqty)", "remainderqty");
            // progress is the used share as a percentage, or 0 when tranqty is 0; 50 used of 200
            // gives 50 / 200 * 100 = 25.
            dataSet = dataSet.addField("(case when tranqty = 0 then 0 else useqty / tranqty end ) * 100", "progress");
            // The localized label is wrapped in single quotes, so addField takes it as a string
            // literal and gives every row the same changedetails text.
            String changedetails = ResManager.loadKDString("'修改详情'", "PdmBomEcoRptQuery_0", "mmc-pdm-formplugin");
            dataSet = dataSet.addField(changedetails, "changedetails");
            // allunit prefers the new unit and falls back to the before unit when newbaseunit is
            // 0, as it is for mode E rows.
            dataSet = dataSet.addField("(case when newbaseunit = 0 then baseunit else newbaseunit end )", "allunit");
            // Highest bill id first, then pentry order within a bill; page boundaries in
            // loadDataByCache follow this order.
            dataSet = dataSet.orderBy(new String[]{"id desc, pentry asc"});
            CacheHint hint = new CacheHint();
            // The cache timeout is 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours.
            hint.setTimeout(2 * 60 * 60 * 1000);
            CachedDataSet cache = dataSet.cache(hint);
            // The source dataset is closed once the cache holds the rows. Callers keep only the
            // returned cache id, which fillDatas and toPageIndex store under dataset_cache.
            dataSet.close();
            long endTime = System.currentTimeMillis();
            logger.info("工程变更控制台数据查询dataset耗时:" + (endTime - startTime) + "ms");
            return cache.getCacheId();
        }
    }

    /**
     * 根据缓存来加载数据包分页数据
     *
     * @param cacheId   缓存id
     * @param vs        表格填补值
     * @param rowNumber 当前行数
     * @param pageNum   当前页数
     * @param pageSize  页面大小
     * @return
     */
    public static int loadDataByCache(final String cacheId, final TableValueSetter vs, int rowNumber, final int pageNum, final int pageSize) {
        // Writes one page of cached rows into vs, starting at grid row rowNumber, and returns the
        // total number of cached rows, not the number of rows written.
        int count = 0;
        // The cache id comes from dataset_cache in the page cache when fillDatas, toPageIndex or
        // toPageSize call this method.
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
        //缓存数据条数
        count = cacheDataSet.getRowCount();
        // An empty cache or a page number of 0 writes nothing and returns 0.
        if (count == 0 || pageNum == 0) {
            return 0;
        }
        int pageSize1 = pageSize;
        // A page size of 99999 means all rows: the size becomes the row count, so page 1 holds
        // everything.
        if (isAllPage(pageSize1)) {
            pageSize1 = count;
        }
        // Pages are 1-based: page 3 with size 20 starts at index 40 and asks for up to 20 rows,
        // indexes 40 to 59.
        int fromIndex = (pageNum - 1) * pageSize1;
        List<Row> pageRows = cacheDataSet.getList(fromIndex, pageSize1);
        Iterator<Row> it = pageRows.iterator();
        // For each row, every field in the five maps is written at the current grid row, so every
        // mapped column must exist in the cached dataset; rowNumber then moves on to the next grid
        // row.
        while (it.hasNext()) {
            Row dyn = it.next();
            //处理long类型
            for (Map.Entry<String, String> maps : MAP_LONG.entrySet()) {
                String gridField = maps.getKey();
                String dataSetField = maps.getValue();
                vs.set(gridField, dyn.getLong(dataSetField), rowNumber);
            }
            //处理string类型
            for (Map.Entry<String, String> maps : MAP_STRING.entrySet()) {
                String gridField = maps.getKey();
                String dataSetField = maps.getValue();
                vs.set(gridField, dyn.getString(dataSetField), rowNumber);
            }
            //处理date类型
            for (Map.Entry<String, String> maps : MAP_DATE.entrySet()) {
                String gridField = maps.getKey();
                String dataSetField = maps.getValue();
                vs.set(gridField, dyn.getDate(dataSetField), rowNumber);
            }
            //处理BigDecimal类型
            for (Map.Entry<String, String> maps : MAP_BIGDECIMAL.entrySet()) {
                String gridField = maps.getKey();
                String dataSetField = maps.getValue();
                vs.set(gridField, dyn.getBigDecimal(dataSetField), rowNumber);
            }
            //处理boolean类型
            for (Map.Entry<String, String> maps : MAP_BOOLEAN.entrySet()) {
                String gridField = maps.getKey();
                String dataSetField = maps.getValue();
                vs.set(gridField, dyn.getBoolean(dataSetField), rowNumber);
            }
            rowNumber++;
        }
        return count;
    }

    /**
     * 填补数据
     *
     * @param view  视图
     * @param model 数据模型
     */
    public static void fillDatas(final IFormView view, final AbstractFormDataModel model) {

        // The grid is cleared first, so when the filter turns out to be null the grid stays empty.
        model.deleteEntryData("entryentitys");
        QFilter filter = getEcoBillFilters(view, model);
        // With no condition chosen at all, nothing is queried, and the page and count caches keep
        // their previous values.
        if (filter == null) {
            logger.info("----filter is null no query data");
            return;
        }
        //关闭旧的数据集缓存，重新生成缓存
        String cacheId = view.getPageCache().get("dataset_cache");
        // The previous cached result set is closed before it is replaced by a new one for the
        // current filters.
        if (StringUtils.isNotEmpty(cacheId)) {
            colseDataSetCache(cacheId);
        }
        cacheId = bulidDataSetCache(filter, view, model);
        view.getPageCache().put("dataset_cache", cacheId);
        TableValueSetter vs = new TableValueSetter();
        model.beginInit();
        // The default is 20 rows per page. A pagesize value in the model must be text holding a
        // whole number, because it is cast to String and parsed.
        int pagesize = 20;
        if (model.getValue("pagesize") != null) {
            String pageSize = (String) model.getValue("pagesize");
            pagesize = Integer.parseInt(pageSize);
        }
        Long startTime = System.currentTimeMillis();
        // Loads page 1 from grid row 0 and keeps the total row count in the page cache for later
        // paging calls.
        int count = loadDataByCache(cacheId, vs, 0, 1, pagesize);
        view.getPageCache().put("count_cache", String.valueOf(count));
        // sumlabelap shows the total page count through a localized format with one placeholder.
        Label sumLab = view.getControl("sumlabelap");
        int pageCount = 0;
        // The page count rounds up: 45 rows at 20 per page gives 45 / 20 + 1 = 3, and 40 rows
        // gives 2.
        if (count % pagesize == 0) {
            pageCount = count / pagesize;
        } else {
            pageCount = count / pagesize + 1;
        }
        sumLab.setText(String.format(ResManager.loadKDString("共%s页", "EcoBomPlatFormQueryPlugin_04", "mmc-pdm-formplugin"), pageCount));
        // The rows collected in vs are added in one batch between beginInit and endInit; the grid
        // is then refreshed and the page index set to 1.
        model.batchCreateNewEntryRow("entryentitys", vs);
        model.endInit();
        view.updateView("entryentitys");
        model.setValue("pageindex", 1);
        Long endTime = System.currentTimeMillis();
        logger.info("变更控制台数据加载花费" + (endTime - startTime) + "ms");
    }


    /**
     * 分页首页
     *
     * @param model 数据模型
     */
    public static void atFirst(final IDataModel model) {
        // Only sets pageindex to 1; no rows are loaded in this method.
        model.setValue("pageindex", 1);
    }

    /**
     * 分页前一页
     *
     * @param model 数据模型
     */
    public static void toFront(final IDataModel model) {
        // Moves back one page unless the index is unset or already 1; like atFirst, it only sets
        // pageindex.
        if (model.getValue("pageindex") != null) {
            int pageIndex = (Integer) model.getValue("pageindex");
            int frontIndex = pageIndex - 1;
            if (frontIndex >= 1) {
                model.setValue("pageindex", frontIndex);
            }
        }
    }

    /**
     * 分页下一页
     *
     * @param model 数据模型
     * @param count 数据包条数
     */
    public static void toBack(final IDataModel model, final int count) {
        // count is the total row count held by the caller, and the page count is derived from it
        // with the same round-up used in fillDatas.
        int pagesize = 20;
        if (model.getValue("pagesize") != null) {
            String pageSize = (String) model.getValue("pagesize");
            pagesize = Integer.parseInt(pageSize);
        }
        int pageCount = 0;
        if (count % pagesize == 0) {
            pageCount = count / pagesize;
        } else {
            pageCount = count / pagesize + 1;
        }
        if (model.getValue("pageindex") != null) {
            int pageIndex = (Integer) model.getValue("pageindex");
            int backIndex = pageIndex + 1;
            // Moves forward only while a next page exists: with 45 rows at 20 per page there are 3
            // pages, so page 3 stays put.
            if (backIndex >= 1 && backIndex <= pageCount) {
                model.setValue("pageindex", backIndex);
            }
        }
    }

    /**
     * 分页尾页
     *
     * @param model 数据模型
     * @param count 数据包条数
     */
    public static void toLast(final IDataModel model, final int count) {
        int pagesize = 20;
        if (model.getValue("pagesize") != null) {
            String pageSize = (String) model.getValue("pagesize");
            pagesize = Integer.parseInt(pageSize);
        }
        int pageCount = 0;
        if (count % pagesize == 0) {
            pageCount = count / pagesize;
        } else {
            pageCount = count / pagesize + 1;
        }
        // Jumps to the last page; a count of 0 gives page 0.
        model.setValue("pageindex", pageCount);
    }


    /**
     * 选择指定分页
     *
     * @param view      视图
     * @param model     数据模型
     * @param pageIndex 当前页数
     */
    public static void toPageIndex(final IFormView view, final AbstractFormDataModel model, int pageIndex) {
        // Reads the total from count_cache, or 0 when it is absent, and recomputes the page count
        // for the label with the current page size.
        String countStr = view.getPageCache().get("count_cache");
        int count = 0;
        if (StringUtils.isNotEmpty(countStr)) {
            count = Integer.parseInt(countStr);
        }
        //修改页数显示
        Label sumLab = view.getControl("sumlabelap");
        Integer pageCount = 0;
        int pagesize = 20;
        if (model.getValue("pagesize") != null) {
            // Here the page size is read through String.valueOf, so a non-String value in the
            // model still parses if its text is a number.
            String pageSize = String.valueOf(model.getValue("pagesize"));
            pagesize = Integer.parseInt(pageSize);
        }
        if (count % pagesize == 0) {
            pageCount = count / pagesize;
        } else {
            pageCount = count / pagesize + 1;
        }
        sumLab.setText(String.format(ResManager.loadKDString("共%s页", "EcoBomPlatFormQueryPlugin_04", "mmc-pdm-formplugin"), pageCount));
        // A requested page past the end is clamped to the last page, and only the index is set,
        // between beginInit and endInit, leaving the grid as it is. Otherwise the grid is rebuilt
        // from the cache.
        if (pageIndex > pageCount) {
            //当指定页码超过总页数 处理为尾页
            pageIndex = pageCount;
            model.beginInit();
            model.setValue("pageindex", pageIndex);
            model.endInit();
        } else {
            // Rebuild path: the grid is cleared, then the page is loaded inside beginInit and
            // endInit.
            model.deleteEntryData("entryentitys");
            model.beginInit();
            String cacheId = view.getPageCache().get("dataset_cache");
            // With no cache id in the page cache, the result set is rebuilt from the current form
            // filters and its id stored before the page is loaded.
            if (StringUtils.isEmpty(cacheId)) {
                QFilter filterInfo = getEcoBillFilters(view, model);
                cacheId = bulidDataSetCache(filterInfo, view, model);
                view.getPageCache().put("dataset_cache", cacheId);
            }
            TableValueSetter vs = new TableValueSetter();
            // Loads the requested page from grid row 0 and refreshes count_cache with the cache's
            // current total.
            count = loadDataByCache(cacheId, vs, 0, pageIndex, pagesize);
            view.getPageCache().put("count_cache", String.valueOf(count));
            model.batchCreateNewEntryRow("entryentitys", vs);
            model.endInit();
            view.updateView("entryentitys");
        }
    }

    /**
     * 99999 is the page-size value that means showing every row on one page.
     */
    private static boolean isAllPage(int pagesize) {
        return pagesize == 99999;
    }


    /**
     * 每页显示行数
     *
     * @param view     视图
     * @param model    数据模型
     * @param pagesize 页面大小
     */
    public static void toPageSize(final IFormView view, final AbstractFormDataModel model, int pagesize) {
        //修改总页数
        Integer pageCount = 0;
        // The page-count label is set from the stored count before reloading; a page size of 99999
        // always gives 1 page.
        String countStr = view.getPageCache().get("count_cache");
        int count = 0;
        if (StringUtils.isNotEmpty(countStr)) {
            count = Integer.parseInt(countStr);
        }
        if (isAllPage(pagesize)) {
            pageCount = 1;
        } else {
            if (count % pagesize == 0) {
                pageCount = count / pagesize;
            } else {
                pageCount = count / pagesize + 1;
            }
        }
        //修改页数显示
        Label sumLab = view.getControl("sumlabelap");
        sumLab.setText(String.format(ResManager.loadKDString("共%s页", "EcoBomPlatFormQueryPlugin_04", "mmc-pdm-formplugin"), pageCount));
        // The grid is cleared even when no cache id exists; in that case it stays empty and
        // pageindex is left unchanged.
        model.deleteEntryData("entryentitys");//清除表格数据
        TableValueSetter vs = new TableValueSetter();
        String cacheId = view.getPageCache().get("dataset_cache");
        if (StringUtils.isNotEmpty(cacheId)) {
            model.beginInit();
            // Reloads page 1 with the new size and sets pageindex to 1 inside beginInit and
            // endInit, then refreshes both the grid and the pageindex field.
            count = loadDataByCache(cacheId, vs, 0, 1, pagesize);
            //设置当前页是第一页
            model.setValue("pageindex", 1);
            view.getPageCache().put("count_cache", String.valueOf(count));
            model.batchCreateNewEntryRow("entryentitys", vs);
            model.endInit();
            view.updateView("entryentitys");
            view.updateView("pageindex");
        }
    }


    /**
     * 判断无引用字符串是否为空
     *
     * @param obj 字符串对象
     * @return
     */
    public static boolean isNullString(final Object obj) {
        // Null, or any object whose toString is empty, counts as empty.
        return obj == null || kd.bos.util.StringUtils.isEmpty(obj.toString());
    }

    /**
     * 判断Long类型数据是否为空或0
     *
     * @param obj Long对象
     * @return
     */
    public static boolean isNullLong(final Long obj) {
        // Null and 0 both count as no value.
        return obj == null || obj.equals(0L);
    }


    /**
     * 获得物料清单明细的生效、失效日期
     *
     * @param bomentryIdSet 物料清单明细id集合
     * @return
     */
    public static Map<Long, Map<String, Object>> getBomEntryData(final Set<Long> bomentryIdSet) {

        // An empty id set returns an immutable empty map, so callers must not add to the result.
        if (bomentryIdSet.isEmpty()) {
            return Collections.emptyMap();
        }
        String algoKey = PlatFormQueryDataHelper.class.getName() + "getBomEntryData";
        Map<Long, Map<String, Object>> dataMap = new HashMap<>(bomentryIdSet.size());

        // Queries pdm_mftbom by entry id. Each entry row gives one map holding its entryvaliddate
        // and entryinvaliddate, keyed by the entry id.
        QFilter filter = new QFilter("entry.id", "in", bomentryIdSet);
        QFilter[] qFilters = new QFilter[]{filter};
        String selectProperties = "entry.id as entryid,entry.entryvaliddate entryvaliddate ,entry.entryinvaliddate entryinvaliddate";
        try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "pdm_mftbom",
                selectProperties, qFilters, "id");) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                Long entryId = arow.getLong("entryid");
                Map<String, Object> bomMap = new HashMap<>(16);
                bomMap.put("entryvaliddate", arow.getDate("entryvaliddate"));
                bomMap.put("entryinvaliddate", arow.getDate("entryinvaliddate"));
                dataMap.put(entryId, bomMap);
            }
        }
        return dataMap;
    }

    /**
     * Header and pentry fields loaded for each bill by getEcoBillData.
     */
    private static String getEcoBillDataSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",org");
        sb.append(",billno");
        sb.append(",name");
        sb.append(",billno");
        sb.append(",billstatus");
        sb.append(",pentry");
        sb.append(",pentry.pentrybom");
        sb.append(",pentry.pentryvaliddate");
        sb.append(",pentry.proentrymaterial");
        sb.append(",pentry.proentrymaterialid");
        sb.append(",pentry.ecotype");
        sb.append(",pentry.ecobomid ");
        return sb.toString();
    }


    /**
     * 根据eco单id集合获取eco单map
     *
     * @param ecoIdSet eco单id集合
     * @return
     */
    public static Map<Long, DynamicObject> getEcoBillData(final Set<Long> ecoIdSet) {
        // An empty set returns a new mutable map without loading anything.
        if (ecoIdSet.isEmpty())
            return new HashMap<>(16);
        Map<Long, DynamicObject> dataMap = new HashMap<>(ecoIdSet.size());

        QFilter filter = new QFilter("id", "in", ecoIdSet);
        QFilter[] qFilters = new QFilter[]{filter};
        String selectProperties = getEcoBillDataSelectProperties();
        // Loads bill objects with only the listed properties and keys them by bill id.
        DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_bom_eco", selectProperties, qFilters);

        // A later object with the same id would replace an earlier one in the map.
        for (DynamicObject dy : coll) {
            dataMap.put(dy.getLong("id"), dy);
        }

        return dataMap;
    }

    /**
     * Fields loaded from pdm_ecobom_entryf7 by getEcoBomData; entryid also serves as the map key
     * there.
     */
    private static String getEcoBomDataSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append(" entryid ");
        sb.append(",entrymode ");
        sb.append(",entrymaterial ");
        sb.append(",entryunit ");
        sb.append(",tranqty ");
        sb.append(",transtartdate ");
        sb.append(",acttime ");
        sb.append(",entryvaliddate ");
        sb.append(",entryinvaliddate ");
        sb.append(",entryqtynumerator ");
        sb.append(",entryqtydenominator ");
        sb.append(",entryfixscrap ");
        sb.append(",entryscraprate ");
        sb.append(",entryconfiguredcode ");
        sb.append(",entryqtytype ");
        sb.append(",entryauxproperty ");
        sb.append(",bomentry ");
        sb.append(",entrybomentryid ");
        sb.append(",ecobomid ");
        sb.append(",entrygroupno ");
        sb.append(",entryrefno ");
        sb.append(",estimatestatus ");
        sb.append(",groupkey ");
        sb.append(",refkey ");
        sb.append(",iscanestimate ");
        sb.append(",continuouspoint ");
        return sb.toString();
    }

    /**
     * 根据变更件Id集合获取变更件map
     *
     * @param ecoBomEntryIdSet 变更件Id集合
     * @return
     */
    public static Map<Long, DynamicObject> getEcoBomData(final Set<Long> ecoBomEntryIdSet) {
        // Empty input returns a new empty map without querying; otherwise entries are selected by
        // entryid.
        if (ecoBomEntryIdSet.isEmpty()) {
            return new HashMap<>(16);
        }
        QFilter filter = new QFilter("entryid", "in", ecoBomEntryIdSet);
        return getEcoBomData(filter);
    }

    /**
     * 根据变更单获取变更件map
     *
     * @param ecoBomId 变更单
     * @return
     */
    public static Map<Long, DynamicObject> getEcoBomData(final Long ecoBomId) {
        // Null or 0 returns an empty map; otherwise all entries whose ecobomid equals the id are
        // loaded.
        if (ecoBomId == null || ecoBomId.equals(0L)) {
            return new HashMap<>(16);
        }
        QFilter filter = new QFilter("ecobomid", "=", ecoBomId);
        return getEcoBomData(filter);
    }

    /**
     * 根据过滤条件获取变更件map
     *
     * @param filter 过滤条件
     * @return
     */
    public static Map<Long, DynamicObject> getEcoBomData(final QFilter filter) {
        // Shared loader for both overloads: each loaded entry is keyed by its entryid.
        Map<Long, DynamicObject> dataMap = new HashMap<>(16);

        QFilter[] qFilters = new QFilter[]{filter};
        String selectProperties = getEcoBomDataSelectProperties();
        // pdm_ecobom_entryf7 is queried with flat field names such as entryid and ecobomid rather
        // than entry paths.
        DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_ecobom_entryf7", selectProperties, qFilters);

        for (DynamicObject dy : coll) {
            dataMap.put(dy.getLong("entryid"), dy);
        }

        return dataMap;
    }


    /**
     * 根据物料清单明细id集合获取物料清单明细map
     *
     * @param mftBomEntryIdSet 物料清单明细id集合
     * @return
     */
    public static Map<Long, DynamicObject> getMftBomEntryData(final Set<Long> mftBomEntryIdSet) {
        return EcoUtils.getMftBomEntryData(mftBomEntryIdSet);
    }


    /**
     * 从操作结果中获取错误信息字符串
     *
     * @param operationResult 操作结果
     * @return 错误信息字符串
     */
    private static String getErrorMsg(final OperationResult operationResult) {
        return PlatformUtils.getErrorMsg(operationResult);
    }

    /**
     * 执行EcoBill操作
     *
     * @param ecoBillIdSet eco单据id集合
     * @param operatekey   开始操作key
     * @return
     */
    public static Map<String, Object> executeOperation(final Set<Long> ecoBillIdSet, final String operatekey) {
        // An empty id set runs nothing and returns null, so callers must check for null before
        // reading msg or successpkids.
        if (!ecoBillIdSet.isEmpty()) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ignorewarn",
                    String.valueOf(true));
            operateOption.setVariableValue("ignoreinteraction",
                    String.valueOf(true));
            operateOption.setVariableValue("strictvalidation",
                    String.valueOf(true));
            operateOption.setVariableValue("needlog", String.valueOf(true));
            // The operation runs once on all ids together. The result map gets the error text from
            // PlatformUtils.getErrorMsg under msg (empty text when there is none) and the ids that
            // succeeded under successpkids.
            OperationResult operationResult = OperationServiceHelper.executeOperate(operatekey, "pdm_bom_eco", ecoBillIdSet.toArray(), operateOption);
            String errorMsg = getErrorMsg(operationResult);
            Map<String, Object> returnMap = new HashMap<>(16);
            returnMap.put("msg", errorMsg == null ? "" : errorMsg);
            returnMap.put("successpkids", operationResult.getSuccessPkIds());
            return returnMap;
        }
        return null;
    }


    /**
     * 获得eco单分录id对应的单据状态、审核日期和变更类型
     *
     * @param ecoIdSet eco变更id集合
     * @return
     */
    public static Map<Long, Map<String, Object>> getEcoBillEntryNewData(final List<Object> ecoIdSet) {

        // An empty list returns an immutable empty map.
        if (ecoIdSet.isEmpty()) {
            return Collections.emptyMap();
        }
        String algoKey = PlatFormQueryDataHelper.class.getName() + "getEcoBillHeadData";
        Map<Long, Map<String, Object>> dataMap = new HashMap<>(ecoIdSet.size());

        QFilter filter = new QFilter("id", "in", ecoIdSet);
        QFilter[] qFilters = new QFilter[]{filter};
        String selectProperties = "id,billstatus,auditdate,pentry as pentryid,pentry.ecotype as ecotype";
        // Rows come one per pentry, so the map is keyed by pentry id, not bill id; every pentry of
        // a bill repeats that bill's billstatus and auditdate next to its own ecotype.
        try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "pdm_bom_eco", selectProperties, qFilters, "id");) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                Long entryId = arow.getLong("pentryid");
                Map<String, Object> bomMap = new HashMap<>(16);
                bomMap.put("billstatus", arow.getString("billstatus"));
                bomMap.put("auditdate", arow.getDate("auditdate"));
                bomMap.put("ecotype", arow.getLong("ecotype"));
                dataMap.put(entryId, bomMap);
            }
        }
        return dataMap;
    }

    /**
     * 获取默认组织
     *
     * @return
     */
    public static DynamicObjectCollection getCurrentDefaultOrg() {

        // Prefers the current request's org when it is set and its fisproduce flag is true,
        // returning it alone in a new collection.
        RequestContext rc = RequestContext.get();

        //获取当前登录的默认组织
        long orgId = rc.getOrgId();
        if (0 != orgId) {
            DynamicObjectCollection coll = new DynamicObjectCollection();
            // The org is read from bos_org by id, and its fisproduce flag decides whether it
            // qualifies.
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            if (org.getBoolean("fisproduce")) {
                coll.add(org);
                return coll;
            }
        }

//        如果当前默认组织不是生产组织，获取用户有权限的组织
//        取第一个生产组织作为缺省值
        PermissionServiceHelper.clearAllCache();
        // Before that, the permission cache is cleared. The user id from the request context is
        // text parsed as a long, then used to read the orgs permitted for this app, form and
        // permission item.
        Long userId = Long.parseLong(RequestContext.get().getUserId());

        String appId = "pdm";
        String permItemId = "47150e89000000ac";
        List<Long> allPermissionOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, appId, "pdm_eco_changeplatform", permItemId);
        // The first permitted org in list order whose fisproduce is true becomes the single
        // default; with none, the method returns null.
        if (allPermissionOrgs.size() > 0) {
            for (int i = 0; i < allPermissionOrgs.size(); i++) {
                orgId = allPermissionOrgs.get(i);
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
                if (org.getBoolean("fisproduce")) {
                    DynamicObjectCollection coll = new DynamicObjectCollection();
                    coll.add(org);
                    return coll;
                }
            }
        }

        return null;
    }


    /**
     * 根据配置方案填充的值组装ECO变更单filters
     *
     * @param scheme 配置方案
     * @return qfilter eco的filter
     */
    public static QFilter getEcoBillFiltersFromCard(final DynamicObject scheme) {
        // Walks every property of the scheme's type and applies the matching bill-level filter
        // builder to its saved value, ANDing the results in property order; null values are
        // skipped.
        DataEntityPropertyCollection entryProperties = scheme.getDynamicObjectType().getProperties();

        QFilter filter = null;
        for (IDataEntityProperty pro : entryProperties) {
            String propName = pro.getName();
            Object value = scheme.get(propName);
            if (value == null) {
                continue;
            }
            if ("org_filter".equals(propName)) {
                // The org, type and change-type pieces use the same builders as the form path, so
                // a saved scheme yields the same conditions as form fields holding those values.
                QFilter filterTemp = getOrgQFilter(value == null ? null : (DynamicObjectCollection) value);
                filter = addfilter(filter, filterTemp);
            }
            if ("type_filter".equals(propName)) {
                QFilter filterTemp = getTypeQFilter(value == null ? null : (DynamicObjectCollection) value);
                filter = addfilter(filter, filterTemp);
            }
            if ("ecotype_filter".equals(propName)) {
                QFilter filterTemp = getEcoTypeQFilter(value == null ? null : (DynamicObjectCollection) value);
                filter = addfilter(filter, filterTemp);
            }
            if ("bomecofrom_filter".equals(propName)) {
                // Bill-number and parent-material bounds are built separately per property and
                // ANDed, the same result as getBomEcoNumberFilter and getMaterialInfoFilter give
                // by combining their from and to parts.
                QFilter filterTemp = getBomEcoNumberFromQFilter(value == null ? null : (DynamicObjectCollection) value);
                filter = addfilter(filter, filterTemp);
            }
            if ("bomecoto_filter".equals(propName)) {
                QFilter filterTemp = getBomEcoNumberToQFilter(value == null ? null : (DynamicObject) value);
                filter = addfilter(filter, filterTemp);
            }
            if ("materialinfofrom_filter".equals(propName)) {
                QFilter filterTemp = getMaterialInfoFromQFilter(value == null ? null : (DynamicObjectCollection) value);
                filter = addfilter(filter, filterTemp);
            }
            if ("materialinfoto_filter".equals(propName)) {
                QFilter filterTemp = getMaterialInfoToQFilter(value == null ? null : (DynamicObject) value);
                filter = addfilter(filter, filterTemp);
            }
            if ("billstatus_filter".equals(propName)) {
                // The saved status is cast to String, so billstatus_filter must hold
                // comma-separated text.
                QFilter filterTemp = getBillStatusQFilter(value == null ? null : (String) value);
                filter = addfilter(filter, filterTemp);
            }
            // Code D reads the saved createtime_filter_start and createtime_filter_end from the
            // scheme instead of from a control; other codes compute from today as in
            // getCreateTimeFilter.
            if ("createtimeselect".equals(propName)) {
                Date startDate = null;
                Date endDate = null;
                String createTimeSelect = value.toString();
                if ("D".equals(createTimeSelect)) {
                    startDate = scheme.getDate("createtime_filter_start");
                    endDate = scheme.getDate("createtime_filter_end");
                } else {
                    startDate = getBeginDate(createTimeSelect);
                    endDate = getEndDate(createTimeSelect);
                }
                QFilter filterTemp = getCreateTimeQFilter(startDate, endDate);
                filter = addfilter(filter, filterTemp);
            }
        }
        // The card filter covers org, types, bill numbers, parent materials, status and creation
        // time, and is logged before it is returned.
        logger.info("cardfilter1=" + (filter == null ? "" : filter.toString()));
        return filter;
    }

    /**
     * 组装EcoBom变更件filters，获得eco单的明细数据
     *
     * @return
     */
    public static QFilter getEcoBomFiltersByCard(final DynamicObject scheme, final Set<Long> ecobomIdSet) {
        // Starts from the change BOM ids of the matched bills, without the 1000-id cutoff of
        // getEcoBomFilters, or from id = 0 when the set is empty.
        QFilter filter = null;
        if (!ecobomIdSet.isEmpty()) {
            filter = new QFilter("id", "in", ecobomIdSet);
        } else {
            filter = new QFilter("id", "=", 0L);
        }

        DataEntityPropertyCollection entryProperties = scheme.getDynamicObjectType().getProperties();

        // Only the changed-material bounds and the entry mode are taken from the scheme for the
        // change-entry query.
        for (IDataEntityProperty pro : entryProperties) {
            String propName = pro.getName();
            Object value = scheme.get(propName);
            if (value == null) {
                continue;
            }
            if ("materialfrom_filter".equals(propName)) {
                QFilter filterTemp = getMaterialFromQFilter(value == null ? null : (DynamicObjectCollection) value);
                filter = addfilter(filter, filterTemp);
            }
            if ("materialto_filter".equals(propName)) {
                QFilter filterTemp = getMaterialToQFilter(value == null ? null : (DynamicObject) value);
                filter = addfilter(filter, filterTemp);
            }
            if ("entrymode_filter".equals(propName)) {
                // The saved entry mode is cast to String and split on commas by
                // getEntryModeQFilter.
                QFilter filterTemp = getEntryModeQFilter(value == null ? null : (String) value);
                filter = addfilter(filter, filterTemp);
            }
        }
        logger.info("cardfilter2=" + (filter == null ? "" : filter.toString()));
        return filter;
    }

    /**
     * 根据配置方案获取符合条件的单据数量  配置方案当前selected
     *
     * @param scheme 配置方案
     * @return
     */
    public static int getBillCountFromCard(final DynamicObject scheme) {
        int count = 0;
        try {
            // Repeats the two queries of bulidDataSetCache in count mode, with filters taken from
            // the scheme instead of the form.
            String algoKey = PlatFormQueryDataHelper.class.getName() + "getBillCountFromCard";
            //组装eco变更单信息的数据，获得满足条件的所有eco单的id
            QFilter ecoChangeBillfilterInfo = getEcoBillFiltersFromCard(scheme);
            // A scheme with no condition at all yields 0 without querying.
            if (ecoChangeBillfilterInfo == null) {
                return count;
            }
            QFilter[] qFilters = new QFilter[]{ecoChangeBillfilterInfo};

            //拿到所有eco的数据信息，进行循环组装
            try (DataSet bomEcoDs = QueryServiceHelper.queryDataSet(algoKey,
                    "pdm_bom_eco", getECOBillSelectFields(true), qFilters, "id");) {
                Set<Long> ecoBomIdSet = new HashSet<>(128);
                //拿到所有eco对应的变更bom的id
                while (bomEcoDs.hasNext()) {
                    Row arow = bomEcoDs.next();
                    ecoBomIdSet.add(arow.getLong("ecobomid"));
                }

                //组装eco变更件信息的数据，获得满足条件的所有变更件
                QFilter ecoBomfilterInfo = getEcoBomFiltersByCard(scheme, ecoBomIdSet);
                // Only A, B and E rows are counted; C rows, which bulidDataSetCache only joins
                // beside them, are left out.
                DataSet pdmEcoDataSet = QueryServiceHelper.queryDataSet(algoKey,
                        "pdm_ecobom", getECOBomSelectFields(true), new QFilter[]{ecoBomfilterInfo}, "id");

                //筛选所有的新增，变更，整单替换的bom 及Before entry
                DataSet changeBefore = pdmEcoDataSet.filter("entrymode in ('A','B','E') ").select(new String[]{"ecobomentryid"});

                //计算总数
                count = changeBefore.count("ecobomentryid", true);
                changeBefore.close();
            }
        } catch (Exception e) {
            // Any exception is logged, and the count held so far is returned, which is 0 unless
            // the count was already taken.
            logger.error(e);
        }
        return count;
    }


    /**
     * Finds the entry ids of one change BOM that share the given group number. The entry mode
     * defaults to A and E when entryMode is empty; otherwise only the given mode is used.
     */
    public static Set<Long> getEcoBomEntryAllGroupNoData(final Long ecoBomId, final String groupNo, final String entryMode) {

        String algoKey = PlatFormQueryDataHelper.class.getName() + "getEcoBomEntryAllGroupNoData";
        QFilter filter = new QFilter("ecobomid", "=", ecoBomId);
        //本单据对应的变更件分组
        filter.and(new QFilter("entrygroupno", "=", groupNo));
        //未指定变更类型时，取新增和整单替换的变更件
        Set<String> entrymodeSet = new HashSet<>(16);
        // An empty entryMode selects both A and E; a given mode replaces them.
        if (kd.bos.util.StringUtils.isEmpty(entryMode)) {
            entrymodeSet.add("A");
            entrymodeSet.add("E");
        } else {
            entrymodeSet.add(entryMode);
        }
        filter.and(new QFilter("entrymode", "in", entrymodeSet));
        QFilter[] qFilters = new QFilter[]{filter};
        // Only entryid, entrymode and entrygroupno are selected, and the entryid values are
        // collected into the returned set.
        String selectProperties = getEcoBomEntryDataSelectProperties();
        Set<Long> allIdSet = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "pdm_ecobom_entryf7",
                selectProperties, qFilters, "id");) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                allIdSet.add(arow.getLong("entryid"));
            }
        }

        return allIdSet;
    }

    /**
     * Expands the given change entries to every entry with the same fid and group number through a
     * self-join on t_fmm_ecobomentry. Both sides must be mode A or E, and a group number of a
     * single space is excluded. The given ids are included too, since each row joins with itself;
     * picking entry 11 of a group holding A entries 11, 12 and 13 returns {11, 12, 13}.
     */
    public static Set<Long> getEcoBomEntryAllGroupNoData(final Set<Long> ecoBomEntryIdSet) {
        //        校验整组变更
        String algoKey = PlatFormQueryDataHelper.class.getName() + "getEcoBomEntryAllGroupNoData";
        Set<Long> allIdSet = new HashSet<>(16);
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select b.fentryid  ");
        sb.append(" from t_fmm_ecobomentry a  ");
        sb.append(" inner join t_fmm_ecobomentry b on a.fid  = b.fid and a.fentrygroupnos  = b.fentrygroupnos   ");
        sb.append(" where ");
        sb.appendIn("a.fentryid", ecoBomEntryIdSet.toArray());
        sb.append(" and a.fentrygroupnos <> ' ' ");
        sb.append(" and b.fentrymode in('A','E') ");
        sb.append(" and a.fentrymode in('A','E') ");
        // Runs on the scm route through DB.queryDataSet with plain SQL, not through the entity
        // query layer.
        try (DataSet ds = DB.queryDataSet(algoKey, scmDBRoute, sb);) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                allIdSet.add(arow.getLong("fentryid"));
            }
        }

        return allIdSet;
    }

    /**
     * Minimal fields for the group lookup in getEcoBomEntryAllGroupNoData.
     */
    public static String getEcoBomEntryDataSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append(" entryid ");
        sb.append(",entrymode ");
        sb.append(",entrygroupno ");

        return sb.toString();
    }


    /**
     * 物料主数据对变更BOM明细进行修改后，扩展更新下游的表 示例
     *
     * @param changeTable 修改的表
     * @param changeField 哪个字段发生变化
     * @param changeValue   字段成什么值了
     * @param oldDatas    原来json,可以为空，可以从源数据中获取再叠加
     * @return
     */
    public static String genExtDBUpdateJson(String changeTable, String changeField, Object changeValue, String oldDatas) {

        // Only the two change-entry tables t_pdm_bomecopentry and t_fmm_ecobomentry are recorded,
        // compared ignoring case; any other table returns oldDatas unchanged, even when it is
        // null.
        if (!("t_pdm_bomecopentry").equalsIgnoreCase(changeTable) && !("t_fmm_ecobomentry").equalsIgnoreCase(changeTable)) {
            return oldDatas;
        }

        // Existing JSON is parsed and extended, so repeated calls accumulate. With empty oldDatas,
        // table t_fmm_ecobomentry, field fx and value 5, the result is
        // {"t_fmm_ecobomentry":{"fx":5}}, and a second call for the same field overwrites its
        // value.
        JSONObject datas = null;
        if (kd.bos.util.StringUtils.isEmpty(oldDatas)) {
            datas = new JSONObject();
        } else {
            datas = JSONObject.parseObject(oldDatas);
        }
        // Each table keeps its own nested object under the table name as passed, created on first
        // use.
        JSONObject js = datas.getJSONObject(changeTable);
        if (js == null) {
            js = new JSONObject();
        }
        js.put(changeField, changeValue);
        datas.put(changeTable, js);
        return datas.toJSONString();
    }


}

package kd.mmc.pdm.formplugin.ecoplatform;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * Background worker that reports only through page caches looked up by page id: progress and
 * errors go to the dialog, the result grid to the parent.
 */
public class MyTaskGetStockDiffData implements Runnable {
	private static Log logger = LogFactory.getLog(MyTaskGetStockDiffData.class);
	private RequestContext rc;
	private String pageId;

	private String parentPageId;

	private Set<Long> ecoBomEntryIdSet;

	public MyTaskGetStockDiffData(RequestContext rc, String pageId, String parentpageId, Set<Long> ecoBomEntryIdSet) {
		this.rc = rc;
		this.pageId = pageId;
		this.parentPageId = parentpageId;
		this.ecoBomEntryIdSet = ecoBomEntryIdSet;
	}

	// 线程执行逻辑写在这里
	@Override
	public void run() {
		// Pooled threads do not carry the caller's request context, so it is copied in before any
		// business call.
		RequestContext.copyAndSet(rc);
		doTask();
	}

	/**
	 * 执行
	 */
	private List<Map<String, Object>> doTask() {
		List<Map<String, Object>> gridList = new ArrayList<>(16);
		try {
			GetEcoEffectOrderBusiness impl = GetEcoEffectOrderBusiness.getInstance();
			Map<String, Set<Long>> allData = impl.getEffectAllData(ecoBomEntryIdSet, false);
			Set<Long> allEcoBillIdSet = allData.get("ecoBillIdSet");
			Set<Long> allChildBomIdSet = allData.get("childBomIdSet");
			Set<Long> allEcoBomEntryIdSet = allData.get("allEcoBomEntryIdSet");
			gridList = impl.genDiffStockData(allChildBomIdSet, allEcoBillIdSet, allEcoBomEntryIdSet, pageId);
		} catch (Exception e) {
			logger.error(e);
			PageCache pageCache = new PageCache(pageId);
			// Writing 100 even on failure lets the dialog's polling end. opexception makes it show
			// the error instead of "done"; it is written first, because the dialog closes on 100.
			pageCache.put("opexception", PlatformUtils.getExceptionString(e));
			pageCache.put("opProgressPro", "100");
			return gridList;
		}
		// Results are stored only when a parent page id was given. An empty result is stored as an
		// empty string. They are stored before 100 is written, because the dialog closes on 100.
		if (!StringUtils.isEmpty(this.parentPageId)) {
			// 结果保存到父页面缓存
			PageCache parentCache = new PageCache(parentPageId);
			if (PlatformUtils.isNullList(gridList)) {
				parentCache.put("pc_gridlistjsonstring", "");
			} else {
				String jsonString = JSONArray.toJSONString(gridList);
				parentCache.put("pc_gridlistjsonstring", jsonString);
			}
		}
		new PageCache(pageId).put("opProgressPro", "100");

		return gridList;
	}

}

/*
 * Drives a progress dialog for a background job that computes stock difference data. After data
 * binding, start reads the "entrys", "operateKey" and "rowSize" custom parameters and seeds the
 * page cache. It then starts the progress bar and submits a MyTaskGetStockDiffData task that
 * writes its progress and any error under this page's id and its result under the parent's id.
 * onProgress reads those cache keys on each bar tick to show an error, a cancellation or a
 * percentage, and it closes the dialog once progress reaches 100. beforeClosed asks before an
 * unfinished run is abandoned, and confirmCallBack records that choice.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EffectOrderProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
	// 多线程池
	private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("EffectOrderProgressPlugin", 1);
	private static final Log logger = LogFactory.getLog(EffectOrderProgressPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 进度条初始化
		ProgressBar pb = (ProgressBar) this.getView().getControl("progressbarap");
		// Registering this plugin as the listener makes the bar call onProgress on each tick.
		pb.addProgressListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		start();
	}

	public void onProgress(ProgressEvent evt) {
		// 判断是否终止进度条。这个是终止按钮的标志
		String startProgress = (String) this.getPageCache().get("opProgressStop");
		// A blank stop flag means start has not seeded the cache yet, so the bar shows zero and
		// "not started".
		if (StringUtils.isBlank(startProgress)) {
			evt.setProgress(0);
			evt.setText(ResManager.loadKDString(" 未开始 ", "EffectOrderProgressPlugin_01", "mmc-pdm-formplugin"));
			return;
		}
		int progress = 0;
		String text = ResManager.loadKDString(" 进行中 ...", "EffectOrderProgressPlugin_02", "mmc-pdm-formplugin");
		String bfException = (String) this.getPageCache().get("opexception");
		// The error check comes before the progress check. A failed task also writes 100, so
		// without this order a failure would close the dialog as if it had finished. Setting
		// bfexceptionTag to "1" lets beforeClosed close without asking.
		if (!kd.bos.util.StringUtils.isEmpty(bfException)) {
			String tip = ResManager.loadKDString("生成过程出现异常，请联系系统管理员查看日志。", "EffectOrderProgressPlugin_03", "mmc-pdm-formplugin");
			this.setProgressTip(tip);
			text = ResManager.loadKDString("出现异常 ", "EffectOrderProgressPlugin_04", "mmc-pdm-formplugin");
			evt.setText(text);
			this.getPageCache().put("bfexceptionTag", "1");
			logger.info("工单拆分异常：" + bfException);
			return;
		}
		String cacheProgress = (String) this.getPageCache().get("opProgressPro");
		if (StringUtils.isNotBlank(cacheProgress)) {
			progress = Integer.parseInt(cacheProgress);
		}
		// At 100 the bar is held at 99 and complete closes the dialog. The iscomplete flag set
		// there keeps beforeClosed from prompting.
		if (progress >= 100) {
			progress = 99;
			text = ResManager.loadKDString(" 完成 ", "EffectOrderProgressPlugin_05", "mmc-pdm-formplugin");
			complete();
		}
		// "1" is written by confirmCallBack when the user chose to stop, and it replaces the
		// percentage display with a cancelled message.
		if ("1".equals(startProgress)) {
			text = ResManager.loadKDString(" 已取消执行 ", "EffectOrderProgressPlugin_06", "mmc-pdm-formplugin");
			evt.setText(text);
			String tip = ResManager.loadKDString("当前任务已经终止。", "EffectOrderProgressPlugin_07", "mmc-pdm-formplugin");
			setProgressTip(tip);
			return;
		}
		String numStr = (String) this.getPageCache().get("dealnum");
		String steptitlename = (String) this.getPageCache().get("steptitlename");
		int num = numStr == null ? 0 : Integer.parseInt(numStr);
		// Converts the percentage into a processed-row count. For example, 40 rows at 25 percent
		// gives 10, shown as "10/40".
		int indexNum = (num * progress) / 100;
		// 为空时
		if (kd.bos.util.StringUtils.isEmpty(steptitlename)) {
			// The row-count text is shown only when no step title is in the cache, and start
			// stores an empty one.
			steptitlename = String.format(ResManager.loadKDString("处理进度：%1$s/%2$s", "EffectOrderProgressPlugin_08", "mmc-pdm-formplugin"), indexNum,
					num);
		}
		this.setProgressTip(steptitlename);

		evt.setProgress(progress);
		evt.setText(text);
	}

	/**
	 * 启动
	 */
	private void start() {
		IFormView parentview = this.getView().getParentView();
		Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
		JSONArray jsonArray = (JSONArray) paramMap.get("entrys");
		String operateKey = (String) paramMap.get("operateKey");
		String rowSizeStr = paramMap.get("rowSize").toString();
		// With no entries there is nothing to process, so the dialog closes at once. complete sets
		// iscomplete first, so no exit prompt appears.
		if (jsonArray == null || jsonArray.isEmpty()) {
			// 关闭进度条
			complete();
			return;
		}
		Set<Long> ecoBomEntryIdSet = PlatformUtils.jsonArrayToSet(jsonArray);
		// The cache is seeded before the bar starts, so the first tick already sees "0" for stop
		// and progress instead of blank values.
		this.getView().getPageCache().put("dealnum", rowSizeStr);
		this.getView().getPageCache().put("opexception", "");
		this.getView().getPageCache().put("steptitlename", "");
		ProgressBar pb = (ProgressBar) this.getView().getControl("progressbarap");
		pb.setPercent(0, ResManager.loadKDString(" 开始分析差异 ...", "EffectOrderProgressPlugin_09", "mmc-pdm-formplugin"));
		this.getPageCache().put("opProgressStop", "0");
		this.getPageCache().put("opProgressPro", "0");
		// beforeClosed only prompts while this tag is "0", so it must be set before the run
		// starts.
		this.getPageCache().put("bfexceptionTag", "0");
		pb.start();
		pb.run(true);

		String pageid = getView().getPageId();
		String parentPageId = parentview.getPageId();
		// 操作标识放入页面缓存
		this.getView().getPageCache().put("operateKey", operateKey);
		String tip = String.format(ResManager.loadKDString("处理进度：0/%1$s", "EffectOrderProgressPlugin_10", "mmc-pdm-formplugin"), rowSizeStr);
		setProgressTip(tip);
		// The current request context and both page ids are handed to the task, because it runs on
		// another thread and reaches the caches by id.
		Runnable task = new MyTaskGetStockDiffData(RequestContext.get(), pageid, parentPageId, ecoBomEntryIdSet);
		// 在线程池中执行任务
		threadPool.execute(task);

	}

	/**
	 * 完成
	 */
	private void complete() {
		// The flag is set before close, so that beforeClosed, which runs during close, lets the
		// dialog go without a prompt.
		this.getPageCache().put("iscomplete", "1");
		this.getView().close();
	}

	private void setProgressTip(String tip) {
		Label lblTip = (Label) this.getControl("lblprogress");
		lblTip.setText(tip);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent evt) {
		super.beforeClosed(evt);
		// The user is prompted only for a run that is unfinished, not already confirmed and
		// without an error. The close is cancelled until they answer.
		boolean complete = "1".equals(this.getPageCache().get("iscomplete"));
		if (!complete && !"1".equals(this.getPageCache().get("afterconfirm"))
				&& "0".equals(this.getPageCache().get("bfexceptionTag"))) {
			ConfirmCallBackListener confirmCallBacklistener = new ConfirmCallBackListener("checkContinue", this);
			this.getView().showConfirm(ResManager.loadKDString("退出将终止当前任务，是否继续？", "EffectOrderProgressPlugin_11", "mmc-pdm-formplugin"),
					MessageBoxOptions.YesNo, confirmCallBacklistener);
			evt.setCancel(true);
			return;
		}
		// After a confirmed stop, the dialog closes without copying the error text to the parent.
		if ("1".equals(this.getPageCache().get("afterconfirm"))) {
			return;
		}
		String operateKey = (String) this.getPageCache().get("operateKey");
		// With no operation key, start never reached the task submission, so there is nothing to
		// pass back.
		if (operateKey == null) {
			return;
		}
		IFormView parentview = this.getView().getParentView();
		// Copies the error text, empty when the run succeeded, into the parent page's cache so the
		// parent can tell whether the run failed.
		parentview.getPageCache().put("opexception", this.getPageCache().get("opexception"));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("checkContinue".equals(callBackId)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			// Any answer other than No counts as agreement. afterconfirm lets the next close pass
			// beforeClosed, and a stop value of "1" makes onProgress show the cancelled message.
			if (!MessageBoxResult.No.equals(result)) {
				this.getPageCache().put("afterconfirm", "1");
				this.getPageCache().put("opProgressStop", "1");
			}
		}
	}
}

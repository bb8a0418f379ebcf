// Stand-in for the maker's planning module (msplan): the base plug-in of a calculation log form. Its progress bar
// "progressbarap" polls the log: each poll re-reads the run's status through updateData, and the polling stops
// once the run has left status "D" (calculating). Toolbar "tbmain" items and clicked buttons reach itemClick.
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CaculateLogEdit extends AbstractFormPlugin implements ProgresssListener {
    private static final String PROGRESSBAR = "progressbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = getControl(PROGRESSBAR);
        bar.addProgressListener(this);
        addItemClickListeners("tbmain");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = getControl(PROGRESSBAR);
        bar.start();
    }

    /** Re-reads the run's status and end date from the stored log into the form; returns the progress in percent. */
    public int updateData(IFormView fv) {
        IDataModel model = fv.getModel();
        DynamicObject log = model.getDataEntity();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(log.getPkValue(), log.getDataEntityType().getName());
        if (stored == null) {
            return 100;
        }
        model.beginInit();
        model.setValue("calculatestatus", stored.get("calculatestatus"));
        model.setValue("enddate", stored.get("enddate"));
        model.endInit();
        fv.updateView();
        return "D".equals(stored.getString("calculatestatus")) ? 0 : 100;
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        int progress = updateData(getView());
        evt.setProgress(progress);
        if (progress >= 100) {
            ProgressBar bar = getControl(PROGRESSBAR);
            bar.stop();
        }
    }

    /** A clicked button of the log form is handled as the toolbar item of the same key. */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            String key = ((Control) evt.getSource()).getKey();
            itemClick(new ItemClickEvent(evt.getSource(), key, key));
        }
    }
}

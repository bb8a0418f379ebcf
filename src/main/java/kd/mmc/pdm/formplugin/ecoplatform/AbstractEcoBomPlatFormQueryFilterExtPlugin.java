/*
 * Abstract extension point: subclasses return a QFilter for eco bills and one for eco BOMs, each
 * built from the form view and data model.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public abstract class AbstractEcoBomPlatFormQueryFilterExtPlugin {

    public abstract QFilter dealecoBillFilter(IFormView view, AbstractFormDataModel model);

    public abstract QFilter dealecoBomFilter(IFormView view, AbstractFormDataModel model);
}

package kd.mmc.pdm.formplugin.eco;

import java.util.EventObject;

import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Plugin of the pdm_ecobom page that ECOEditPlugin embeds in its "entryinfo" container. A new page
 * shows the eco BOM that the parent page cache holds under "mmc_pdm_selectbomid": the serialized
 * eco BOM cached under that id, in the parent's "SerializeCacheType". Without a cached copy the page
 * stays empty.
 */
public class ECOBomEditPlugin extends AbstractBillPlugIn {

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    IFormView parent = getView().getParentView();
    if (parent == null) {
      return;
    }
    IPageCache pc = parent.getPageCache();
    String ecobomid = pc.get(ECOEditPlugin.MMC_PDM_SELECTBOMID);
    if (StringUtils.isEmpty(ecobomid)) {
      return;
    }
    DynamicObject ecobom = ECNLocalCacheUtils.deSerializeFromBase64(pc.get(ecobomid), pc.get("SerializeCacheType"));
    if (ecobom == null) {
      return;
    }
    DynamicObject data = getModel().getDataEntity(true);
    for (IDataEntityProperty property : ecobom.getDynamicObjectType().getProperties()) {
      Object value = ecobom.get(property.getName());
      if (value instanceof DynamicObjectCollection) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(property.getName());
        rows.clear();
        for (DynamicObject row : (DynamicObjectCollection) value) {
          rows.add(row);
        }
      } else {
        data.set(property.getName(), value);
      }
    }
    // The cached copy is what the parent already holds, so the page starts unchanged.
    getModel().setDataChanged(false);
  }
}

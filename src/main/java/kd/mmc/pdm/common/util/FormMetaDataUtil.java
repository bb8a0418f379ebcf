package kd.mmc.pdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

/** Reads a form's layout metadata. */
public final class FormMetaDataUtil {
    private FormMetaDataUtil() {
    }

    /**
     * Every control inside container {@code containerKey} of form {@code formId}, at any depth,
     * containers included; empty if the form or the container is unknown.
     */
    public static List<ControlAp<?>> getContainerAps(String formId, String containerKey) {
        List<ControlAp<?>> result = new ArrayList<ControlAp<?>>();
        FormMetadata meta = MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form),
            MetaCategory.Form);
        if (meta == null) {
            return result;
        }
        ControlAp<?> container = meta.getItem(containerKey);
        if (container != null) {
            collect(meta.getItems(), container.getId(), result);
        }
        return result;
    }

    private static void collect(List<ControlAp<?>> items, String parentId, List<ControlAp<?>> result) {
        for (ControlAp<?> ap : items) {
            if (parentId.equals(ap.getParentId())) {
                result.add(ap);
                collect(items, ap.getId(), result);
            }
        }
    }
}

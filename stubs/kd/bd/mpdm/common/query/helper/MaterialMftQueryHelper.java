// Stand-in for the maker's base-data module (kd.bd): a material's production info (bd_materialmftinfo) from the store.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/**
 * {@code bd_materialmftinfo} records: {@code masterid} is the material ({@code bd_material}),
 * {@code createorg} the org; callers read materialattr ("10020" phantom, "10030" fabricated,
 * "10040" purchased, "10050" outsourced), ismainproduct, issuemode, isstockallot and others.
 */
public final class MaterialMftQueryHelper {
    private static final String ENTITY = "bd_materialmftinfo";

    private MaterialMftQueryHelper() {
    }

    public static DynamicObject getDataCacheByID(Object id) {
        return id == null ? null : Store.get().find(ENTITY, id);
    }

    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        if (material == null) {
            return null;
        }
        return getDataCacheByMaterialID(material.getPkValue(), org == null ? null : org.getPkValue(), null);
    }

    /** The production info of {@code materialId} created by {@code orgId} (any org when null). */
    public static DynamicObject getDataCacheByMaterialID(Object materialId, Object orgId, Object unused) {
        if (materialId == null) {
            return null;
        }
        for (DynamicObject mft : Store.get().records(ENTITY)) {
            if (same(ref(mft, "masterid"), materialId) && (orgId == null || same(ref(mft, "createorg"), orgId))) {
                return Store.get().find(ENTITY, mft.getPkValue());
            }
        }
        return null;
    }

    private static Object ref(DynamicObject d, String name) {
        Object v = d.get(name);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }
}

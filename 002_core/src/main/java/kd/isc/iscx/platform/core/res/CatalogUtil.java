/*
 * Helpers for catalog records: they build a default logo path, derive an uppercase slash-separated
 * long number and a numeric id from it, and check a catalog's parent against the hierarchy in
 * CatalogType. A child's long number is built from the long_number stored on its parent, so the
 * parent's must be set first, and generateCatalogId depends on that string.
 */
package kd.isc.iscx.platform.core.res;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

public class CatalogUtil {

    public static String getDefaultLogo(CatalogType type) {
        // The path depends only on the type name; for example, Module gives
        // iscx_static/catalog/Module_default.png.
        return "iscx_static/catalog/" + type.name() + "_default.png";
    }

    public static String getDefaultLogo(String type) {
        return "iscx_static/catalog/" + type + "_default.png";
    }

    public static String generateLongNumber(DynamicObject catalog) {
        String number = D.s(catalog.get("number"));
        // When D.s yields null, a hash of the name becomes the number and is written back into the
        // catalog, so this call changes the record.
        if (number == null) {
            number = Hash.mur32(catalog.getString("name"));
            catalog.set("number", number);
        }
        String longNumber;
        DynamicObject parent = catalog.getDynamicObject("parent");
        if (parent != null) {
            // Example: a parent long_number of IND/ERP and a number of m1 give IND/ERP/m1, which
            // is uppercased to IND/ERP/M1.
            longNumber = parent.get("long_number") + "/" + number;
        } else {
            // A catalog without a parent is prefixed by its type instead; for example, type Common
            // and number x give COMMON/X.
            longNumber = catalog.getString("type") + "/" + number;
        }
        // Uppercasing means two paths that differ only in case give the same long number, and so
        // the same id.
        return longNumber.toUpperCase();
    }

    /**
     * 根据 <b>长编码</b> 生成目录ID。
     *
     * @return 根据 <b>长编码</b> 生成的整型值
     */
    public static long generateCatalogId(String longNumber) {
        // The id comes from the long number alone, and Math.abs drops the sign of the hash.
        return Math.abs(Hash.mur(longNumber));
    }

    public static void checkParent(DynamicObject catalog) {
        String _type = D.s(catalog.getString("type"));
        if (_type == null) {
            throw new KDBizException(ResManager.loadKDString("目录类别必须设置。", "CatalogUtil_0",
                    "isc-iscx-platform-core"));
        }
        // valueOf throws IllegalArgumentException when the stored type is not an exact constant
        // name.
        CatalogType type = CatalogType.valueOf(_type);
        DynamicObject parent = catalog.getDynamicObject("parent");
        // Three rules follow: a type that has a parent type needs a parent, a root type must have
        // none, and the parent's type must equal the required one. For example, a Module placed
        // under an Industry fails at the last check because Module requires System.
        if (parent == null) {
            if (type.parentType() != null) {
                throw new KDBizException(String.format(ResManager.loadKDString("所选目录类别（%s）必须设置上级目录。", "CatalogUtil_7",
                        "isc-iscx-platform-core"), type.label()));
            }
        } else {
            if (type.parentType() == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("所选目录类别（%s）不可设置上级目录。", "CatalogUtil_8",
                        "isc-iscx-platform-core"), type.label()));
            }
            String _ptype = D.s(parent.getString("type"));
            if (_ptype == null) {
                throw new KDBizException(ResManager.loadKDString("上级目录没有设置类别。", "CatalogUtil_4", "isc-iscx-platform-core"));
            }
            CatalogType ptype = CatalogType.valueOf(_ptype);
            if (type.parentType() != ptype) {
                throw new KDBizException(String.format(ResManager.loadKDString("上级目录类别（%s）不符合要求。", "CatalogUtil_9",
                        "isc-iscx-platform-core"), ptype.label()));
            }
        }
    }
}

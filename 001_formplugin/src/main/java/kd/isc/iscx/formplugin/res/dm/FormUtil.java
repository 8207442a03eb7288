/*
 * Relabels a form's catalog controls from captions passed in the show parameters. catalog_alias
 * renames the "catalog" base-data control and the matching entity property's display name.
 * catalog_alias_parent renames the "scope" and "system" controls. Controls the form lacks are
 * skipped.
 */
package kd.isc.iscx.formplugin.res.dm;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataPropEdit;
import kd.isc.iscb.util.dt.D;

public class FormUtil {
    public static final String LONG_NUMBER_FILTER = "long_number_filter";
    public static final String CATALOG_F7_TITLE = "catalog_f7_title";
    public static final String CATALOG_ALIAS = "catalog_alias";
    public static final String CATALOG_ALIAS_PARENT = "catalog_alias_parent";

    public static void setCatalogDisplayName(IFormView view, IDataModel model) {
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        String catalog_alias = D.s(customParams.get(CATALOG_ALIAS));
        String catalog_alias_parent = D.s(customParams.get(CATALOG_ALIAS_PARENT));
        // Both captions are required; if either is absent, no control is relabelled.
        if (catalog_alias == null || catalog_alias_parent == null) {
            return;
        }

        LocaleString module = new LocaleString(catalog_alias);
        LocaleString moduleParent = new LocaleString(catalog_alias_parent);

        BasedataEdit catalog = view.getControl("catalog");
        if (catalog != null) {
            catalog.setCaption(module);
            catalog.setDisplayName(module);
            Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
            IDataEntityProperty property = allFields.get("catalog");
            // Besides the control, the entity property's display name is set to the alias text for
            // the current locale.
            property.getDisplayName().setLocaleValue(module.getLocaleValue());
        }

        BasedataPropEdit scope = view.getControl("scope");
        if (scope != null) {
            scope.setCaption(moduleParent);
            scope.setDisplayName(moduleParent);
        }

        BasedataPropEdit system = view.getControl("system");
        if (system != null) {
            system.setCaption(moduleParent);
            system.setDisplayName(moduleParent);
        }
    }
}

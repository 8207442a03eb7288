// Stand-in for the host platform's ShowFormHelper: builds the show parameter of an F7 list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
	/** An F7 list of the entity; the user's pick comes back as the list's selected rows. */
	public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int f7Style) {
		// multiSelect is ignored in this stub. The platform's helper sets the list's multi-select
		// from it.
		ListShowParameter p = new ListShowParameter();
		p.setFormId(ListShowParameter.F7_LIST);
		p.setBillFormId(entity);
		p.getOpenStyle().setShowType(ShowType.Modal);
		return p;
	}
}

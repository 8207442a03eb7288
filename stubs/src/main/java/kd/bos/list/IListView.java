// Stand-in for the host platform's IListView: a view showing the list of an entity.
package kd.bos.list;

import kd.bos.form.IFormView;

/**
 * Unlike the platform's IListView, this stub declares no list methods, such as getSelectedRows.
 */
public interface IListView extends IFormView {
}

// Stand-in for the host platform's IListView (signatures only until its issue gives it behaviour).
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
}

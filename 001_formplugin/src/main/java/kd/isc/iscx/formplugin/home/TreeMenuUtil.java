/*
 * Opens pages of the "iscx" app from a form view. open() finds a visible app menu whose localized
 * name equals the given text and clicks it on the parent view's navigation bar. openResourceList()
 * first lets openTabIfExist search the app's main view, held in the session, for a sub-tab already
 * showing a resource list of the same type. If that tab exists it is activated and refreshed;
 * otherwise a new list is shown in a main tab. The new tab's caption comes from
 * queryGroupNameByResType.
 */
package kd.isc.iscx.formplugin.home;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeMenu;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceTypeGroup;

public class TreeMenuUtil {
	/**
	 *
	 * @param view
	 * @param menuName
	 *            对应应用引擎适配中心页面配置的菜单名称
	 */
	public static void open(IFormView view, String menuName) {
		// The app metadata is reloaded on every call, and each menu name is multilingual, so it is
		// reduced to one string before the comparison with menuName.
		AppMetadata extNewMetadata = AppMetaServiceHelper.loadAppMetadataById("iscx", false);
		List<AppMenuElement> parentMenus = extNewMetadata.getAppMenus();
		for (AppMenuElement menu : parentMenus) {
			String multiLang = MultiLangUtil.getMultiLangValue(menu.getName());
			// Only visible menus match, and the loop goes on after a match, so every visible menu
			// with that name is clicked.
			if (D.x(menu.getVisible()) && menuName.equals(multiLang)) {
				// The navigation bar belongs to the parent view, so view must have a parent view
				// with a "navigationbar" control.
				TreeMenu treeMenu = view.getParentView().getControl("navigationbar");
				treeMenu.treeMenuClick(menu.getParentId(), menu.getId());
			}
		}
	}

	/**
	 *
	 * @param view
	 * @param resourceType
	 *            资源类型
	 */
	public static void openResourceList(IFormView view, String resourceType) {
		// A new list is shown only when no existing tab for this resource type was found and
		// activated.
		if (!TreeMenuUtil.openTabIfExist(view, resourceType)) {
			ListShowParameter showParam = new ListShowParameter();
			showParam.setFormId("iscx_catalog_for_res_v3");
			showParam.setBillFormId("iscx_resource");
			// 将资源类型作为自定义参数传入
			showParam.setCustomParam("menu_iscx_res_type", resourceType);
			showParam.setCaption(queryGroupNameByResType(resourceType));
			showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			view.showForm(showParam);
		}
	}

	/**
	 * 如果已打开菜单列表页签，则激活访问
	 * 
	 * @param view
	 * @param resourceType
	 *            资源类型
	 * @return 返回true代表已有菜单列表的页签，false代表没有该页签
	 */
	private static boolean openTabIfExist(IFormView view, String resourceType) {
		IFormView mainView = view.getMainView();
		// Without a main view, or when this view is itself the main view, there is no app shell
		// whose tabs could be searched.
		if (mainView == null || mainView.getPageId().equals(view.getPageId())) {
			return false;
		}
		// The app view's session id is the app id of this view's show parameter joined directly to
		// the main page id, e.g. "iscx" and "p1" give "iscxp1".
		String sessionId = view.getFormShowParameter().getAppId() + mainView.getPageId();
		IFormView appView = SessionManager.getCurrent().getViewNoPlugin(sessionId);
		if (appView == null) {
			return false;
		}
		// Only a Tab control named "_submaintab_" is searched; any other control type ends the
		// search with false.
		Control control = appView.getControl("_submaintab_");
		if (control instanceof Tab) {
			return isExistTabPage(view, appView, (Tab) control, resourceType);
		}
		return false;
	}

	/**
	 *
	 * @param view
	 * @param appView
	 * @param tab
	 * @param resourceType
	 * @return 返回true代表已有菜单列表的页签，false代表没有该页签
	 */
	private static boolean isExistTabPage(IFormView view, IFormView appView, Tab tab, String resourceType) {
		for (Object item : tab.getItems()) {
			// Each item is cast to TabPage, so the tab must hold only tab pages.
			TabPage tabPage = (TabPage) item;
			String tabPageKey = tabPage.getKey();
			if ("appmiantab".equals(tabPageKey)) {
				continue;
			}
			// A page key doubles as the page id of a child view of appView; only list views are
			// inspected further.
			IFormView listView = appView.getView(tabPageKey);
			if (listView instanceof IListView) {
				Map<String, Object> customParams = listView.getFormShowParameter().getCustomParams();
				String billFormId = ((ListShowParameter) listView.getFormShowParameter()).getBillFormId();
				String formId = listView.getFormShowParameter().getFormId();
				// All three must match: the list form id, the bill form id, and the type parameter
				// that openResourceList stored.
				if ("iscx_catalog_for_res_v3".equals(formId) && "iscx_resource".equals(billFormId)
						&& resourceType.equals(customParams.get("menu_iscx_res_type"))) {
					// 激活tab标签页
					tab.activeTab(tabPageKey);
					// 刷新tab页签
					listView.invokeOperation("refresh");
					// 重载main页面
					view.sendFormAction(appView);
					// The first matching page wins; later pages are not inspected.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 根据资源类型查询资源树资源组名称，如果未搜索到，则显示全部资源
	 * 
	 * @param resType
	 *            资源类型
	 * @return 资源树组分类名称
	 */
	private static String queryGroupNameByResType(String resType) {
		// 根据资源类型查询资源树分组信息中基础资源类型标识（group）.
	    QFilter filter = new QFilter("id", "like", resType + "%");
	    // The "like" filter matches ids that start with resType, e.g. "Api" matches "Api" and
	    // "ApiV2". When several match, the first loaded record decides the group.
	    DynamicObject[] objects =
	        BusinessDataServiceHelper.load("iscx_resource_type", "group", new QFilter[] {filter});
	    if (objects.length > 0) {
	      return ResourceTypeGroup.get(objects[0].getString("group")).loadKDString();
	    } else {
	      // The fallback caption is used when no resource type record matches.
	      return ResManager.loadKDString("全部资源", "TreeMenuUtil_0", "isc-iscx-platform-formplugin");
	    }
	}
}

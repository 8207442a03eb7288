// Stand-in for the host platform's AppMetaServiceHelper: the app metadata, with the menus the form metadata files list for the app.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;

public class AppMetaServiceHelper {
	public static AppMetadata loadAppMetadataById(String appId, boolean fromCache) {
		List<AppMenuElement> menus = new ArrayList<>();
		for (Object o : FormMetadata.getMenus(appId)) {
			JSONObject m = (JSONObject) o;
			JSONObject params = m.getJSONObject("params");
			menus.add(new AppMenuElement(m.getString("id"), m.getString("parentId"), m.getString("name"), m.getString("visible"),
					m.getString("form"), m.getString("billForm"), params == null ? new HashMap<>() : params));
		}
		return new AppMetadata(menus);
	}
}

/*
 * Lists the systems a resource depends on, as maps for use in a data flow. The resource is loaded
 * by id, and its kind decides the source. A data model contributes its single system, and a data
 * handler contributes one entry per required connector. An event model contributes its system only
 * when it has one, and any other kind yields an empty list.
 */
package kd.isc.iscx.platform.core.res.meta.build.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.id.IDService;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

/**
 * 用于数据流的业务方法
 *
 */
public class DataFlowUtil {
    public static List<Map<String, Object>> getResourceSystems(long resource_id) {
        Resource resource = ResourceUtil.getResource(resource_id);
        List<Map<String, Object>> resourceSystemList = new ArrayList<>();
        if (resource instanceof AbstractDataModel) {
            SystemInfo system = ((AbstractDataModel) resource).getSystemInfo();
            Map<String, Object> sys = buildSysMap(system);
            resourceSystemList.add(sys);
        } else if (resource instanceof DataHandler) {
            List<SystemInfo> systems = ((DataHandler) resource).requiredConnectors();
            for (SystemInfo system : systems) {
                Map<String, Object> sys = buildSysMap(system);
                resourceSystemList.add(sys);
            }
        } else if (resource instanceof AbstractEventModel) {
            SystemInfo system = ((AbstractEventModel) resource).getSystemInfo();
            // Unlike the data model branch, this branch skips a missing system instead of passing
            // it to buildSysMap.
            if (null != system) {
                Map<String, Object> sys = buildSysMap(system);
                resourceSystemList.add(sys);
            }
        }

        return resourceSystemList;
    }

    private static Map<String, Object> buildSysMap(SystemInfo system) {
        Map<String, Object> sys = new HashMap<>();
        // A fresh id from IDService is generated for every map, so repeated calls for the same
        // resource give entries with different ids.
        sys.put("id", D.s(IDService.get().genLongId()));
        sys.put("system_number", system.getNumber());
        sys.put("system_name", system.getName());
        sys.put("system_role", system.getRole());
        return sys;
    }
}

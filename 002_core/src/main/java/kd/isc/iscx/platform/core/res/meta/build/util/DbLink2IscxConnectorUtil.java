/*
 * Maps an ISC data source to an iscx_connector of type isc_database_link. getIscxConnector looks
 * for an existing connector bound to the data source's database link and loads it. Only when none
 * is found does it call newIscxConnector. That method saves a new connector built from the data
 * source config and returns its id, so the caller can reload it.
 */
package kd.isc.iscx.platform.core.res.meta.build.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

public class DbLink2IscxConnectorUtil {

    /**
     * 根据数据源获取iscx_connector，会检查是否已存在，如果存在的话，不在创建新的iscx_connector
     *
     * @param srcDataSource 操作的数据源
     * @return 生成或者找到的iscx_connector
     */
    public static DynamicObject getIscxConnector(DataSource srcDataSource) {
        DynamicObject iscxConnector;
        //先检测当前要转换的数据源是否已经存在对应的iscxConnector
        QFilter qFilter = new QFilter("type", "=", "isc_database_link");
        // Rows are ordered by createtime and capped at one, so when several connectors match, the
        // earliest created one is reused.
        DynamicObjectCollection objects = QueryServiceHelper.query("iscx_connector", "id",
                new QFilter[]{
                        qFilter.and("connection.id", "=", srcDataSource.getDbLink())
                }, "createtime", 1);
        // Because of the cap, any other size means no match was found, which leads to creating a
        // connector.
        if (objects.size() == 1) {
            //根据ID加载已经存在的iscxConnector
            iscxConnector = BusinessDataServiceHelper.loadSingle(objects.get(0).get("id"), "iscx_connector");
        } else {
            //创建iscxConnector，并返回
            long id = newIscxConnector(srcDataSource);
            iscxConnector = BusinessDataServiceHelper.loadSingle(id, "iscx_connector");
        }
        return iscxConnector;
    }

    public static long newIscxConnector(DataSource srcDataSource) {
        //根据ISC的连接数据，创建iscx_connector
        DynamicObject iscx_connector = BusinessDataServiceHelper.newDynamicObject("iscx_connector");
        DynamicObject config = srcDataSource.getConfig();
        // The id is assigned before saving, so it can be returned without reading the saved object
        // back.
        long id = IDService.get().genLongId();
        iscx_connector.set("id", id);
        //标准的iscx_connector，需要有一个number，因此，就拿配置的编码，后面追加生成时间的hash
        String number = config.getString("number") + "_" + Hash.mur16(System.currentTimeMillis());
        iscx_connector.set("number", StringUtil.trim(number, 30));
        //标准的iscx_connector，需要有一个name，因此，自动生成的时候使用配置的名字来作为iscx_connector的名字
        iscx_connector.set("name", config.getString("name"));
        iscx_connector.set("type", "isc_database_link");
        iscx_connector.set("connection", srcDataSource.getDbLink());
        iscx_connector.set("remark", ResManager.loadKDString("通过【数据集成转数据流】导入功能自动化创建",
                "DbLink2IscxConnectorUtil_0", "isc-iscx-platform-formplugin"));
        iscx_connector.set("creator", RequestContext.get().getUserId());
        SaveServiceHelper.save(new DynamicObject[]{iscx_connector});
        return id;
    }

}

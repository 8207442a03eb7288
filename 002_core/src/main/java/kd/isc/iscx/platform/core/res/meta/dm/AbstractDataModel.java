/*
 * Wraps a resource's details as a data model: a struct schema of fields, a variable name derived
 * from the id, and a digest format that turns one data row into a short identifying text. Both
 * constructors set the schema first and only then build the digest format, because the default
 * format is assembled from the schema's primary-key fields. Subclasses either let the schema be
 * read from details or pass in a prebuilt one.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.Encoding;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

/**
 * 数据模型
 */
public abstract class AbstractDataModel extends Resource {
    private StructSchema dataType;
    private String varName;
    private Format digest_format;

    /**
     * dataType must be assigned before getDigestFormat runs, since the default digest reads its
     * fields; swapping these two lines would fail on a null schema.
     */
    protected AbstractDataModel(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        dataType = new StructSchema(details);
        varName = Encoding.pesudoBase64(id);
        digest_format = getDigestFormat(details);
    }
    
    protected AbstractDataModel(long id, String number, String name, ResourceType resourceType, Map<String, Object> details, StructSchema dataType) {
        super(id, number, name, resourceType, details);
        this.dataType = dataType;
        varName = Encoding.pesudoBase64(id);
        digest_format = getDigestFormat(details);
    }

    /**
     * An explicit digest_format in details wins. Otherwise the primary keys are joined with '|',
     * so keys id and org give "#{id}|#{org}". With no primary key the format is the localized
     * "none" text.
     */
    private Format getDigestFormat(Map<String, Object> details) {
        String digest_format = D.s(details.get("digest_format"));
        if (digest_format == null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < dataType.fieldCount(); i++) {
                Field f = dataType.getField(i);
                if (f.isPrimaryKey()) {
                    if (sb.length() > 0) {
                        sb.append('|');
                    }
                    sb.append("#{").append(f.getName()).append('}');
                }
            }
            
            digest_format = sb.length() == 0 ? 
                    ResManager.loadKDString("无", "AbstractDataModel_0", "isc-iscx-platform-core",
                            new Object[0]) 
                    : sb.toString();
        }
        return Format.parse(digest_format, new HashMap<>());
    }

    /**
     * 获取指定数据的标识
     */
    public final String digest(Map<String, Object> data) {
        // Errors never escape. Any Throwable from translation returns StringUtil.getCascadeMessage
        // of the error as the digest, and a null result becomes the localized "{none}" text.
        try {
            String s = D.s(digest_format.translate(data));
            return s == null ? ResManager.loadKDString("{无}", "AbstractDataModel_1", "isc-iscx-platform-core", new Object[0]) : s;
        } catch (Throwable e) {
            return StringUtil.getCascadeMessage(e);
        }
    }

    public final String getDigestFormat() {
        return digest_format.getFormat();
    }

    public final String getVariableName() {
        return varName;
    }

    public final StructSchema getDataType() {
        return dataType;
    }

    /**
     * Declares the "$src" source-system connector slot under this resource's scope name.
     */
    public final SystemInfo getSystemInfo() {
        return new SystemInfo("$src", getScopeName(), ResManager.loadKDString("来源系统", "AbstractDataModel_2", "isc-iscx-platform-core", new Object[0]));
    }

}

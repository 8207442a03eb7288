/*
 * Base class for value-conversion rules built from a resource details map. The constructor reads
 * the source and target field names, fetches the input and output data models by id through the
 * object cache, and records each field's data type when the model contains that field. cast is the
 * entry point. It narrows a non-null value to the source type, hands it to the subclass's
 * innerCast, and narrows a non-null result to the target type. A null value, or a null conversion
 * result, falls back to the default value expression, then to an empty string for null input, and
 * otherwise raises an error.
 */
package kd.isc.iscx.platform.core.res.meta.vc;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;

/**
 * 数据值转换类（抽象类）<br>
 */
public abstract class AbstractValueConverter extends Resource {
	
    private AbstractDataModel input;
    private AbstractDataModel output;
    
    private String src_field;
    private String tar_field;
    private DataType srcDataType;
    private DataType tarDataType;
    private String default_value;
    
    protected AbstractValueConverter(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        src_field = D.s(details.get("src_field"));
        tar_field = D.s(details.get("tar_field"));
        
        // "input" and "output" are maps whose "id" entry names a data model resource; when a map
        // is absent the model and its field type stay null, so cast throws for any non-null value.
        Map<String, Object> input = (Map) details.get("input");
        if (input != null) {
            this.input = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(input.get("id")));
            // An unknown field name leaves srcDataType null here; nothing fails at load time, and
            // the error is raised by cast on the first non-null value.
            Field field = this.input.getDataType().findField(src_field);
            if (field != null) {
                srcDataType = field.getType();
            }
        }
        Map<String, Object> output = (Map) details.get("output");
        if (output != null) {
            this.output = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(output.get("id")));
            Field field = this.output.getDataType().findField(tar_field);
            if (field != null) {
                tarDataType = field.getType();
            }
        }
        
        default_value = D.s(details.get("default_value"));
    }

    public final AbstractDataModel getInput() {
        return input;
    }

    public final AbstractDataModel getOutput() {
		return output;
	}
    
    public final String getDefaultValue() {
		return default_value;
	}
    
    public DataType getSrcDataType() {
		return srcDataType;
	}
    
    public DataType getTarDataType() {
		return tarDataType;
	}
    
    public String getSrcField() {
		return src_field;
	}
    
    public String getTarField() {
		return tar_field;
	}
    
    public final Object cast(ConnectionWrapper src, ConnectionWrapper tar, Object param) {
    	if (param != null) {
    		// The field checks run only for non-null params, so a rule with a missing field can
    		// still return the default or "" for null input.
    		if (srcDataType == null) {
    			throw new IscBizException(String.format(ResManager.loadKDString("值转换规则【%1$s】中，源数据字段：%2$s 在源数据模型中不存在。", "AbstractValueConverter_1", "isc-iscx-platform-core", new Object[0]), getNumber(), src_field));
    		}
    		if (tarDataType == null) {
    			throw new IscBizException(String.format(ResManager.loadKDString("值转换规则【%1$s】中，目标数据字段：%2$s 在目标数据模型中不存在。", "AbstractValueConverter_2", "isc-iscx-platform-core", new Object[0]), getNumber(), tar_field));
    		}
    		Object input = srcDataType.narrow(param);
    		Object converted = innerCast(src, tar, input);
    		// A null from innerCast is not an error by itself: control drops to the default-value
    		// handling below, exactly as for null input.
    		if (converted != null) {
    			return tarDataType.narrow(converted);
    		}
    	}
    	// 给定原值，表达式，返回处理后的值。
    	if (default_value != null) {
    		// The default expression receives the original param as text, not the narrowed or
    		// converted value.
    		return ValueConversionRuleFactory.parseDefaultValue(D.s(param), getNumber(), getName(), default_value);
    	} else if (param == null) {
    		// Example: with no default configured and param null, the result is "" rather than
    		// null.
    		return "";
    	} else {
    		// Reached only for a non-null param whose conversion produced null and for which no
    		// default is configured.
    		String message = String.format(ResManager.loadKDString("根据转换规则（%1$s：%2$s）对源系统字段值（%3$s）进行转换的结果为“空”。", "AbstractValueConverter_0", "isc-iscx-platform-core", new Object[0]), getNumber(), getName(), param);
        	throw new IscBizException(message);
    	}
    }

    /**
     * Receives the value already narrowed to the source data type; returning null sends cast into
     * its default-value or error path.
     */
    protected abstract Object innerCast(ConnectionWrapper src, ConnectionWrapper tar, Object param);
}

/*
 * Runs a value conversion in user-named Java code or a platform service. The parser builds the
 * rule from a resource record, and innerCast then either calls a service directly or reuses one
 * rule instance per class name.
 */
package kd.isc.iscx.platform.core.res.meta.vc;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.platform.core.vc.JavaValueConversionRule;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

public class JavaRule extends AbstractValueConverter {
	public static class JavaRuleParser extends ResourceType {

		public JavaRuleParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new JavaRule(id, number, name, this, details);
		}

	}

	/**
	 * Shared by every JavaRule in the process and keyed by class name, so rules naming the same
	 * class reuse one instance.
	 */
	private static final ReadLockFreeMap<String, JavaValueConversionRule> rules = new ReadLockFreeMap<String, JavaValueConversionRule>();

	private String class_name;

	private JavaRule(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		this.class_name = D.s(details.get("class_name"));
	}

	@Override
	protected Object innerCast(ConnectionWrapper src, ConnectionWrapper tar, Object param) {
		if (class_name.startsWith("msvc://")) {
			return SelfConnectionFactory.invokeService(class_name, new Object[] {param});
		}
		JavaValueConversionRule rule = rules.get(class_name);
		// On the first use of a class name, the class is created by reflection and stored. If two
		// calls race, the last put replaces the earlier instance.
		if (rule == null) {
			rule = ReflectionUtil.newInstance(class_name);
			rules.put(class_name, rule);
		}
		// The parameter is passed as a string, together with both connections.
		return rule.cast(D.s(param), src, tar);
	}
}

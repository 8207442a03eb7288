/*
 * Chains sub-rules: each sub-rule's cast is applied in configured order to the previous output,
 * and the chain stops at the first null. Connection settings, keyed by sub-rule id, decide whether
 * each sub-rule receives the composite's source or target connection on each side.
 */
package kd.isc.iscx.platform.core.res.meta.vc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * 数据值转换类（组合转换）<br>
 * 组合规则，有序的调用其它子规则执行转换；<br>
 */
public class CompositeRule extends AbstractValueConverter {
	
	/**
	 * Sub-rules in the order of the "sub_rules" list; a rule may appear more than once.
	 */
	private List<AbstractValueConverter> rules;
	/**
	 * Maps a sub-rule id to its "src_conn" and "tar_conn" settings.
	 */
	private Map<Long, Map<String, String>> connectionMap;

	public static class CompositeRuleParser extends ResourceType {

		public CompositeRuleParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new CompositeRule(id, number, name, this, details);
		}
    }
	
	private CompositeRule(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		List<Map<String, Object>> list = (List<Map<String, Object>>) details.get("sub_rules");
		connectionMap = new HashMap<>(list.size());
		rules = new ArrayList<>(list.size());
		for (Map<String, Object> map : list) {
			long ruleId = D.l(ResourceUtil.getValue(map, "rule", "id"));
			// A rule listed twice shares one entry, so the later row's connection settings apply
			// to both occurrences.
			Map<String, String> connMap = connectionMap.computeIfAbsent(ruleId, k -> new HashMap<>());
			connMap.put("src_conn", D.s(map.get("src_conn")));
			connMap.put("tar_conn", D.s(map.get("tar_conn")));
			rules.add((AbstractValueConverter) ResourceUtil.getResource(ruleId));
		}
	}

	@Override
	public Object innerCast(ConnectionWrapper src, ConnectionWrapper tar, Object param) {
		Object value = param;
		for (AbstractValueConverter rule : rules) {
			Pair<ConnectionWrapper, ConnectionWrapper> castConn = getCastConn(rule, src, tar);
			// Each sub-rule's cast applies its own narrowing and default handling, and its result
			// feeds the next rule.
			value = rule.cast(castConn.getKey(), castConn.getValue(), value);
			// A null ends the chain early; the null returns to the composite's cast, which applies
			// the composite's own default.
			if (value == null) {
				break;
			}
		}
		return value;
	}

	private Pair<ConnectionWrapper, ConnectionWrapper> getCastConn(AbstractValueConverter rule, ConnectionWrapper src, ConnectionWrapper tar) {
		Map<String, String> connMap = connectionMap.get(rule.getId());
		if (connMap == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("组合规则【%1$s】中的子换规则【%2$s】没有配置来源/目标连接，请打开编码为【%3$s】的组合规则进行配置", "CompositeRule_0", "isc-iscx-platform-core", new Object[0]), this.getName(),rule.getName(),this.getNumber()));
		}
		ConnectionWrapper castSrc = src, castTar = tar;
		// Example: src_conn "tar" with tar_conn "src" swaps both connections; any other value,
		// including null, keeps the incoming one.
		if ("tar".equals(connMap.get("src_conn"))) {
			castSrc = tar;
		}
		if ("src".equals(connMap.get("tar_conn"))) {
			castTar = src;
		}
		return new Pair<>(castSrc, castTar);
	}
}

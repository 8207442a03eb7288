/*
 * One candidate-key mapping row, pairing a source column with a target column and an optional
 * fixed value. mapping produces the target column name together with either the fixed value or the
 * source record's value for the source column. Fixed values written as #{...}, ${...} or <%...%>
 * expressions are rejected.
 */
package kd.isc.iscx.platform.core.res.meta.vc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

/**
 * 候选键字段范围行字段
 */
public class CandidateFieldRow {
	
	private String tarColumn;
	private String tarDesc;
	private String srcColumn;
	private String srcDesc;
	private String fixedValue; // 可配置固定值
	
	private CandidateFieldRow(String tarColumn, String tarDesc, String srcColumn, String srcDesc, String fixedValue) {
		super();
		this.tarColumn = tarColumn;
		this.tarDesc = tarDesc;
		this.srcColumn = srcColumn;
		this.srcDesc = srcDesc;
		this.fixedValue = fixedValue;
	}
	
	/**
	 * The list must be non-null; each map becomes one row, kept in the same order.
	 */
	public static List<CandidateFieldRow> createCandidateRowList(List<Map<String, Object>> list) {
		List<CandidateFieldRow> rows = new ArrayList<>(list.size());
		for (Map<String, Object> map : list) {
			CandidateFieldRow mapping = new CandidateFieldRow(D.s(map.get("tar_column")), D.s(map.get("tar_desc")), D.s(map.get("src_column")), D.s(map.get("src_desc")), D.s(map.get("fixed_value")));
			rows.add(mapping);
		}
		return rows;
	}
	
	public String getTarColumn() {
		return tarColumn;
	}
	public String getTarDesc() {
		return tarDesc;
	}
	public String getSrcColumn() {
		return srcColumn;
	}
	public String getSrcDesc() {
		return srcDesc;
	}
	public String getFixedValue() {
		return fixedValue;
	}

	/**
	 * 如果配置了固定值，就取固定值，没有配置就取源字段值
	 * @return 目标字段名与字段值
	 */
	public Pair<String, Object> mapping(Map<String, Object> src_data) {
		Object target;
		// With no fixed value the source record supplies the value; a source column absent from
		// src_data yields null.
		if (fixedValue == null) target = src_data.get(srcColumn);
		else {
			// The check runs on every call, not at construction, so a bad fixed value fails only
			// when a conversion runs.
			checkFixedValue(fixedValue);
			target = fixedValue;
		}
		return new Pair<String, Object>(tarColumn, target);
	}

	/**
	 * 值转换中的 自动转换中，不允许配置变量
	 */
	private void checkFixedValue(String fixedValue) {
		// Each prefix is tested together with its own suffix; "${org}" is rejected, while "${org"
		// and "abc" pass because they lack a matching pair.
		if (fixedValue.startsWith("#{") && fixedValue.endsWith("}") || fixedValue.startsWith("${") && fixedValue.endsWith("}") || (fixedValue.startsWith("<%") && fixedValue.endsWith("%>"))) {
			throw new IscBizException(String.format(ResManager.loadKDString("候选键映射转换规则，候选键字段映射分录中直接赋值不允许 #{} , ${},  <%%>  这三类赋值。当前配置的值是：%s。请检查", "CandidateFieldRow_2", "isc-iscx-platform-core", new Object[0]), fixedValue));
		}
	}
}

/*
 * Lists the groups that resource types belong to, each with a fixed Chinese value and a localized
 * display string. get maps a stored value back to its constant by a linear search over values(),
 * and throws an IscBizException for anything else.
 */
package kd.isc.iscx.platform.core.res;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

public enum ResourceTypeGroup {

	DataModel {

		@Override
		public String value() {
			// value() returns the fixed text that get matches on, while loadKDString returns the
			// text resolved through ResManager for display, so the two can differ outside the
			// Chinese resources.
			return "数据模型";
		}

		@Override
		public String loadKDString() {
			return ResManager.loadKDString("数据模型", "ResourceTypeGroup_1", "isc-iscx-platform-core");
		}
	},

	EventModel {

		@Override
		public String value() {
			return "事件模型";
		}

		@Override
		public String loadKDString() {
			return ResManager.loadKDString("事件模型", "ResourceTypeGroup_2", "isc-iscx-platform-core");
		}
	},

	Function {

		@Override
		public String value() {
			return "公用函数";
		}

		@Override
		public String loadKDString() {
			return ResManager.loadKDString("公用函数", "ResourceTypeGroup_3", "isc-iscx-platform-core");
		}
	},

	DataExtract {

		@Override
		public String value() {
			return "数据抽取";
		}

		@Override
		public String loadKDString() {
			return ResManager.loadKDString("数据抽取", "ResourceTypeGroup_4", "isc-iscx-platform-core");
		}
	},

	DataLoad {

		@Override
		public String value() {
			return "数据加载";
		}

		@Override
		public String loadKDString() {
			return ResManager.loadKDString("数据加载", "ResourceTypeGroup_5", "isc-iscx-platform-core");
		}
	},

	DataMapping {

		@Override
		public String value() {
			return "数据映射";
		}

		@Override
		public String loadKDString() {
			return ResManager.loadKDString("数据映射", "ResourceTypeGroup_6", "isc-iscx-platform-core");
		}
	},

	ValueConvert {

		@Override
		public String value() {
			return "值转换";
		}

		@Override
		public String loadKDString() {
			return ResManager.loadKDString("值转换", "ResourceTypeGroup_7", "isc-iscx-platform-core");
		}
	},
	DataWeaver {
		@Override
		public String value() {
			return "数据编织";
		}

		@Override
		public String loadKDString() {
			return ResManager.loadKDString("数据编织", "ResourceTypeGroup_8", "isc-iscx-platform-core");
		}
	};

	/**
	 * 分组的取值
	 */
	public abstract String value();


	/**
	 * 本地化后的字符串
	 */
	public abstract String loadKDString();

	/**
	 * Matches against value(), not name(), so passing a constant name such as DataModel fails.
	 * Null also fails, because equals on each value returns false.
	 */
	public static ResourceTypeGroup get(String group) {
		for (ResourceTypeGroup g : values()) {
			if (g.value().equals(group)) {
				return g;
			}
		}
		// The rejected argument is formatted into the message, so the error shows exactly what was
		// passed.
		String s = ResManager.loadKDString("获取资源类型分组名称的参数错误，不支持翻译%s", "ResourceTypeGroup_9", "isc-iscx-platform-core");
		throw new IscBizException(String.format(s, group));
	}
}

// Stand-in for the host platform's Donothing (signatures only until its issue gives it behaviour).
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class Donothing {
	public OperateOption getOption() {
		throw new UnsupportedOperationException();
	}
}

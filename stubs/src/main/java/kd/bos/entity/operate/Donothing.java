// Stand-in for the host platform's Donothing: an operation that does no work of its own; plug-ins act on it.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.EntityOperate;

public class Donothing extends EntityOperate {
	public Donothing(String operateKey, OperateOption option) {
		super(operateKey, option);
	}
}

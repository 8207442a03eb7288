// Stand-in for the host platform's EntityOperate: an operation on the form's entity (save, delete, ...).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class EntityOperate extends AbstractOperate {
	public EntityOperate(String operateKey, OperateOption option) {
		super(operateKey, option);
	}
}

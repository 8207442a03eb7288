// Stand-in for the host platform's NewEntry: the operation that adds a row to an entry.
package kd.bos.form.operate.formop;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.AbstractOperate;

public class NewEntry extends AbstractOperate {
	public NewEntry(String operateKey, OperateOption option) {
		super(operateKey, option);
	}
}

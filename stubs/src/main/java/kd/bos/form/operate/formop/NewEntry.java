// Stand-in for the host platform's NewEntry (signatures only until its issue gives it behaviour).
package kd.bos.form.operate.formop;

import kd.bos.form.operate.AbstractOperate;

public class NewEntry extends AbstractOperate {
}

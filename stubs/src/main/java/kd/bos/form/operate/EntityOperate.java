// Stand-in for the host platform's EntityOperate (signatures only until its issue gives it behaviour).
package kd.bos.form.operate;

public class EntityOperate extends AbstractOperate {
}

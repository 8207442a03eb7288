// Stand-in for the host platform's IOperateInfo (signatures only until its issue gives it behaviour).
package kd.bos.entity.operate.result;

public interface IOperateInfo {
	default String getMessage() {
		throw new UnsupportedOperationException();
	}
}

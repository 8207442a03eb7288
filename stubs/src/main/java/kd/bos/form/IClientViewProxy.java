// Stand-in for the host platform's IClientViewProxy: takes the control methods a view asks its client to run.
package kd.bos.form;

public interface IClientViewProxy {
	void invokeControlMethod(String key, String method, Object... args);
}

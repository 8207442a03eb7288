// Stand-in for the host platform's IClientViewProxy (signatures only until its issue gives it behaviour).
package kd.bos.form;

public interface IClientViewProxy {
}

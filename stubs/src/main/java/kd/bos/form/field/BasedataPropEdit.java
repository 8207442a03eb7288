// Stand-in for the host platform's BasedataPropEdit (signatures only until its issue gives it behaviour).
package kd.bos.form.field;

public class BasedataPropEdit extends BasedataEdit {
}

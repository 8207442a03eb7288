// Stand-in for the host platform's BasedataPropEdit: shows a property of a reference field.
package kd.bos.form.field;

public class BasedataPropEdit extends BasedataEdit {
}

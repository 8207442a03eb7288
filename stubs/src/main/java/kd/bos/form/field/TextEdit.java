// Stand-in for the host platform's TextEdit: the editor of a text field; click() is a click on its button.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}

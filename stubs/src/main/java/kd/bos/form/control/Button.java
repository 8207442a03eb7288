// Stand-in for the host platform's Button: a button; click() is the user's click.
package kd.bos.form.control;

public class Button extends Control {
}

// Stand-in for the host platform's Button (signatures only until its issue gives it behaviour).
package kd.bos.form.control;

public class Button extends Control {
}

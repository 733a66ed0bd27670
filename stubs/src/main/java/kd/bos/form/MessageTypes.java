// Stand-in for the host platform's message box types.
package kd.bos.form;

public enum MessageTypes {
    Default
}

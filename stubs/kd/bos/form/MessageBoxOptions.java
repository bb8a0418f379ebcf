// Stand-in for the host platform (kd.bos): message box buttons.
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel
}

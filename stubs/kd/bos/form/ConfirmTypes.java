// Stand-in for the host platform (kd.bos): confirm kinds.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}

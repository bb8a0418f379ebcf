// Stand-in for the host platform (kd.bos): message kinds.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}

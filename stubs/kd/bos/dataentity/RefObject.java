// Stand-in for the host platform (kd.bos): an out-parameter holder.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public RefObject() {
    }

    public void setValue(T value) {
        this.value = value;
    }
}

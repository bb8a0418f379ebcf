// Stand-in for the host platform (kd.bos): compare operators for QFilter.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";

    private QCP() {
    }
}

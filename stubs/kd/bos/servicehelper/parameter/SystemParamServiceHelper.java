// Stand-in for the host platform (kd.bos): system parameters of an app, read from standin.Settings (param.<name>).
package kd.bos.servicehelper.parameter;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** The parameter's text (setting {@code param.<name>}), or null if it is not set. */
    public static String getParameter(String appNumber, String name) {
        return standin.Settings.get("param." + name, null);
    }
}

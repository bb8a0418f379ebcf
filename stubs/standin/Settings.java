// Stand-in for the host platform: the stand-in's settings (current user, org, system parameters).
package standin;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads {@code standin.<key>} from the system properties, then {@code <key>} from
 * {@code standin.properties} on the classpath (src/main/resources). Keys: {@code user.id},
 * {@code user.name}, {@code org.id}, {@code param.<name>} (PDM parameters), {@code tempdir}.
 */
public final class Settings {
    private static Properties file;

    private Settings() {
    }

    public static String get(String key, String dflt) {
        String v = System.getProperty("standin." + key);
        if (v != null) {
            return v;
        }
        v = props().getProperty(key);
        return v != null ? v.trim() : dflt;
    }

    public static long getLong(String key, long dflt) {
        String v = get(key, null);
        return v == null || v.isEmpty() ? dflt : Long.parseLong(v);
    }

    private static synchronized Properties props() {
        if (file == null) {
            file = new Properties();
            InputStream in = Settings.class.getClassLoader().getResourceAsStream("standin.properties");
            if (in != null) {
                try {
                    file.load(new java.io.InputStreamReader(in, "UTF-8"));
                    in.close();
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return file;
    }
}

// Stand-in for the host platform (kd.bos): loggers writing to stderr (level from setting log.level).
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class LogFactory {
    private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR", "OFF"};

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(final String name) {
        return new Log() {
            public void info(String msg) {
                write(1, msg, null);
            }

            public void warn(String msg) {
                write(2, msg, null);
            }

            public void error(String msg) {
                write(3, msg, null);
            }

            public void error(String msg, Throwable t) {
                write(3, msg, t);
            }

            public void error(Throwable t) {
                write(3, String.valueOf(t), t);
            }

            private void write(int level, String msg, Throwable t) {
                if (level < threshold()) {
                    return;
                }
                String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
                synchronized (System.err) {
                    System.err.println(time + " " + LEVELS[level] + " " + name + " - " + msg);
                    if (t != null) {
                        t.printStackTrace(System.err);
                    }
                }
            }
        };
    }

    private static int threshold() {
        String v = standin.Settings.get("log.level", "WARN").toUpperCase();
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(v)) {
                return i;
            }
        }
        return 2;
    }
}

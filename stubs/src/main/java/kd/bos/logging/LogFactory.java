// Stand-in for the host platform's logger factory: loggers writing to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(final String name) {
        return new Log() {
            private void write(String level, String message) {
                System.err.println(level + " " + name + " - " + message);
            }

            private String fill(String format, Object[] args) {
                StringBuilder s = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int at = format.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    s.append(format, from, at).append(arg);
                    from = at + 2;
                }
                return s.append(format.substring(from)).toString();
            }

            @Override
            public void info(String message) {
                write("INFO", message);
            }

            @Override
            public void info(String format, Object... args) {
                write("INFO", fill(format, args));
            }

            @Override
            public void error(String message) {
                write("ERROR", message);
            }

            @Override
            public void error(String format, Object... args) {
                write("ERROR", fill(format, args));
            }

            @Override
            public void error(Throwable e) {
                write("ERROR", String.valueOf(e));
            }

            @Override
            public void warn(Throwable e) {
                write("WARN", String.valueOf(e));
            }

            // Drops every message, and isDebugEnabled always gives false; the platform's logger
            // writes debug output when its configured level allows.
            @Override
            public void debug(String message) {
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }
        };
    }
}

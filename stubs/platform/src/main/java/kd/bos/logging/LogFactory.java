// Stand-in for the platform: loggers write to standard error when kd.log is set.
package kd.bos.logging;

public class LogFactory {
    private static final boolean ON = Boolean.getBoolean("kd.log");

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            private void write(String level, String message, Object... args) {
                if (ON) {
                    StringBuilder s = new StringBuilder(level).append(' ').append(name).append(": ").append(message);
                    for (Object a : args) {
                        s.append(' ').append(a);
                    }
                    System.err.println(s);
                }
            }

            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(Throwable e) {
                write("ERROR", String.valueOf(e));
            }

            @Override
            public void error(String message, Throwable e) {
                write("ERROR", message, e);
            }

            // Fixed at false in this stub, even when kd.log makes debug lines print; a platform
            // logger answers from its configured level.
            @Override
            public boolean isDebugEnabled() {
                return false;
            }

            @Override
            public void debug(String message, Object... args) {
                write("DEBUG", message, args);
            }
        };
    }
}

// Stand-in for the host platform's logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(String format, Object... args);

    void error(Throwable e);

    void warn(Throwable e);

    void debug(String message);

    boolean isDebugEnabled();
}

// Stand-in for the Kingdee Cosmic platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void warn(String msg);

    void warn(Throwable e);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);
}

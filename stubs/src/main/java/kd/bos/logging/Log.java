// Stand-in of the platform: only what the balance module calls.
package kd.bos.logging;

/**
 * A named logger.
 */
public interface Log {

    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);
}

// Stand-in of the platform: only what the balance module calls.
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Gives loggers that print to standard error. Only warnings and errors are printed unless the
 * system property "kd.log.level" asks for more ("INFO") or less ("ERROR", "OFF"): the module
 * logs a lot at INFO.
 */
public class LogFactory {
    private static final int INFO = 1;
    private static final int WARN = 2;
    private static final int ERROR = 3;

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new PrintLog(clazz.getName());
    }

    /** The lowest level printed, read on each call so a test may change it. */
    private static int threshold() {
        String level = System.getProperty("kd.log.level", "WARN").trim().toUpperCase();
        switch (level) {
            case "INFO":
            case "DEBUG":
                return INFO;
            case "ERROR":
                return ERROR;
            case "OFF":
                return ERROR + 1;
            default:
                return WARN;
        }
    }

    private static final class PrintLog implements Log {
        private final String name;

        PrintLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String msg) {
            print(INFO, "INFO", msg, null);
        }

        @Override
        public void warn(String msg) {
            print(WARN, "WARN", msg, null);
        }

        @Override
        public void error(String msg) {
            print(ERROR, "ERROR", msg, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            print(ERROR, "ERROR", msg, t);
        }

        private void print(int level, String label, String msg, Throwable t) {
            if (level < threshold()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date())).append(' ').append(label)
                .append(" [").append(Thread.currentThread().getName()).append("] ").append(name).append(" - ")
                .append(msg);
            if (t != null) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                sb.append(System.lineSeparator()).append(sw);
            }
            System.err.println(sb);
        }
    }
}

package com.velrelin.yuwei.log;

/**
 * A logger bound to one class: its messages are formatted with String.format and go to MyLog
 * under the class's simple name.
 */
public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    public void d(String format, Object... args) {
        MyLog.d(tag, format(format, args));
    }

    public void e(String format, Object... args) {
        MyLog.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}

/*
 * Holds process-wide settings as static fields: the log directory, log file names and log mode
 * that ApplicationManager passes to the logger, platform separators and Java paths read from
 * system properties when the class loads, the UTF-8 charset, and the main window reference.
 */
package com.brameto.views.main.manager;

import com.brameto.views.main.InternalFrame;

import java.nio.charset.Charset;

/**
 * 程序参数类
 */
public class ApplicationParams {
    /**
     * 日志路径
     */
    public static String LOG_PATH = "logs";

    /**
     * 运行模式
     */
    public static final int RUN_MODE = 3;
    /**
     * 日志模式
     */
    public static int LOG_MODE = 3;

    public static final int DEBUG_MODE = 0;
    public static final int VERBOSE_MODE = 1;

    /**
     * Read once at class load; ApplicationManager uses it to join LOG_PATH with each log file
     * name.
     */
    public final static String PATH_SEP = System.getProperty("file.separator");

    public final static String LINE_SEP = System.getProperty("line.separator");

    public final static String JAVA_HOME = System.getProperty("java.home");

    public final static String JAVA_CLASS_PATH = System.getProperty("java.class.path");

    public static final String CHARSET_NAME = "utf-8";

    public static final Charset CHARSET = Charset.forName(CHARSET_NAME);

    public static String ACCESS_LOG = "access.log";

    public static String ERROR_LOG = "error.log";

    public static String VERBOSE_LOG = "verbose.log";

    /**
     * 程序主窗体
     */
    public static InternalFrame AppMainWindow;
}

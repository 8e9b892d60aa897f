/*
 * Replaces the root logger's appenders with three appending files that share one layout and
 * encoding but filter by threshold. One event can therefore land in several files: an ERROR goes
 * to all three. The root level chosen from the mode decides whether DEBUG events reach any
 * appender at all.
 */
package com.brameto.common.log;

import com.brameto.views.main.manager.ApplicationParams;

import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * 根日志配置: verbose记录全部级别, access记录INFO及以上, error只记录ERROR及以上
 */
public class LogHelper
{
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss} [%t] %-5p %c - %m%n";

    public static void configureRootLog(int mode, String verbosePath, String accessPath, String errorPath) throws IOException
    {
        Logger root = Logger.getRootLogger();
        // Clearing first keeps a second call from writing every line twice.
        root.removeAllAppenders();
        // 调试或详细模式输出DEBUG, 其它模式只输出INFO及以上
        boolean debug = mode == ApplicationParams.DEBUG_MODE || mode == ApplicationParams.VERBOSE_MODE;
        root.setLevel(debug ? Level.DEBUG : Level.INFO);
        root.addAppender(createAppender(verbosePath, Level.ALL));
        root.addAppender(createAppender(accessPath, Level.INFO));
        root.addAppender(createAppender(errorPath, Level.ERROR));
    }

    private static FileAppender createAppender(String path, Level threshold) throws IOException
    {
        // true appends to an existing file instead of truncating it.
        FileAppender appender = new FileAppender(new PatternLayout(PATTERN), path, true);
        appender.setEncoding(ApplicationParams.CHARSET_NAME);
        appender.setThreshold(threshold);
        // Opens the file only after the encoding and threshold are set.
        appender.activateOptions();
        return appender;
    }
}

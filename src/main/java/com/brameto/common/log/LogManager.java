/*
 * Thin wrappers that log a string at one fixed level through the given log4j logger; that logger's
 * level and appenders decide whether it is written.
 */
package com.brameto.common.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 日志输出工具, 按级别把文本写入指定的log4j日志对象
 */
public class LogManager
{
    public static void LogError(Logger logger, String info)
    {
        logger.log(Level.ERROR, info);
    }

    public static void LogWarn(Logger logger, String info)
    {
        logger.log(Level.WARN, info);
    }

    public static void LogInfo(Logger logger, String info)
    {
        logger.log(Level.INFO, info);
    }

    public static void LogDebug(Logger logger, String info)
    {
        logger.log(Level.DEBUG, info);
    }
}

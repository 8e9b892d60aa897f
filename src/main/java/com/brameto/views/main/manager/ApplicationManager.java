/*
 * Prepares logging and then the server clock at startup. init first checks that the log directory
 * exists and is writable, creating it when it is missing. It then hands the three log file paths
 * to LogHelper, and only after that starts ServerTimeTickManager. Any directory problem prints a
 * message and ends the process with status 5000.
 */
package com.brameto.views.main.manager;

import com.brameto.business.ServerTimeTickManager;
import com.brameto.common.log.LogHelper;

import java.io.File;

public class ApplicationManager {

    /**
     * 程序初始化函数
     * 此函数在程序 系统初始化时使用
     */
    public static void init() {
        //日志相关设置
        initRootLogger();

        //初始化服务器时钟管理器
        ServerTimeTickManager.getInstance().init();
    }

    /**
     * 初始化日志
     */
    private static void initRootLogger() {
        //检查日志目录有无权限写入
        File fp = new File(ApplicationParams.LOG_PATH);
        if (fp.exists()) {
            boolean canWrite = fp.canWrite();
            if (!canWrite) {
                System.out.println("Fatal Error: Log path: " + ApplicationParams.LOG_PATH + " can't write");
                System.exit(5000);
            }
        } else {
            boolean result = fp.mkdir();
            if (!result) {
                System.out.println("Fatal Error: Data path: " + ApplicationParams.LOG_PATH + " can't create");
                System.exit(5000);
            }
        }

        // Each path is the log directory, the platform separator and a file name, e.g.
        // "logs/access.log" where the separator is "/".
        String accessLogPath = ApplicationParams.LOG_PATH + ApplicationParams.PATH_SEP + ApplicationParams.ACCESS_LOG;
        String errorLogPath = ApplicationParams.LOG_PATH + ApplicationParams.PATH_SEP + ApplicationParams.ERROR_LOG;
        String verboseLogPath = ApplicationParams.LOG_PATH + ApplicationParams.PATH_SEP + ApplicationParams.VERBOSE_LOG;

        // A failure inside configureRootLog is caught and ignored, so startup still goes on to the
        // clock manager.
        try {
            //日志配置
            LogHelper.configureRootLog(ApplicationParams.LOG_MODE, verboseLogPath, accessLogPath, errorLogPath);
        } catch (Exception e) {
        }

    }

}

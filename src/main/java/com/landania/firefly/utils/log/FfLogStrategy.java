/*
 * Supplies a fixed logging configuration through ILogStrategy. Console printing follows a global
 * app flag, while thread info, stack traces and file recording are all switched off. The file name
 * and size limits are still returned, but recordLogToFile does nothing, so no log reaches disk.
 */
package com.landania.firefly.utils.log;

import com.landania.firefly.AppConfigManager;

import java.util.List;

public class FfLogStrategy implements ILogStrategy {
    private static final String TAG = FfLogStrategy.class.getSimpleName();

    private static final String LOG_PRE_TAG = "CMBC";
    private static final String LOG_FILE_NAME = "CMBCLog.txt";

    /**
     * Five mebibytes: 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    private static final int MAX_LOG_FILE_SIZE = 1024 * 1024 * 5;
    private static final int MAX_LOG_ARRAY_SIZE = 100;
    private static final int MAX_MESSAGE_LENGTH = 256;

    public FfLogStrategy() {
    }

    @Override
    public boolean isPrintLog() {
        // The static flag is read on every call, so changing it at runtime turns printing on or
        // off without replacing this strategy.
        return AppConfigManager.sIsPrintLog;
    }

    @Override
    public String getExtraPreTag() {
        return LOG_PRE_TAG;
    }

    @Override
    public boolean isPrintThreadInfo() {
        return false;
    }

    @Override
    public boolean isPrintStackTrace() {
        return false;
    }

    @Override
    public boolean isRecordLog() {
        return false;
    }

    @Override
    public int getMaxLogMessageLength() {
        return MAX_MESSAGE_LENGTH;
    }

    @Override
    public String getLogFileName() {
        return LOG_FILE_NAME;
    }

    @Override
    public int getMaxLogArraySize() {
        return MAX_LOG_ARRAY_SIZE;
    }

    @Override
    public int getMaxLogFileSize() {
        return MAX_LOG_FILE_SIZE;
    }

    // 不写入文件
    @Override
    public void recordLogToFile(List<String> logArray) {
    }
}

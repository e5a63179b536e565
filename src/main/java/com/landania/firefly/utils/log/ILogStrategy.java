package com.landania.firefly.utils.log;

import java.util.List;

/**
 * Policy the logger consults: whether to print, which prefix to add, and limits for message
 * length, cached entries and log file size.
 */
public interface ILogStrategy {
    /**
     *
     * @return 日志标识前缀
     */
    public String getExtraPreTag();

    /**
     *
     * @return 是否可以打印日志
     */
    public boolean isPrintLog();

    /**
     *
     * @return 是否记录线程信息
     */
    public boolean isPrintThreadInfo();

    /**
     *
     * @return 是否打印堆栈信息
     */
    public boolean isPrintStackTrace();

    /**
     *
     * @return 是否记录日志文件
     */
    public boolean isRecordLog();


    /**
     * 一条日志最大长度
     * @return
     */
    public int getMaxLogMessageLength();

    /**
     *
     * @return 日志文件名
     */
    public String getLogFileName();

    /**
     *
     * @return 缓存的大小
     */
    public int getMaxLogArraySize();

    /**
     *
     * @return 日志文件最大的存储空间
     */
    public int getMaxLogFileSize();

    /**
     * 将日志写至文件
     */
    public void recordLogToFile(List<String> logArray);

}

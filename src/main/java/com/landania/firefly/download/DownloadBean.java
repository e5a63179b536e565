package com.landania.firefly.download;

import okhttp3.Headers;

/**
 * 一个下载任务的状态（url 为主键），由 DownloadDBHandler 保存
 */
public class DownloadBean {
    /**
     * The url identifies the record, so two beans with the same url describe one download.
     */
    private String url;
    private String md5;
    private long createTime;
    private String savedir;
    private String fileName;
    private String filePath;
    /**
     * The sizes and progress are stored as given. Nothing keeps currentDownloadedSize at or below
     * totalSize.
     */
    private long totalSize;
    private long currentDownloadedSize;
    private int progress;
    /**
     * A new bean starts PENDING. The other fields stay null or 0 until they are set.
     */
    private DownloadState downloadState = DownloadState.PENDING;
    private Headers headers;
    private long finishTime;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getSavedir() {
        return savedir;
    }

    public void setSavedir(String savedir) {
        this.savedir = savedir;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getCurrentDownloadedSize() {
        return currentDownloadedSize;
    }

    public void setCurrentDownloadedSize(long currentDownloadedSize) {
        this.currentDownloadedSize = currentDownloadedSize;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public Headers getHeaders() {
        return headers;
    }

    public void setHeaders(Headers headers) {
        this.headers = headers;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }
}

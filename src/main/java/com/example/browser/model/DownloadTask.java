package com.example.browser.model;

import java.io.Serializable;

/**
 * Instance fields are only Strings and primitives, so Java serialization writes them as they are;
 * the static labels are never part of the serialized form.
 */
public class DownloadTask implements Serializable {
    private String fileName;
    private String filePath;
    private String sourceUrl;
    private int segments;
    private String errorMessage;
    private String mimeType;
    private int status;
    private long totalBytes;
    private int progress;
    /**
     * These labels are static and not final, so assigning one changes it for every task at once.
     */
    public static String LABEL_DOWNLOAD = "Download";
    public static String LABEL_PAUSE = "Pause";
    public static String LABEL_RESUME = "Resume";
    public static String LABEL_OPEN = "Open";
    public static String LABEL_WAITING="Waiting";
    public static String LABEL_TRY_AGAIN="Try Again";
    /**
     * This has the same text as LABEL_PAUSE, and LABEL_WAITING_QUEUE repeats LABEL_WAITING, so
     * compare the status codes rather than label strings to tell states apart.
     */
    public static String LABEL_PAUSING="Pause";
    public static String LABEL_NOT_DOWNLOADED="Not Download";
    public static String LABEL_DOWNLOADING="Downloading";
    public static String LABEL_PAUSED ="Paused";
    public static String LABEL_COMPLETE ="Complete";
    public static String LABEL_WAITING_QUEUE ="Waiting";
    public static String LABEL_FAILED="Failed";
    public static String LABEL_CONNECTING="Connecting";
    public String getFileName() {
        return fileName;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setSegments(int segments) {
        this.segments = segments;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public int getProgress() {
        return progress;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getSegments() {
        return segments;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getStatus() {
        return status;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMimeType() {
        return mimeType;
    }
}

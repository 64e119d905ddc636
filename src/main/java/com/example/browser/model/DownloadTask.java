/*
 * Holds one download's URL, target path and folder, numeric id and status, progress, byte total,
 * and display texts for size and speed, plus shared button and status labels. It has only
 * accessors. Because it is Serializable, instances can be written with Java serialization.
 */
package com.example.browser.model;

import java.io.Serializable;

public class DownloadTask implements Serializable {
    private String url;
    private String filePath;
    private String speedText;
    private int id;
    private String sizeText;
    private String dir;
    private int status;
    /**
     * A long, so totals past 2,147,483,647 bytes (the int limit, about 2 GiB) still fit.
     */
    private long totalBytes;
    private int progress;
    /**
     * The labels are static but not final, so any code can reassign them, and the change applies
     * to every instance.
     */
    public static String LABEL_DOWNLOAD = "Download";
    public static String LABEL_PAUSE = "Pause";
    public static String LABEL_RESUME = "Resume";
    public static String LABEL_OPEN = "Open";
    public static String LABEL_WAITING="Waiting";
    public static String LABEL_TRY_AGAIN="Try Again";
    /**
     * LABEL_PAUSING holds the same text as LABEL_PAUSE, and LABEL_WAITING_QUEUE the same as
     * LABEL_WAITING, so comparing displayed text cannot tell either pair apart.
     */
    public static String LABEL_PAUSING="Pause";
    public static String LABEL_NOT_DOWNLOADED="Not Download";
    public static String LABEL_DOWNLOADING="Downloading";
    public static String LABEL_PAUSED ="Paused";
    public static String LABEL_COMPLETE ="Complete";
    public static String LABEL_WAITING_QUEUE ="Waiting";
    public static String LABEL_FAILED="Failed";
    public static String LABEL_CONNECTING="Connecting";
    public String getUrl() {
        return url;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setId(int id) {
        this.id = id;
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

    public void setSpeedText(String speedText) {
        this.speedText = speedText;
    }

    public int getProgress() {
        return progress;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public int getId() {
        return id;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public int getStatus() {
        return status;
    }

    public String getSpeedText() {
        return speedText;
    }

    public String getSizeText() {
        return sizeText;
    }

    public String getDir() {
        return dir;
    }
}

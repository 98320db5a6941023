/*
 * Holds one track's download state for a list: the protobuf track, its byte counts and flags for
 * downloading, playing, finished, waiting and showing a delete button. Progress and size strings
 * are derived from curLength and fileLength on each call, not stored.
 */
package com.renreto.boombox.bean;

import com.renreto.boombox.proto.BBAPIMessageProtoc;

public class DownloadMusic {

    // 音乐数据 //
    private BBAPIMessageProtoc.MessageMusic music;

    // 总长度//
    private int fileLength = 0;

    // 当前音乐长度 //
    private int curLength = 0;

    // 正在下载的标识//
    private boolean isDownloading = false;

    // 正在播放的标识 //
    private boolean isPlaying = false;

    // 下载完成的标识 //
    private boolean isFinish = false;

    // 等候的标识 //
    private boolean isWait = false;

    // 是否显示删除按钮//
    private boolean isShowDeleteButton = false;

    public DownloadMusic(BBAPIMessageProtoc.MessageMusic music, int curLength, int fileLength) {
        this.music = music;
        this.fileLength = fileLength;
        this.curLength = curLength;
        // A fileLength of -1 marks an unknown size, so the track counts as unfinished. Otherwise
        // it is finished when at most one byte is missing, e.g. fileLength 1000 with curLength 999
        // is finished.
        if (fileLength == -1) {
            isFinish = false;
        } else {
            if (curLength >= fileLength - 1)  // 允许一个字节的误差 //
            {
                isFinish = true;
            } else {
                isFinish = false;
            }
        }
        // The other flags start false whatever the lengths are.
        isDownloading = false;
        isPlaying = false;
        isWait = false;
    }

    /**
     * This constructor leaves both lengths at 0, so getProgress() gives "0.0".
     */
    public DownloadMusic(BBAPIMessageProtoc.MessageMusic mm, boolean isDownloading, boolean isFinish, boolean isPlaying) {
        this.music = mm;
        this.isDownloading = isDownloading;
        this.isFinish = isFinish;
        this.isPlaying = isPlaying;
    }

    public BBAPIMessageProtoc.MessageMusic getMusic() {
        return music;
    }

    public String getFileName() {
        return music.getFile();
    }

    public String getMusicTitle() {
        return music.getName();
    }

    public int getFileLength() {
        return fileLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    public void setFinish(boolean isFinish) {
        this.isFinish = isFinish;
    }

    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    // 获取进度百分比 //
    public String getProgress() {
        String value = "";
        // Percentage with one decimal: curLength 512 of fileLength 2048 gives "25.0"; a zero or
        // negative length gives "0.0" instead of dividing.
        if (fileLength > 0) {
            float progressValue = (float) curLength / (float) fileLength * 100f;
            value = String.format("%.1f", progressValue);
        } else {
            value = "0.0";
        }

        return value;

    }

    /**
     * Only changes the byte count; isFinish keeps its value until setFinish is called.
     */
    public void setCurLength(int curLength) {
        this.curLength = curLength;
    }

    /**
     * Position set by the caller through setIndex; it stays 0 until then.
     */
    private int index;

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Delegates to the wrapped track, as getFileName and getMusicTitle do, so these need a
     * non-null track.
     */
    public String getId() {
        return music.getId();
    }

    public void setWait(boolean isWait) {
        this.isWait = isWait;
    }

    public boolean isWait() {
        return isWait;
    }

    // 获取文件大小 //
    public String getFileSize() {
        // Megabytes with one decimal, dividing by 1024 * 1024: 3145728 bytes gives "3.0".
        float m = (float) fileLength / (float) (1024 * 1024);
        return String.format("%.1f", m);
    }

    // 是否显示删除按钮 //
    public boolean isShowDeleteButton() {
        return isShowDeleteButton;
    }

    public void setShowDeleteButton(boolean isShowDeleteButton) {
        this.isShowDeleteButton = isShowDeleteButton;
    }
}

package com.renreto.boombox.listener;

/**
 * Callback for download progress, reported as the number of bytes downloaded so far.
 */
public interface DownloadListener {
	public void onDownloadChange(int curLength);
}

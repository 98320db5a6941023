package com.renreto.boombox.listener;

/**
 * Callback for download state changes, reported as an int result.
 */
public interface DownloadListener {
	public void onDownloadChange(int result);
}

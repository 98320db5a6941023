/*
 * Callback that receives a single download size as an int.
 */
package com.renreto.boombox.listener;

public interface DownloadProgressListener {
	public void onDownloadSize(int size);
}

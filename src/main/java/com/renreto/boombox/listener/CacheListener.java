package com.renreto.boombox.listener;

/**
 * Callback for cache progress, reported as the number of bytes cached so far.
 */
public interface CacheListener
{
	public void onCacheChange(int curLength);
}

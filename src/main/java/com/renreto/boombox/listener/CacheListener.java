package com.renreto.boombox.listener;

/**
 * Callback for cache state changes; the result code meaning is left to implementers.
 */
public interface CacheListener
{
	public void onCacheChange(int result);
}

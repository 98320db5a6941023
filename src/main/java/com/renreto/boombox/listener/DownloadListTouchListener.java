/*
 * Declares an empty interface with no methods, so implementers need no code.
 */
package com.renreto.boombox.listener;

public interface DownloadListTouchListener {

}

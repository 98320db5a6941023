package com.renreto.boombox.dao;

import de.greenrobot.a.g;

/**
 * Properties of entity Track.
*/
public class TrackDao$Properties {
    /**
     * The first argument is the column ordinal and must match TrackDao's offsets; only Id is
     * marked as the primary key and maps to "_id".
     */
    public final static g Id = new g(0, Long.class, "id", true, "_id");
    public final static g Name = new g(1, String.class, "name", false, "NAME");
    public final static g Artists = new g(2, String.class, "artists", false, "ARTISTS");
    public final static g Duration = new g(3, Long.class, "duration", false, "DURATION");
    public final static g Cover = new g(4, String.class, "cover", false, "COVER");
    /**
     * Declared Boolean but stored as INTEGER 0 or 1 by TrackDao.
     */
    public final static g Is_liked = new g(5, Boolean.class, "is_liked", false, "IS_LIKED");
    public final static g File = new g(6, String.class, "file", false, "FILE");
    public final static g Download_track_id = new g(7, Long.class, "download_track_id", false, "DOWNLOAD_TRACK_ID");
    public final static g Play_history_id = new g(8, Long.class, "play_history_id", false, "PLAY_HISTORY_ID");
}

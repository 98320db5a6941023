package com.renreto.boombox.dao;

import de.greenrobot.a.g;

import java.util.Date;

/**
 * Properties of entity PlayHistory.<br/>
 * Can be used for QueryBuilder and for referencing column names.
*/
public class PlayHistoryDao$Properties {
    public final static g idProperty = new g(0, Long.class, "id", true, "_id");
    /**
     * Declared as Date though the column holds epoch milliseconds.
     */
    public final static g playDateProperty = new g(1, Date.class, "play_date", false, "PLAY_DATE");
    public final static g playProgressProperty = new g(2, Long.class, "play_progress", false, "PLAY_PROGRESS");
    public final static g trackIdProperty = new g(3, Long.class, "track_id", false, "TRACK_ID");
}

package com.renreto.boombox.dao;

import de.greenrobot.a.g;

/**
 * Properties of entity DownloadTrack.<br/>
 * Can be used for QueryBuilder and for referencing column names.
*/
public class DownloadTrackDao$Properties {
    /**
     * Ordinals are cursor column offsets and must match createTable and readEntity.
     */
    public final static g idProperty = new g(0, Long.class, "id", true, "_id");
    public final static g totalSizeProperty = new g(1, Long.class, "total_size", false, "TOTAL_SIZE");
    public final static g currentSizeProperty = new g(2, Long.class, "current_size", false, "CURRENT_SIZE");
    public final static g filePathProperty = new g(3, String.class, "file_path", false, "FILE_PATH");
    public final static g completedProperty = new g(4, Boolean.class, "completed", false, "COMPLETED");
    public final static g trackIdProperty = new g(5, Long.class, "track_id", false, "TRACK_ID");
}

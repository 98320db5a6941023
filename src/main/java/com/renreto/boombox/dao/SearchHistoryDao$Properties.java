package com.renreto.boombox.dao;

import de.greenrobot.a.g;

/**
 * Properties of entity SearchHistory.<br/>
 * Can be used for QueryBuilder and for referencing column names.
*/
public class SearchHistoryDao$Properties {
    /**
     * Ordinals must follow the column order in createTable.
     */
    public final static g idProperty = new g(0, Long.class, "id", true, "_id");
    public final static g keywordProperty = new g(1, String.class, "keyword", false, "KEYWORD");
    public final static g dateProperty = new g(2, Long.class, "date", false, "DATE");
}

package com.renreto.boombox.bean;

/**
 * One tag of a tag sort on the tag page: its id, name, number of tracks, pinyin section letter
 * ("A" to "Z" or "#") and NEW flag.
 */
public class Tag {

    /**
     * Kept as given; nothing here checks that id is non-null or unique.
     */
    private String id;

    private String title;

    private int number;

    // 拼音首字母分组 //
    private String sectionLetter;

    // 是否显示NEW标记 //
    private boolean isNew;

    /**
     * sectionLetter is stored as passed, so the caller must supply "A" to "Z" or "#".
     */
    public Tag(String id, String title, int number, String sectionLetter, boolean isNew) {
        this.id = id;
        this.title = title;
        this.number = number;
        this.sectionLetter = sectionLetter;
        this.isNew = isNew;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getNumber() {
        return number;
    }

    public String getSectionLetter() {
        return sectionLetter;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * Only the NEW flag can change after construction; this changes the field and nothing else.
     */
    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}

/*
 * Copies the fields of a protobuf MessageMusic into a Serializable object, so a track can travel
 * as an Intent extra, as the phone listener does with "mm". The constructor fills the plain fields
 * first. It then takes the location name and cover from the first location, and builds a
 * space-joined tag string and a tag list. The string and the list are each limited to the number
 * of tags the track marks visible.
 */
package com.renreto.boombox.bean;

import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.proto.BBAPIMessageProtoc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Musicinfo implements Serializable {

    public String Musicname;
    public String Musicpublisher;
    public String Musiccover;
    public String Musicid;
    public String Musicfile;

    public String MusiclocationName;
    public String Musilocationcover;
    public String MusicShareurl;

    public String Musitag;

    /**
     * Filled by getMusicTaglist, which appends without clearing, so each further call adds the
     * tags again.
     */
    public List<String> MusicTaglist = new ArrayList<String>();

    public Musicinfo(BBAPIMessageProtoc.MessageMusic mm) {
        this.Musicname = mm.getName();
        this.Musicpublisher = mm.getPublisher();
        this.Musiccover = mm.getCover();
        this.Musicfile = mm.getFile();
        this.Musicid = mm.getId();
        this.MusicShareurl = mm.getUrlShare();
        // The three helpers only read the message and write their own fields, so their order does
        // not change the result.
        getlocationinfo(mm);
        getMusicTag(mm);
        getMusicTaglist(mm);
    }

    public String getMuisicName() {
        return this.Musicname;
    }

    public String getpublisher() {
        return this.Musicpublisher;
    }

    public String getMuiscCover() {
        return this.Musiccover;
    }

    public String getMuiscId() {
        return this.Musicid;
    }

    public String getMuiscTag() {
        return this.Musitag;
    }

    public String getMuiscFile() {
        return this.Musicfile;
    }


    /**
     * Only the first location is used, and no location gives empty strings, as does a first location
     * without images for the cover. Both branches assign the same value, so the result does not
     * depend on currentCity.
     */
    public void getlocationinfo(BBAPIMessageProtoc.MessageMusic mm) {

        if (mm.getLocationCount() < 1) {
            MusiclocationName = "";
        } else {
            String CityName = mm.getLocation(0).getCity().getName();
            if (CityName.equals(BoomBoxApp.currentCity)) {
                MusiclocationName = mm.getLocation(0).getName();
            } else {
                MusiclocationName = mm.getLocation(0).getName();
            }

        }
        // The count check comes before getLocation(0), so a track with no locations never reaches
        // that index.
        if (mm.getLocationCount() <= 0 || mm.getLocation(0).getImagesCount() == 0) {
            Musilocationcover = "";
        } else {
            String CityName = mm.getLocation(0).getCity().getName();
            if (CityName.equals(BoomBoxApp.currentCity)) {
                Musilocationcover = mm.getLocation(0).getImages(0);
            } else {
                Musilocationcover = mm.getLocation(0).getImages(0);
            }

        }
    }

    public void getMusicTaglist(BBAPIMessageProtoc.MessageMusic mm) {
        int tagsize = mm.getTagRelationshipCount();
        int tagnumber = mm.getTagVisibleNumber();
        int count;
        // The loop covers the smaller of the tag count and the visible number. With 5
        // relationships and a visible number of 3, only the first three are read; a visible number
        // of zero or less adds none.
        if (tagnumber > tagsize)
            count = tagsize;
        else
            count = tagnumber;

        for (int i = 0; i < count; i++) {

            BBAPIMessageProtoc.MessageTagRelationship tag = mm.getTagRelationship(i);
            // A tag without an item or a name is skipped without its slot being filled from later
            // tags, so the list can hold fewer than count names.
            if (tag != null && tag.hasTagItem()) {
                BBAPIMessageProtoc.MessageTagItem item = tag.getTagItem();
                if (item.hasName()) {
                    MusicTaglist.add(item.getName());
                }
            }
        }
    }

    public void getMusicTag(BBAPIMessageProtoc.MessageMusic musicData) {
        StringBuilder musicTag = new StringBuilder();

        int tagsize = 0;
        int tagnumber = 0;

        // 显示的标签个数 //
        tagnumber = musicData.getTagVisibleNumber();

        // 标签总个数 //
        tagsize = musicData.getTagRelationshipCount();

        int count = 0;
        // Same smaller-of-the-two rule as getMusicTaglist, so the string and the list take their
        // names from the same tags.
        if (tagsize < tagnumber) {
            count = tagsize;
        } else {
            count = tagnumber;
        }

        // An exception from one tag only skips that tag, and the loop goes on to the next.
        for (int i = 0; i < count; i++) {
            try {
                BBAPIMessageProtoc.MessageTagRelationship tag = musicData.getTagRelationship(i);
                if (tag != null && tag.hasTagItem()) {
                    BBAPIMessageProtoc.MessageTagItem item = tag.getTagItem();
                    if (item.hasName()) {
                        musicTag.append(item.getName()).append(" ");
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        // Each name is followed by a space and trim removes the last one, e.g. tags "rock" and
        // "live" give "rock live"; no visible tags give an empty string.
        Musitag = musicTag.toString().trim();
    }


}

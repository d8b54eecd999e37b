/*
 * Groups a level's id and name with its SectionCombined entries, which are filled by Jackson or
 * restored from a Parcel. writeToParcel and readFromParcel share the order id, name, sections.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class LevelCombined implements Parcelable {
    @JsonProperty("sections")
    private ArrayList<SectionCombined> sections;
    @JsonProperty("level_id")
    private long level_id;
    @JsonProperty("level_name")
    private String level_name;

    public LevelCombined() {
    }

    public LevelCombined(long level_id, String level_name) {
        this.level_id = level_id;
        this.level_name = level_name;
    }

    public LevelCombined(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public long getLevelId() {
        return level_id;
    }

    public void setLevelId(long level_id) {
        this.level_id = level_id;
    }

    public String getLevelName() {
        return level_name;
    }

    public void setLevelName(String level_name) {
        this.level_name = level_name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.level_id);
        dest.writeString(this.level_name);
        dest.writeTypedList(this.sections);
    }

    /**
     * A fresh list is created because readTypedList fills an existing list. A level written
     * without sections therefore comes back with an empty, non-null list.
     */
    private void readFromParcel(Parcel in) {
        this.level_id = in.readLong();
        this.level_name = in.readString();
        this.sections = new ArrayList<SectionCombined>();
        in.readTypedList(sections, SectionCombined.CREATOR);
    }

    public static final Creator<LevelCombined> CREATOR = new Creator<LevelCombined>() {
        @Override
        public LevelCombined createFromParcel(Parcel in) {
            return new LevelCombined(in);
        }

        @Override
        public LevelCombined[] newArray(int size) {
            return new LevelCombined[size];
        }
    };
}

/*
 * Pairs a title with a list of Level objects, decoded by Jackson or passed as a Parcelable.
 * Parceling writes the title and then the list, and readFromParcel reads them back in that order.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class LevelParent implements Parcelable {

    @JsonProperty("level_title")
    private String level_title;

    @JsonProperty("levels")
    private ArrayList<Level> levels;

    public LevelParent() {
    }

    public LevelParent(Parcel in) {
        readFromParcel(in);
    }

    public LevelParent(String level_title, ArrayList<Level> levels) {
        this.level_title = level_title;
        this.levels = levels;
    }

    public String getLevel_title() {
        return level_title;
    }

    public void setLevel_title(String level_title) {
        this.level_title = level_title;
    }

    public ArrayList<Level> getLevels() {
        return levels;
    }

    public void setLevels(ArrayList<Level> levels) {
        this.levels = levels;
    }

    /**
     * readList appends into the list it is given and resolves each entry with Level's class
     * loader, so the list is created first. A null list that writeList recorded comes back empty
     * rather than null.
     */
    private void readFromParcel(Parcel in) {
        this.level_title = in.readString();
        this.levels = new ArrayList<Level>();
        in.readList(levels, Level.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.level_title);
        // writeList records each Level as a Parcelable value together with its class name, so
        // Level.CREATOR can rebuild it on read.
        dest.writeList(this.levels);
    }

    public static final Creator<LevelParent> CREATOR = new Creator<LevelParent>() {
        @Override
        public LevelParent createFromParcel(Parcel in) {
            return new LevelParent(in);
        }

        @Override
        public LevelParent[] newArray(int size) {
            return new LevelParent[size];
        }
    };
}

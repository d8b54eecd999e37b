/*
 * Holds the level, section, row and seat title strings with a list of LevelCombined entries.
 * Jackson fills it from JSON through the @JsonProperty field names, and it is passed between
 * Android components as a Parcelable. getLevels turns the combined entries into plain Level
 * objects. The parcel methods write and read the five fields in one fixed order, through CREATOR
 * and the Parcel constructor.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class LevelParentCombined implements Parcelable {
	
	@JsonProperty("level_title")
	private String level_title;
	
	@JsonProperty("section_title")
	private String section_title;

	@JsonProperty("row_title")
	private String row_title;

	@JsonProperty("seat_title")
	private String seat_title;
	
	@JsonProperty("levels")
	private ArrayList<LevelCombined> levels;

	
	public LevelParentCombined() {}
	
	/**
	 * Used by CREATOR; all state is restored through readFromParcel.
	 */
	public LevelParentCombined(Parcel in) {
		readFromParcel(in);
	}
	
	public String getLevelTitle() {
		return level_title;
	}

	public void setLevelTitle(String level_title) {
		this.level_title = level_title;
	}

	public String getSectionTitle() {
		return section_title;
	}

	public void setSectionTitle(String section_title) {
		this.section_title = section_title;
	}

	public String getRowTitle() {
		return row_title;
	}

	public void setRowTitle(String row_title) {
		this.row_title = row_title;
	}

	public String getSeatTitle() {
		return seat_title;
	}

	public void setSeatTitle(String seat_title) {
		this.seat_title = seat_title;
	}
	
	public ArrayList<LevelCombined> getLevelsCombined() {
		return levels;
	}

	public void setLevelsCombined(ArrayList<LevelCombined> levels) {
		this.levels = levels;
	}
	
	
	/**
	 * Builds a new list on each call and copies only the id and name of each LevelCombined into a
	 * fresh Level, so edits to the result never change levels. Returns an empty list when levels
	 * is null; for two combined entries it returns two Levels in the same order.
	 */
	public ArrayList<Level> getLevels() {
		ArrayList<Level> levelsTemp = new ArrayList<Level>();
		if(levels != null) {
			for(LevelCombined levelCombined : levels) {
				Level level = new Level();
				level.setId(levelCombined.getLevelId());
				level.setName(levelCombined.getLevelName());
				levelsTemp.add(level);
			}
		}
		return levelsTemp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match readFromParcel exactly, since the four strings and then the
		// levels are read back by position.
		dest.writeString(level_title);
		dest.writeString(section_title);
		dest.writeString(row_title);
		dest.writeString(seat_title);
		dest.writeTypedList(levels);
	}
	
	private void readFromParcel(Parcel in) {
		level_title = in.readString();
		section_title = in.readString();
		row_title = in.readString();
		seat_title = in.readString();
		// readTypedList fills a list supplied by the caller, so a new one is assigned first and
		// replaces any list the object held before.
		levels = new ArrayList<LevelCombined>();
		in.readTypedList(levels, LevelCombined.CREATOR);
	}
	
	public static final Parcelable.Creator<LevelParentCombined> CREATOR = new Parcelable.Creator<LevelParentCombined>() {
		public LevelParentCombined createFromParcel(Parcel in) {
			return new LevelParentCombined(in);
		}

		public LevelParentCombined[] newArray(int size) {
			return new LevelParentCombined[size];
		}
	};

}

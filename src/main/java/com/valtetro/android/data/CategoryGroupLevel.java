/*
 * Parcelable pair of a numeric id and a display name that compares by value. Parcel reading and
 * writing use the same order, id then name, and equals and hashCode both use exactly those two
 * fields so equal objects hash alike.
 */
package com.valtetro.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CategoryGroupLevel implements Parcelable {
  public static final Creator<CategoryGroupLevel> CREATOR =
      new Creator<CategoryGroupLevel>() {
        @Override
        public CategoryGroupLevel createFromParcel(Parcel in) {
          return new CategoryGroupLevel(in);
        }

        @Override
        public CategoryGroupLevel[] newArray(int size) {
          return new CategoryGroupLevel[size];
        }
      };
  private long id;
  private String display_name;

  public CategoryGroupLevel(long id, String display_name) {
    this.id = id;
    this.display_name = display_name;
  }

  /**
   * Leaves id at 0 and the name null.
   */
  public CategoryGroupLevel() {
    super();
  }

  /**
   * Must read in the order writeToParcel writes: the long id first, then the name.
   */
  protected CategoryGroupLevel(Parcel in) {
    id = in.readLong();
    display_name = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeString(display_name);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getDisplay_name() {
    return display_name;
  }

  public void setDisplay_name(String display_name) {
    this.display_name = display_name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact same class, so a subclass instance is never equal to a plain one.
    if (o == null || getClass() != o.getClass()) return false;

    CategoryGroupLevel that = (CategoryGroupLevel) o;

    if (id != that.id) return false;
    // Two null names count as equal; a null and a non-null name do not.
    if (display_name != null ? !display_name.equals(that.display_name) : that.display_name != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into an int by XOR of its high and low halves; for id 5 the high half is
    // 0, so the result is 5.
    int result = (int) (id ^ (id >>> 32));
    result = 31 * result + (display_name != null ? display_name.hashCode() : 0);
    return result;
  }
}

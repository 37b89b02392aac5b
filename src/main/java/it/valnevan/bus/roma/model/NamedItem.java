/*
 * Pairs a fixed id with a changeable label and lets the pair travel through an Android Parcel:
 * writeToParcel writes the id and then the label, and the Parcel constructor reads them back in
 * that order. The nested creator builds single instances and arrays for the platform.
 */
package it.valnevan.bus.roma.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NamedItem implements Parcelable {

    /**
     * Android finds a Parcelable's creator through a public static field named CREATOR.
     */
    public static final NamedItemCreator CREATOR = new NamedItemCreator();
    private final String itemId;
    private String label;

    public NamedItem(String id, String name) {
        this.itemId = id;
        this.label = name;
    }

    public final String getItemId() {
        return this.itemId;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String str) {
        this.label = str;
    }

    /**
     * @return the label, or the id when the label is missing or empty
     */
    public String getDisplayName() {
        String displayName;
        CharSequence charSequence = this.label;
        // For example, label "" with id "42" yields "42", while label "Stop" yields "Stop".
        if (charSequence == null || charSequence.length() == 0) {
            displayName = this.itemId;
        } else {
            displayName = this.label;
        }
        return displayName;
    }

    @Override
    public String toString() {
        // A null label prints as the text null, as in "null (42)".
        return this.label + " (" + this.itemId + ')';
    }

    public NamedItem(Parcel source) {
        // Java evaluates arguments left to right, so the first string read becomes the id and the
        // second the label, matching writeToParcel.
        this(source.readString(), source.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.itemId);
        dest.writeString(this.label);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final class NamedItemCreator implements Parcelable.Creator {
        private NamedItemCreator() {
        }

        @Override
        public NamedItem createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        public NamedItem parseParcel(Parcel parcel) {
            return new NamedItem(parcel);
        }

        @Override
        public NamedItem[] newArray(int size) {
            return createArray(size);
        }

        public NamedItem[] createArray(int size) {
            return new NamedItem[size];
        }
    }
}

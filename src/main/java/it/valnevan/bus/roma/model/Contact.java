/*
 * Represents a person with first name, last name, title and note; only the title can change after
 * construction. It is passed between components as a Parcelable. writeToParcel and the Parcel
 * constructor share the order first name, last name, title, note, and a null note is written as an
 * empty string.
 */
package it.valnevan.bus.roma.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A basic class representing a single Contact.
 */
public class Contact implements Parcelable {

    private String firstName, lastName, note, title;

    public Contact(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.note = "";
    }

    /**
     * Leaves every field null; the Parcel constructor fills all four right after.
     */
    public Contact() {
    }

    public Contact(Parcel in) {
        this();
        firstName = in.readString();
        lastName = in.readString();
        title = in.readString();
        note = in.readString();
    }

    /**
     * Chains through the two-argument constructor, so the note is already an empty string when the
     * title is set.
     */
    public Contact(String firstName, String lastName, String title) {
        this(firstName, lastName);
        setTitle(title);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {

        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public String getFirstName() {
        return firstName;
    }
    public String getLastName() {
        return lastName;
    }

    /**
     * The title and a space come first only when the title is non-empty: title T and last name L
     * give "T L", and no title gives just L. The first name is never included.
     */
    public String getFullName() {
        return (TextUtils.isEmpty(title) ? "" : title + " ") + lastName;
    }

    public String getNote() {
        return note;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Uses first and last name without the title, unlike getFullName; a null part prints as
     * "null".
     */
    @Override
    public String toString() {
        return firstName + " " + lastName;
    }


    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, android.os.Parcel)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(BusUtils.orEmpty(title));
        dest.writeString(note == null ? "" : note);
    }


}

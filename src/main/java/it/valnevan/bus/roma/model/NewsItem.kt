/*
 * Holds an immutable news entry that can travel through an Android Parcel. writeToParcel writes
 * title, description, date, category and rank in that order. The Parcel constructor, reached
 * through CREATOR, reads them back in the same order.
 */
package it.valnevan.bus.roma.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class NewsItem : Parcelable {

    val title: String
    val description: String
    val publishingDate: Date
    val categoryId: Int
    val rank: Int

    constructor(title: String, description: String, publishingDate: Date, categoryId: Int, rank: Int) {
        this.title = title
        this.description = description
        this.publishingDate = publishingDate
        this.categoryId = categoryId
        this.rank = rank
    }

    /**
     * Reads must follow the write order field for field; the date travels as a Serializable and is
     * cast back to Date.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readSerializable() as Date, parcel.readInt(), parcel.readInt())


    override fun describeContents(): Int {
        // No file descriptors or other special objects are written, so no content flags are set.
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeSerializable(publishingDate)
        parcel.writeInt(categoryId)
        parcel.writeInt(rank)
    }

    class NewsItemCreator: Parcelable.Creator<NewsItem> {
        override fun createFromParcel(parcel: Parcel): NewsItem {
            return NewsItem(parcel)
        }

        override fun newArray(size: Int): Array<NewsItem?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: NewsItemCreator = NewsItemCreator()
    }

}

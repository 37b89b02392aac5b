/*
 * Holds one announcement's texts, its affected stops and its related announcements. It derives two
 * display strings from description and destination: a joined summary and an abbreviated form.
 */
package it.valnevan.bus.roma.model

import android.text.TextUtils

class Announcement {
    var label: String? = null
    var code: String? = null
    var destination: String? = null
    var description: String? = null
    var newsId: Int = 0
    var stops: List<TrafficStop>? = null
    var related: List<Announcement>? = null

    val summary: String
        get() = TextUtils.join(" ", arrayOf<CharSequence?>(this.description.orEmpty(), this.destination.orEmpty())).trim { it <= ' ' }

    val abbreviation: String
        get() {
            if (TextUtils.isEmpty(this.description)) {
                return summary
            }
            val format = StringBuilder()
            // Each word becomes its first letter plus a dot, e.g. "Linea Notturna" to "Centro"
            // gives "L.N. Centro". A description of only spaces yields no words, leaving a space
            // and the destination.
            for (descriptionWord in description!!.trim { it <= ' ' }.split(" +".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                format.append(descriptionWord[0])
                format.append('.')
            }
            format.append(' ').append(this.destination.orEmpty())
            return format.toString()
        }
}

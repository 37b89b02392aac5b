/*
 * Trims a street name and folds runs of whitespace into one space: "  Via   Roma " becomes "Via
 * Roma".
 */
package it.valnevan.bus.roma.model;

import android.text.TextUtils;

public class AddressUtils {
    /**
     * Street text for the planner's address field from a geocoder thoroughfare, which may be
     * null; null or blank gives "".
     */
    public static String formatStreet(String thoroughfare) {
        if (TextUtils.isEmpty(thoroughfare)) {
            return "";
        }
        return thoroughfare.trim().replaceAll("\\s+", " ");
    }
}

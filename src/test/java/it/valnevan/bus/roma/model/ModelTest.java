/*
 * Checks two model helpers under Robolectric: how an Announcement builds its abbreviation from its
 * description and destination, and which marker icon BusUtils picks for an image path.
 */
package it.valnevan.bus.roma.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void announcementAbbreviatesDescriptionWords() {
        Announcement announcement = new Announcement();
        announcement.setDescription("Via Nomentana");
        announcement.setDestination("Termini");
        // Each description word gives its initial and a dot, with no spaces between words, then
        // one space and the destination: "Via Nomentana" plus "Termini" gives "V.N. Termini".
        assertEquals("V.N. Termini", announcement.getAbbreviation());
        announcement.setDescription("");
        // With an empty description only the destination is left, without a leading space.
        assertEquals("Termini", announcement.getAbbreviation());
    }

    @Test
    public void markerIconFollowsTheFirstMatchingSuffix() {
        // The folder in front of the file name doesn't stop the match.
        assertEquals(ResourceIds.DrawableRes.ic_metro, BusUtils.getMarkerIconRes("icons/metro_fermata.png"));
        assertEquals(ResourceIds.DrawableRes.ic_start_no_padding, BusUtils.getMarkerIconRes("partenza_percorso.png"));
        // A name that matches no known suffix falls back to the generic route-map stop marker.
        assertEquals(ResourceIds.DrawableRes.ic_bus_route_map_stop_marker, BusUtils.getMarkerIconRes("x.png"));
    }
}

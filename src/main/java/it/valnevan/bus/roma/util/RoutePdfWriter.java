/*
 * Lays out a trip plan as a PDF and saves it to external storage. export writes a header with
 * origin, destination and departure time, then one section per BusStop item, and finally encodes
 * the document as MacRoman bytes into a file. All text placement goes through a shared vertical
 * cursor, cursorY. It starts near the top of the page and moves down by 15 per text line or by 10
 * before each separator rule, opening a new page when it would drop below 20.
 */
package it.valnevan.bus.roma.util;

import crl.android.pdfwriter.PDFWriter;

import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import it.valnevan.bus.roma.R;
import it.valnevan.bus.roma.model.BusStop;
import it.valnevan.bus.roma.model.TripPlan;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Writes trip information into a PDF file
 */
public class RoutePdfWriter {
    private List<BusStop> items;
    /**
     * Vertical position of the next line. Each advance method lowers it and returns it, so calls
     * must happen in drawing order.
     */
    private int cursorY = 0;
    private PDFWriter document;
    private String fileName;
    private TripPlan route;
    private Resources resources;

    public RoutePdfWriter(String fileName, List<BusStop> items, TripPlan route,
                          Resources resources) {
        this.fileName = fileName;
        this.items = items;
        this.route = route;
        this.resources = resources;
        // A 612 by 936 page. The separator lines span 20 to 592 using this width, and resetCursorY
        // starts 20 below the top edge.
        this.document = new PDFWriter(612, 936);
        resetCursorY();
    }

    private void resetCursorY() {
        cursorY = 916;
    }

    public File export() {
        writeHeader(this.route);
        for (BusStop item : items) {
            writeLeg(item);
        }
        // Returns null when saving fails, so callers must check the result.
        return saveFile(fileName, document.asString(), "MacRoman");
    }

    private void writeHeader(TripPlan route) {
        String startAddressString = resources.getString(R.string.route_planner_startaddress_header) + ": " + route.getOrigin().getSerializedValue();
        String endAddressString = resources.getString(R.string.route_planner_stopaddress_header) + ": " + route.getDestination().getSerializedValue();
        // The departure time is formatted as day/month/year hours:minutes with Locale.US,
        // independent of the device locale.
        String dateTimeString = resources.getString(R.string.date_time) + ": " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(route.getDepartureTime());

        int pageMarginX = 20;
        this.document.setFont("Type1", "Helvetica-Bold", "MacRomanEncoding");
        this.document.addText(pageMarginX, advanceBy15(), 15, startAddressString);
        this.document.addText(pageMarginX, advanceBy15(), 15, endAddressString);
        this.document.addText(pageMarginX, advanceBy15(), 15, dateTimeString);
        int advancedY = advanceBy10();
        this.document.addLine(pageMarginX, advancedY, 612 - pageMarginX, advancedY);
    }

    private void writeLeg(BusStop leg) {
        String sectionTitle = "";
        // The section title is picked by the item's id. An id not listed, such as 3, leaves the
        // title empty, and writeSection then prints only the body lines.
        switch (leg.getId()) {
            case (1):
                sectionTitle = resources.getString(R.string.route_start_text);
                break;
            case (2):
                sectionTitle = resources.getString(R.string.route_stop_text);
                break;
            case (4):
                sectionTitle = resources.getString(R.string.route_get_to_stop_text);
                break;
            case (8):
                sectionTitle = resources.getString(R.string.route_get_off_stop_text);
                break;
            case (16):
                sectionTitle = resources.getString(R.string.route_walk_text);
                break;
            case (32):
                sectionTitle = resources.getString(R.string.route_time_text);
                break;
            case (64):
                sectionTitle = resources.getString(R.string.route_distance_text);
                break;
            case (128):
                sectionTitle = resources.getString(R.string.route_bus_text);
                break;
            case (256):
                sectionTitle = resources.getString(R.string.route_train_text);
                break;
            case (512):
                sectionTitle = resources.getString(R.string.route_metro_text);
                break;
        }
        writeSection(leg, sectionTitle);
    }

    private void writeSection(BusStop leg, String sectionTitle) {
        if (!TextUtils.isEmpty(sectionTitle)) {
            int pageMarginX = 20, fontSize = 10;
            this.document.setFont("Type1", "Helvetica-Bold", "MacRomanEncoding");
            this.document.addText(pageMarginX, advanceBy15(), fontSize, sectionTitle);
        }
        //TODO find out optimal line length
        this.document.setFont("Type1", "Helvetica", "MacRomanEncoding");
        // Each newline in the code string becomes its own text line, 15 units below the previous
        // one. An empty code still yields one empty line.
        String[] fragments = leg.getCode().split("\n");
        int pageMarginX = 20, fontSize = 10;
        for (String fragment : fragments) {
            this.document.addText(pageMarginX, advanceBy15(), fontSize, fragment);
        }
        int advancedY = advanceBy10();
        this.document.addLine(pageMarginX, advancedY, 612 - pageMarginX, advancedY);
    }

    private int advanceBy15() {
        // Example: at cursorY 30, 30 - 15 = 15 is below the 20 margin, so a page is added and 916
        // is returned. The text is then placed at the top of the new page rather than at 15.
        if (cursorY - 15 < 20) {
            this.document.newPage();  //New page
            resetCursorY();
        } else {
            cursorY -= 15;
        }
        return cursorY;
    }

    private int advanceBy10() {
        if (cursorY - 10 < 20) {
            this.document.newPage();  //New page
            resetCursorY();
        } else {
            cursorY -= 10;
        }
        return cursorY;
    }

    private File saveFile(String name, String content, String charset) {
        Log.d("RoutePDFWriter", "PDF Content " + content);
        // The file goes directly under the external storage root, and an existing file with this
        // name is overwritten. Any IOException, including one from getCanonicalPath, makes
        // saveFile return null.
        File file = new File(Environment.getExternalStorageDirectory() + "/" + name);
        try {
            Log.d("RoutePDFWriter", "Creating file " + file.getCanonicalPath());
            file.createNewFile();
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                fOut.write(content.getBytes(charset));
                fOut.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (fOut != null) fOut.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }
}

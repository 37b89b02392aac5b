/*
 * Renders a stop's timetable as a PDF and saves it to external storage. export writes a header
 * from TimetableInfo, then one section per Spanned item, each split at colons into a bold title
 * and a plain body line. It then encodes the page text as MacRoman into the file. Layout is driven
 * by cursorY, which the advance methods lower by 15 or 10 and reset to the top of a new page once
 * it would fall below 20.
 */
package it.valnevan.bus.roma.util;

import crl.android.pdfwriter.PDFWriter;

import android.content.res.Resources;
import android.os.Environment;
import android.text.Spanned;
import android.util.Log;

import it.valnevan.bus.roma.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class TimetablePdfWriter {
    /**
     * Only the plain text of each Spanned is used; toString drops its styling spans.
     */
    private List<Spanned> sections;
    private int cursorY = 0;
    private PDFWriter document;
    private String fileName;
    private TimetableInfo info;
    private Resources resources;

    public TimetablePdfWriter(String fileName, List<Spanned> sections,
                              TimetableInfo info, Resources resources) {
        this.fileName = fileName;
        this.sections = sections;
        this.resources = resources;
        this.info = info;
        this.document = new PDFWriter(612, 936);
        resetCursorY();
    }

    private void resetCursorY() {
        cursorY = 916;
    }

    public File export() {
        writeHeader(this.info);
        for (Spanned section : sections) {
            writeSection(section);
        }
        // Returns null when the file cannot be written.
        return saveFile(fileName, document.asString(), "MacRoman");
    }

    private void writeHeader(TimetableInfo info) {
        String headerString = resources.getString(R.string.timetable_exporter_header);
        // The directions and stop resource strings serve as format patterns, filled with the
        // directions and the hyphenated stop slug.
        String directionString = String.format(resources.getString(R.string.directions), info.getDirections());
        String stopString = String.format(resources.getString(R.string.header_stops_pdf_exporter), info.getStopNameSlug());
        String dateTimeString = resources.getString(R.string.date_time) + ": " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(info.getDateTime());
        String disclaimerString = resources.getString(R.string.timetable_exporter_disclaimer);

        int pageMarginX = 20;
        this.document.setFont("Type1", "Helvetica-Bold", "MacRomanEncoding");
        this.document.addText(pageMarginX, advanceBy15(), 15, headerString);
        this.document.addText(pageMarginX, advanceBy15(), 15, directionString);
        this.document.addText(pageMarginX, advanceBy15(), 15, stopString);
        this.document.addText(pageMarginX, advanceBy15(), 15, dateTimeString);
        this.document.addText(pageMarginX, advanceBy15(), 10, disclaimerString);
        int advacedY = advanceBy10();
        this.document.addLine(pageMarginX, advacedY, 612 - pageMarginX, advacedY);
    }

    private void writeSection(Spanned spanned) {
        String[] fragments = spanned.toString().split(":");
        // Entries without a colon produce no output and leave the cursor where it was.
        if (fragments.length < 2)
            return;
        // the bold section
        this.document.setFont("Type1", "Helvetica-Bold", "MacRomanEncoding");
        int pageMarginX = 20, fontSize = 10;
        // For "Title: body", the title goes on one line, a rule 10 below it, then " body" 15
        // lower.
        this.document.addText(pageMarginX, advanceBy15(), fontSize, fragments[0]);
        int advacedY = advanceBy10();
        this.document.addLine(pageMarginX, advacedY, 612 - pageMarginX, advacedY);

        //TODO find out optimal line length

        this.document.setFont("Type1", "Helvetica", "MacRomanEncoding");
        this.document.addText(pageMarginX, advanceBy15(), fontSize, fragments[1]);
        // advance to make room for the next section
        advanceBy15();
    }

    private int advanceBy15() {
        if (cursorY - 15 < 20) {
            this.document.newPage();  //New page
            resetCursorY();
        } else {
            cursorY -= 15;
        }
        return cursorY;
    }

    private int advanceBy10() {
        // Example: at cursorY 25, 25 - 10 = 15 falls below 20, so a new page starts and the rule
        // is drawn at 916.
        if (cursorY - 10 < 20) {
            this.document.newPage();  //New page
            resetCursorY();
        } else {
            cursorY -= 10;
        }
        return cursorY;
    }

    private File saveFile(String name, String content, String charset) {
        // Each slash in the name is replaced with a hyphen, so the file lands directly under the
        // external storage root rather than in a subfolder. For example, "a/b.pdf" becomes
        // "a-b.pdf".
        File file = new File(Environment.getExternalStorageDirectory() + "/" + name.replaceAll("\\/", "-"));
        try {
            Log.d("TimetablePDFWriter", "Creating file " + file.getCanonicalPath());
            file.createNewFile();
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                fOut.write(content.getBytes(charset));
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

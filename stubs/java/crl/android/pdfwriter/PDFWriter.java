/*
 * Stand-in for the android-pdfwriter library (crl.android.pdfwriter.PDFWriter): a small working
 * writer of PDF 1.4 documents with pages, text in the standard Type1 fonts and lines.
 * Members as the app calls them: PDFWriter(pageWidth, pageHeight), setFont(subType, baseFont,
 * encoding) sets the font, addText(x, y, size, text) adds text, addLine(x1, y1, x2, y2) adds a
 * line, newPage() starts a new page, asString() returns the whole document as a string (one char
 * per byte, e.g. written as MacRoman).
 */
package crl.android.pdfwriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PDFWriter {
    private final int width;
    private final int height;
    private final List<StringBuilder> pages = new ArrayList<>();
    private final List<String> fonts = new ArrayList<>();
    private String font;

    public PDFWriter(int pageWidth, int pageHeight) {
        width = pageWidth;
        height = pageHeight;
        newPage();
    }

    public void setFont(String subtype, String baseFont, String encoding) {
        String dict = "<< /Type /Font /Subtype /" + subtype + " /BaseFont /" + baseFont
                + " /Encoding /" + encoding + " >>";
        if (!fonts.contains(dict)) fonts.add(dict);
        font = "/F" + (fonts.indexOf(dict) + 1);
    }

    public void addText(int x, int y, int fontSize, String text) {
        String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        page().append("BT ").append(font).append(' ').append(fontSize).append(" Tf ").append(x)
                .append(' ').append(y).append(" Td (").append(escaped).append(") Tj ET\n");
    }

    public void addLine(int x1, int y1, int x2, int y2) {
        page().append(x1).append(' ').append(y1).append(" m ").append(x2).append(' ').append(y2)
                .append(" l S\n");
    }

    public void newPage() {
        pages.add(new StringBuilder());
    }

    public String asString() {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        StringBuilder fontRefs = new StringBuilder();
        int firstPage = 3 + fonts.size();
        for (int i = 0; i < pages.size(); i++) kids.append(firstPage + 2 * i).append(" 0 R ");
        for (int i = 0; i < fonts.size(); i++) fontRefs.append("/F").append(i + 1).append(' ').append(3 + i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>");
        objects.addAll(fonts);
        for (int i = 0; i < pages.size(); i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height
                    + "] /Resources << /Font << " + fontRefs + ">> >> /Contents "
                    + (firstPage + 2 * i + 1) + " 0 R >>");
            String content = pages.get(i).toString();
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = out.length();
        return out.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
    }

    private StringBuilder page() {
        return pages.get(pages.size() - 1);
    }
}

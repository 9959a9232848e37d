// Stand-in for iText's PdfReader (iText is not used here): opens the file with OpenPDF
// (com.github.librepdf:openpdf) and turns OpenPDF's bad-password error into BadPasswordException.
package com.itextpdf.text.pdf;

import com.itextpdf.text.exceptions.BadPasswordException;

import java.io.IOException;

public class PdfReader {

    private final com.lowagie.text.pdf.PdfReader reader;

    public PdfReader(String filename) throws IOException {
        try {
            reader = new com.lowagie.text.pdf.PdfReader(filename);
        } catch (com.lowagie.text.exceptions.BadPasswordException e) {
            throw new BadPasswordException(e.getMessage());
        }
    }

    public void close() {
        reader.close();
    }
}

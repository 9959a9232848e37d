/*
 * A Robolectric shadow for PdfProcessor, so that PdfRenderer can open a real PDF in tests. create
 * opens an OpenPDF reader on the file descriptor. The page count and page sizes come from that
 * reader. Rendering, retain and release do nothing, and ensurePdfDestroyed closes the reader.
 * create must run before any other call, because it is the only place that sets reader.
 */
package com.synomex.chat;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The device's PDF engine (pdfium, which Robolectric lacks) behind PdfRenderer: reads the pages
 * and their sizes with OpenPDF; a page renders as a blank sheet of its size.
 */
@Implements(PdfProcessor.class)
public class ShadowPdfProcessor {
    /**
     * Set by create and used by the other methods; it stays null until create runs.
     */
    private com.lowagie.text.pdf.PdfReader reader;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        reader = new com.lowagie.text.pdf.PdfReader(new FileInputStream(input.getFileDescriptor()));
    }

    @Implementation
    protected int getNumPages() {
        return reader.getNumberOfPages();
    }

    @Implementation
    protected int getPageWidth(int page) {
        // The renderer numbers pages from 0 and OpenPDF from 1, so page 0 reads reader page 1. The
        // int cast truncates, so a width of 595.28 points becomes 595.
        return (int) reader.getPageSize(page + 1).getWidth();
    }

    @Implementation
    protected int getPageHeight(int page) {
        return (int) reader.getPageSize(page + 1).getHeight();
    }

    /**
     * Nothing is drawn, so the bitmap keeps whatever pixels it already had.
     */
    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean print) {
    }

    @Implementation
    protected void retainPage(int page) {
    }

    @Implementation
    protected void releasePage(int page) {
    }

    @Implementation
    protected void ensurePdfDestroyed() {
        reader.close();
    }
}

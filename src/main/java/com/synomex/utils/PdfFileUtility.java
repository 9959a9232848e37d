package com.synomex.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.synomex.App;
import com.synomex.model.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class responsible to render the pdf and create a image of it.
 */
public class PdfFileUtility {


    private PdfFileUtility() {
    }

    /**
     * method to generate pdf image and get the number of pages of pdf
     *
     * @param filePath file path
     * @return model
     */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static synchronized PdfInfo getBitmapImageFromPdf(String filePath) {

        // Variable declaration
        File mFile;
        PdfReader pdfReader = null;
        ParcelFileDescriptor mFileDescriptor = null;
        PdfRenderer mPdfRenderer = null;
        PdfRenderer.Page mPdfPage = null;
        PdfInfo info = null;

        // If the PDF path is empty return null without doing any work.
        if (TextUtils.isEmpty(filePath))
            return info;

        info = new PdfInfo();

        try {
            mFile = new File(filePath);
            // The iText reader acts as a gate. When it cannot open the file (empty path, bad
            // password, parse failure), a fresh PdfInfo with -1 pages and no bitmap is returned,
            // not null.
            pdfReader = getPdfReaderObj(filePath);
            if (pdfReader == null) {
                info = new PdfInfo();
                return info;
            }
            mFileDescriptor = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            mPdfRenderer = new PdfRenderer(mFileDescriptor);
            // Null is returned only here and for an empty path, so callers must handle both null
            // and a -1 page count.
            if (mPdfRenderer == null || mPdfRenderer.getPageCount() <= 0) {
                info = null;
                return info;
            }


            info.setNumOfPages(mPdfRenderer.getPageCount());

            // The iText reader is no longer needed once the page count is known, so it is closed
            // before rendering.
            try {
                if (mPdfPage != null) {
                    mPdfPage.close();
                }
                if (pdfReader != null) {

                    pdfReader.close();
                    pdfReader = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPdfPage = mPdfRenderer.openPage(0);
            // create a Bitmap object for getting the image of page
            Bitmap mBitmap = Bitmap.createBitmap(mPdfPage.getWidth(), mPdfPage.getHeight(), Bitmap.Config.ARGB_8888);
            // Rendering draws over the existing pixels, so the white fill gives pages without
            // their own background a white backdrop.
            mBitmap.eraseColor(Color.WHITE);
            mPdfPage.render(mBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // if image is not null taking only half of the image so that it can be proper visible
            if (mBitmap != null) {
                // Keeps the top of the page at full width. The height passed is half the page
                // height in pixels, e.g. 792 px becomes 396.
                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight() / 2);
            }

            info.setBitmap(mBitmap);

        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // The page must be closed before its renderer. Closing the renderer also closes the
            // file descriptor it was given.
            try {
                if (mPdfPage != null) {
                    mPdfPage.close();
                }
                if (mPdfRenderer != null) {

                    mPdfRenderer.close();
                } else if (mFileDescriptor != null) {
                    mFileDescriptor.close();
                }
                if (pdfReader != null) {
                    pdfReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return info;
    }

    /**
     * method to get the number of pages in pdf file
     *
     * @param filePath file path
     * @return count, or -1 if it could not be determined
     */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static synchronized int getNumOfPagesInPdf(String filePath) {

        // Variable declaration
        File mFile;
        ParcelFileDescriptor mFileDescriptor = null;
        PdfRenderer mPdfRenderer = null;

        // -1 means the count could not be read, whether from an empty path or any failure.
        int numberofpages = -1;

        // If the PDF path is empty return -1 without doing any work.
        if (TextUtils.isEmpty(filePath))
            return numberofpages;


        try {
            mFile = new File(filePath);

            mFileDescriptor = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            mPdfRenderer = new PdfRenderer(mFileDescriptor);
            if (mPdfRenderer == null) {
                return numberofpages;
            }
            numberofpages = mPdfRenderer.getPageCount();

        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (mPdfRenderer != null) {

                    mPdfRenderer.close();
                } else if (mFileDescriptor != null) {
                    mFileDescriptor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return numberofpages;
    }


    /**
     * model object to send number of pages and image in a single response
     */
    public static class PdfInfo {

        /**
         * -1 until a page count is set, meaning the count is unknown.
         */
        private int numOfPages = -1;
        private Bitmap bitmap;

        public PdfInfo() {

        }

        public int getNumOfPages() {
            return numOfPages;
        }

        public void setNumOfPages(int numOfPages) {
            this.numOfPages = numOfPages;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }


    // If the message file is a pdf, sets its page count and a base64 thumbnail of the first page
    public static Message AssingThumbnailAndPagesIfFileIsPdf(final Message message, final String fileName) {
        try {
            // Getting extension of the message item file
            String file_extension = FileUtility.getExtension(fileName);
            if (file_extension.toLowerCase().equalsIgnoreCase("pdf".toLowerCase())) {
                // Getting the pages and thumbnail of pdf document
                final PdfFileUtility.PdfInfo pdfInfo = PdfFileUtility.getBitmapImageFromPdf(fileName);
                if (pdfInfo != null) {
                    // This may store -1 when the reader could not open the file.
                    message.getMessageFile().setNumOfPages(pdfInfo.getNumOfPages());
                    if (pdfInfo.getBitmap() != null) {
                        String base64String = Base64.encodeToString(Utility.convertBitmapToByteArray(pdfInfo.getBitmap()), Base64.DEFAULT);
                        message.getMessageFile().setThumbnail(base64String);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * Returns null for an empty path or an unreadable file. A returned reader must be closed by
     * the caller.
     */
    public static PdfReader getPdfReaderObj(final String filePath) {
        PdfReader mabstractpdf = null;
        try {

            if (TextUtils.isEmpty(filePath)) {
                return mabstractpdf;
            }

            mabstractpdf = new PdfReader(filePath);

        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (BadPasswordException e) {
            // password-protected files yield no reader
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return mabstractpdf;
    }


}

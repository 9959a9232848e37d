/*
 * Renders the first-page preview of a PDF message into an ImageView and writes a page, size and
 * format summary into an optional TextView. loadPdfViewerBitmapImage serves a cached bitmap, or
 * else shows a usable stored Base64 thumbnail, attaches an AsyncDrawable linking the view to a new
 * task and starts it. On a cache miss, doInBackground renders the page through PdfFileUtility and
 * caches it by message id. It also saves the page as a JPEG Base64 thumbnail, with the page count,
 * on the message file, so later binds can show it without rendering. Stale tasks on recycled views
 * are cancelled by comparing message ids.
 */
package com.synomex.backgroundtask;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.model.Message;
import com.synomex.utils.FileUtility;
import com.synomex.utils.MessageThumbUtility;
import com.synomex.utils.PdfFileUtility;
import com.synomex.utils.PdfFileUtility.PdfInfo;
import com.synomex.utils.ScalingUtility;
import com.synomex.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

public class AsyncPdfViewer extends AsyncTask<Message, Integer, PdfInfo> {
    private static final String TAG = AsyncPdfViewer.class.getSimpleName();
    /**
     * Both views are held weakly. The constructors that omit a view leave its reference null,
     * which onPostExecute checks.
     */
    private WeakReference<ImageView> weakImageView;
    private WeakReference<TextView> weakTextView;
    /**
     * Id of the message being rendered, set in doInBackground and compared by cancelPotentialWork.
     */
    private long _id;
    /**
     * Path of the PDF, captured in the background so onPostExecute can read its name, extension
     * and size.
     */
    private String filePath;

    public AsyncPdfViewer(ImageView imageView, TextView textView) {
        this.weakImageView = new WeakReference<>(imageView);
        this.weakTextView = new WeakReference<>(textView);
    }

    public AsyncPdfViewer(ImageView imageView) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        this.weakImageView = new WeakReference<ImageView>(imageView);
    }

    public AsyncPdfViewer() {
    }

    @Override
    protected PdfInfo doInBackground(Message... params) {
        _id = params[0].id;
        filePath = params[0].getMessageFile().getPath();
        // Starts from the cached bitmap and the stored page count, so a cache hit returns without
        // opening the PDF.
        PdfInfo pdfInfo = new PdfInfo();
        Bitmap bitmap = App.getInstance().getBitmapFromMemCache(String.valueOf(params[0].id));
        pdfInfo.setBitmap(bitmap);
        pdfInfo.setNumOfPages(params[0].getMessageFile().getNumOfPages());
        if (bitmap == null) {
            try {
                // On a miss the whole result is replaced by the rendered info, which may be null.
                // Nothing is cached or saved unless a bitmap came back.
                pdfInfo = PdfFileUtility.getBitmapImageFromPdf(filePath);
                if (pdfInfo != null && pdfInfo.getBitmap() != null) {
                    bitmap = pdfInfo.getBitmap();
                    App.getInstance().addBitmapToMemoryCache(String.valueOf(params[0].id), bitmap);
                    // This Base64 string is what loadPdfViewerBitmapImage later decodes as the
                    // stored thumbnail.
                    String base64String = AsyncPdfViewer.encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 100);
                    params[0].getMessageFile().setThumbnail(base64String);
                    params[0].getMessageFile().setNumOfPages(pdfInfo.getNumOfPages());
                    params[0].getMessageFile().update(App.getInstance().getApplicationContext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pdfInfo;
    }

    @Override
    protected void onPostExecute(PdfInfo value) {
        if (value != null && value.getBitmap() != null) {
            try {
                if (weakImageView != null && weakImageView.get() != null) { // check null)
                    ImageView imageView = weakImageView.get();
                    setBitmapToImageView(weakImageView.get(), value.getBitmap());
                    imageView.setVisibility((value == null ? View.GONE : View.VISIBLE));
                }
                if (weakTextView != null && weakTextView.get() != null) { // check null)
                    // A page count of -1 suppresses the summary, and so does a zero file size or a
                    // name with no extension.
                    if (value.getNumOfPages() != -1) {
                        String name = FileUtility.getFileName(filePath);
                        String format = FileUtility.getExtension(name);
                        long size = FileUtility.getFileSize(filePath);
                        if (size > 0 && !TextUtils.isEmpty(format)) {
                            // For example, 3 pages gives "3  pages", then a center dot, the
                            // readable size, another dot and the upper-cased extension such as
                            // PDF. A single page uses "page".
                            weakTextView.get().setText(String.format("%s " + (value.getNumOfPages() > 1 ? " pages" : " page") + " %s %s %s %s", String.valueOf(value.getNumOfPages()), Utility.getCenterDotLabel(),
                                    FileUtility.readableFileSize(size), Utility.getCenterDotLabel(), format.toUpperCase()));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void setBitmapToImageView(ImageView imageView, Bitmap bitmap) {
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility((bitmap == null ? View.GONE : View.VISIBLE));
        }
    }

    /**
     * The view is shown only when there is a drawable and the stored page count is positive. A PDF
     * not yet rendered stays hidden until onPostExecute sets a real bitmap.
     */
    private static void setBitmapToImageView(ImageView imageView, BitmapDrawable bitmap, Message message) {
        if (imageView != null) {
            imageView.setImageDrawable(bitmap);
            imageView.setVisibility((bitmap != null && message.getMessageFile() != null && message.getMessageFile().getNumOfPages() > 0 ? View.VISIBLE : View.GONE));
        }
    }

    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Turns a stored Base64 thumbnail back into a bitmap. BitmapFactory gives null when the bytes
     * are not an image.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedBytes = Base64.decode(input, Base64.NO_PADDING);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    public static void loadPdfViewerBitmapImage(ImageView imgViewPlaceHolder, TextView txtViewPlaceHolder, Message messageForm) {
        if (imgViewPlaceHolder != null) {
            try {
                Bitmap bitmap = App.getInstance().getBitmapFromMemCache(String.valueOf(messageForm.id));
                if (bitmap != null) {
                    // Pending work for another message is cancelled even on a cache hit, so it
                    // cannot overwrite this bitmap.
                    cancelPotentialWork(messageForm.getId(), imgViewPlaceHolder);
                    setBitmapToImageView(imgViewPlaceHolder, bitmap);
                } else if (cancelPotentialWork(messageForm.getId(), imgViewPlaceHolder)) {
                    // Show the stored thumbnail unless it is one of the default placeholder images
                    if (!TextUtils.isEmpty(messageForm.getMessageFile().getThumbnail()) && !messageForm.getMessageFile().getThumbnail().startsWith("thumb")) {
                        // Both bundled icons are decoded at 96 by 96 and Base64-encoded so they
                        // can be compared with the stored string. A match means the thumbnail is
                        // only an icon, so it is not decoded.
                        Bitmap placeholderBmpDefault = ScalingUtility.decodeResource(App.getInstance().getApplicationContext().getResources(), MessageThumbUtility.getThumResIDForFileName(null), 96, 96, ScalingUtility.ScalingLogic.FIT);
                        Bitmap placeholderBmpPdf = ScalingUtility.decodeResource(App.getInstance().getApplicationContext().getResources(), MessageThumbUtility.getThumResIDForFileName(messageForm.getMessageFile().getFileName()), 96, 96, ScalingUtility.ScalingLogic.FIT);
                        if (!messageForm.getMessageFile().getThumbnail().equalsIgnoreCase(Base64.encodeToString(Utility.convertBitmapToByteArray(placeholderBmpDefault), Base64.DEFAULT)) && !messageForm.getMessageFile().getThumbnail().equalsIgnoreCase(Base64.encodeToString(Utility.convertBitmapToByteArray(placeholderBmpPdf), Base64.DEFAULT))) {
                            bitmap = AsyncPdfViewer.decodeBase64(messageForm.getMessageFile().getThumbnail());
                            setBitmapToImageView(imgViewPlaceHolder, bitmap);
                        }
                    }

                    final AsyncPdfViewer task = new AsyncPdfViewer(imgViewPlaceHolder, txtViewPlaceHolder);
                    AsyncPdfViewer.AsyncDrawable asyncDrawable = null;
                    // bitmap is still null here when no usable thumbnail was found. The drawable
                    // is then empty and only carries the task link.
                    asyncDrawable = new AsyncPdfViewer.AsyncDrawable(App.getInstance().getApplicationContext().getResources(), bitmap, task);
                    if (asyncDrawable != null && asyncDrawable instanceof BitmapDrawable) {
                        setBitmapToImageView(imgViewPlaceHolder, asyncDrawable, messageForm);
                    }
                    try {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messageForm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drawable that lets a view report which task is filling it. The task is held weakly.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<AsyncPdfViewer> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, AsyncPdfViewer bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<AsyncPdfViewer>(bitmapWorkerTask);
        }

        public AsyncPdfViewer getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * True means start a new task: none is attached, or the attached one was for another id (or
     * has _id -1) and is now cancelled. False means this id is already loading.
     */
    private static boolean cancelPotentialWork(long id, ImageView imageView) {
        final AsyncPdfViewer bitmapWorkerTask = getBitmapWorkerTask(imageView);
        boolean isCancelTask = true;
        if (bitmapWorkerTask != null) {
            final long _id = bitmapWorkerTask._id;
            if (_id == -1 || _id != id) {
                bitmapWorkerTask.cancel(true);
            } else {
                isCancelTask = false;
            }
        }
        return isCancelTask;
    }

    private static AsyncPdfViewer getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncPdfViewer.AsyncDrawable) {
                final AsyncPdfViewer.AsyncDrawable asyncDrawable = (AsyncPdfViewer.AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
}

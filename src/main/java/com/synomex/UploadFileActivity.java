package com.synomex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.synomex.model.UserInfo;

import java.io.InputStream;

/**
 * Preview of a photo or video about to be sent ("imageUri", "isVideo"), with a title and a
 * comment. Send returns them with RESULT_OK as "imageUri", "title" and "comment".
 */
public class UploadFileActivity extends BaseCompatActivity implements View.OnClickListener {

    private static final int PREVIEW_SIZE = 1024;

    private Uri imageUri;
    private EditText titleEditText;
    private EditText commentEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_file);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (authUser != null) {
            setColorizeToolbar(toolbar);
        }
        Intent intent = getIntent();
        imageUri = intent.getParcelableExtra("imageUri");
        if (imageUri == null) {
            finish();
            return;
        }
        UserInfo userInfo = intent.getParcelableExtra("extra_user_details");
        getSupportActionBar().setTitle(R.string.title_send_to);
        if (userInfo != null) {
            getSupportActionBar().setSubtitle(userInfo.getDisplayName(-1));
        }
        titleEditText = (EditText) findViewById(R.id.upload_title);
        commentEditText = (EditText) findViewById(R.id.upload_comment);
        boolean isVideo = intent.getBooleanExtra("isVideo", false);
        findViewById(R.id.video_play_button).setVisibility(isVideo ? View.VISIBLE : View.GONE);
        ((ImageView) findViewById(R.id.upload_preview)).setImageBitmap(isVideo ? getVideoFrame() : getScaledImage());
        findViewById(R.id.upload_send).setOnClickListener(this);
    }

    private Bitmap getVideoFrame() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, imageUri);
            return retriever.getFrameAtTime();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Decodes the picture at about preview size, so a camera photo does not fill the memory.
     */
    private Bitmap getScaledImage() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(options);
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= PREVIEW_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return decode(options);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws Exception {
        InputStream in = getContentResolver().openInputStream(imageUri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        data.putExtra("imageUri", imageUri);
        data.putExtra("title", titleEditText.getText().toString().trim());
        data.putExtra("comment", commentEditText.getText().toString().trim());
        setResult(RESULT_OK, data);
        finish();
    }
}

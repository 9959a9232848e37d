// Stand-in for the image editor library's picture chooser (not served by any registry): a grid of the device's
// images (mode 0) or videos (mode 1) from MediaStore under a coloured title bar. A tap finishes with RESULT_OK
// and the picked item's content Uri as the result data, which is what the app's onActivityResult reads.
package com.xinlan.imageeditlibrary.picchooser;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class SelectPictureActivity extends Activity {

    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_TITLE = "toolbarTitle";
    private static final String EXTRA_COLOR = "toolbarColor";

    private Cursor cursor;
    private Uri contentUri;

    public static void startActivityForResultImage(Fragment fragment, int mode, String toolbarTitle,
                                                   String toolbarColor, int requestCode) {
        fragment.startActivityForResult(intent(fragment.getActivity(), mode, toolbarTitle, toolbarColor), requestCode);
    }

    public static void startActivityForResultImage(Activity activity, int mode, String toolbarTitle,
                                                   String toolbarColor, int requestCode) {
        activity.startActivityForResult(intent(activity, mode, toolbarTitle, toolbarColor), requestCode);
    }

    public static void startActivityForResultVideo(Fragment fragment, int mode, String toolbarTitle,
                                                   String toolbarColor, int requestCode) {
        startActivityForResultImage(fragment, mode, toolbarTitle, toolbarColor, requestCode);
    }

    private static Intent intent(Context context, int mode, String toolbarTitle, String toolbarColor) {
        return new Intent(context, SelectPictureActivity.class).putExtra(EXTRA_MODE, mode)
                .putExtra(EXTRA_TITLE, toolbarTitle).putExtra(EXTRA_COLOR, toolbarColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int size = (int) (96 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setPadding(size / 6, size / 6, size / 6, size / 6);
        int color = Color.DKGRAY;
        try {
            color = Color.parseColor(getIntent().getStringExtra(EXTRA_COLOR));
        } catch (RuntimeException e) {
            // no or bad colour: keep the default
        }
        title.setBackgroundColor(color);
        root.addView(title);

        boolean video = getIntent().getIntExtra(EXTRA_MODE, 0) == 1;
        contentUri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try {
            cursor = getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID}, null, null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
        } catch (SecurityException e) {
            cursor = null;
        }

        GridView grid = new GridView(this);
        grid.setColumnWidth(size);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new CursorAdapter(this, cursor, 0) {
            @Override
            public View newView(Context context, Cursor c, ViewGroup parent) {
                ImageView view = new ImageView(context);
                view.setLayoutParams(new GridView.LayoutParams(size, size));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return view;
            }

            @Override
            public void bindView(View view, Context context, Cursor c) {
                Picasso.with(context).load(ContentUris.withAppendedId(contentUri, c.getLong(0)))
                        .resize(size, size).centerCrop().into((ImageView) view);
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(contentUri, id)));
                finish();
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}

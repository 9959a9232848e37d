// Stand-in for the colour picker library (not served by any registry): a dialog with hue, saturation and
// brightness sliders (plus alpha when asked) and old/new colour swatches. Its views are built in code; the
// library's generated R in src/main/java/com/cp/colorpicker stays unused, as its fixed ids match no resource here.
package com.cp.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerDialog {

    public interface OnColorPickerListener {
        void onOk(ColorPickerDialog dialog, int color);

        void onCancel(ColorPickerDialog dialog);
    }

    private final AlertDialog dialog;
    private final float[] hsv = new float[3];
    private final SeekBar[] bars = new SeekBar[4];
    private final View newColor;
    private final boolean supportsAlpha;
    private int alpha;

    public ColorPickerDialog(Context context, int initialColor, boolean supportsAlpha,
                             final OnColorPickerListener listener) {
        this.supportsAlpha = supportsAlpha;
        alpha = supportsAlpha ? Color.alpha(initialColor) : 0xFF;
        Color.colorToHSV(initialColor, hsv);

        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, 0);

        LinearLayout swatches = new LinearLayout(context);
        View oldColor = new View(context);
        oldColor.setBackgroundColor(supportsAlpha ? initialColor : initialColor | 0xFF000000);
        newColor = new View(context);
        swatches.addView(oldColor, new LinearLayout.LayoutParams(0, pad * 3, 1));
        swatches.addView(newColor, new LinearLayout.LayoutParams(0, pad * 3, 1));
        root.addView(swatches);

        String[] labels = {"Hue", "Saturation", "Brightness", "Alpha"};
        int[] max = {360, 100, 100, 255};
        int[] values = {Math.round(hsv[0]), Math.round(hsv[1] * 100), Math.round(hsv[2] * 100), alpha};
        for (int i = 0; i < (supportsAlpha ? 4 : 3); i++) {
            TextView label = new TextView(context);
            label.setText(labels[i]);
            label.setPadding(0, pad / 2, 0, 0);
            root.addView(label);
            bars[i] = new SeekBar(context);
            bars[i].setMax(max[i]);
            bars[i].setProgress(values[i]);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    updateColor();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            root.addView(bars[i]);
        }
        updateColor();

        dialog = new AlertDialog.Builder(context)
                .setView(root)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onOk(ColorPickerDialog.this, getColor());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onCancel(ColorPickerDialog.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        listener.onCancel(ColorPickerDialog.this);
                    }
                })
                .create();
    }

    private void updateColor() {
        hsv[0] = bars[0].getProgress() % 360;
        hsv[1] = bars[1].getProgress() / 100f;
        hsv[2] = bars[2].getProgress() / 100f;
        if (supportsAlpha) {
            alpha = bars[3].getProgress();
        }
        newColor.setBackgroundColor(getColor());
    }

    private int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    public void show() {
        dialog.show();
    }
}

package com.synomex.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import com.synomex.R;

import java.util.Calendar;

/**
 * Dialog for picking a time in 24-hour mode. It forwards the picked time to an optional listener
 * and tags the picker with the view that opened it.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public static final String CLASSTAG = TimePickerFragment.class.getSimpleName();

    public TimePickerDialog.OnTimeSetListener timeSetListener;
    public View srcView;

    public void setOnTimeSetListener( TimePickerDialog.OnTimeSetListener timeSetListener ) {
        this.timeSetListener = timeSetListener;
    }

    public void setSrcView( View srcView ) {
        this.srcView = srcView;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY runs 0 to 23, which matches the 24-hour flag passed to the dialog below.
        final int hour = c.get( Calendar.HOUR_OF_DAY );
        final int minute = c.get( Calendar.MINUTE );

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog( getActivity(), this, hour, minute, true );
    }

    @Override
    public void onTimeSet( final TimePicker view, final int hourOfDay, final int minute ) {
        // Attach the source view so the listener knows which field the time belongs to
        view.setTag( R.id.src_view, srcView );
        // The listener is optional. With none set, the tag is still attached but the picked time
        // goes nowhere.
        if ( null != timeSetListener ) {
            timeSetListener.onTimeSet( view, hourOfDay, minute );
        }

    }
}

/*
 * Shows one contact's name and number, taken from the fragment arguments, with cancel, OK and call
 * controls. Cancel and OK both leave the screen through the activity's back handling. The call
 * icon starts a phone call to the shown number. Arguments must be set before the view is created;
 * newInstance does this.
 */
package com.synomex.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;

public class ViewContactFragment extends BaseFragment implements View.OnClickListener {

    public static String TAG = ViewContactFragment.class.getSimpleName();
    private String contactName, contactNumber;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.view_contact_fragment_layout, container, false );
        initView( view );
        return view;
    }

    private void initView( View view ) {
        // Missing keys fall back to an empty string, but getArguments() itself must not be null,
        // so the fragment needs arguments, as newInstance provides.
        contactName = getArguments().getString( "contactName", "");
        contactNumber = getArguments().getString( "contactNumber", "");

        TextView contactNameView = (TextView) view.findViewById( R.id.contactName );
        TextView contactNumberTextView = (TextView) view.findViewById( R.id.contactNumber );

        Button buttonCancel = (Button) view.findViewById( R.id.button_cancel );
        buttonCancel.setOnClickListener( this );

        Button buttonSend = (Button) view.findViewById( R.id.button_ok );
        buttonSend.setOnClickListener( this );

        contactNameView.setText( contactName );
        contactNumberTextView.setText( contactNumber );

        ImageView getnerateCallBtn = (ImageView) view.findViewById( R.id.getnerateCallBtn );
        // This fragment handles clicks for all three controls; onClick tells them apart by view
        // id.
        getnerateCallBtn.setOnClickListener( this );
    }

    @Override
    public void onResume() {
        super.onResume();
        enableBackButton( getActivity() );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        setActionBarTitle( R.string.view_contact_screen_tile );
    }

    public static ViewContactFragment newInstance( Bundle bundle ) {
        ViewContactFragment viewContactFragment = new ViewContactFragment();
        viewContactFragment.setArguments( bundle );
        return viewContactFragment;
    }

    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {
            case R.id.button_cancel:
                getActivity().onBackPressed();
                break;
            case R.id.button_ok:
                ChatMessageFragment chatMessageFragment = ( ChatMessageFragment) getTargetFragment();
                getActivity().onBackPressed();
                break;
            case R.id.getnerateCallBtn:
                callOnNumber( contactNumber );
                break;
            default:
                break;
        }
    }

    /**
     * ACTION_CALL places the call directly rather than opening the dialer, and requires the
     * CALL_PHONE permission. Example: number "12345" gives the URI "tel:12345"; an empty number
     * gives just "tel:".
     */
    private void callOnNumber( String contactNumber ) {
        Intent callIntent = new Intent( Intent.ACTION_CALL );
        callIntent.setData( Uri.parse( "tel:" + contactNumber ) );
        startActivityForResult( callIntent, 10 );
    }
}

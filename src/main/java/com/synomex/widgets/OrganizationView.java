/*
 * Row view for an organization, holding a logo image and a name. Each constructor inflates
 * group_list_row_layout through ItemView's inflate and hands the result to initView. initView
 * finds the logo ImageView by profileImage and the name TextView by android.R.id.text1.
 */
package com.synomex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;

import org.json.JSONObject;

/**
 * Row view holding an organization logo and name.
 */
public class OrganizationView extends ItemView {

	private ImageView logoImage;
	private TextView orgNameView;

	public OrganizationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context);
	}

	public OrganizationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
	}

	public OrganizationView(Context context) {
		super(context);
		inflate(context);
	}

	@Override
	public void bindData(Object obj) {

		try {
			if (obj instanceof JSONObject) {

				JSONObject object = (JSONObject) obj;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void initView(View view) {
		// Logo image
		logoImage = (ImageView) view.findViewById(R.id.profileImage);

		// Organization name
		orgNameView = (TextView) view.findViewById(android.R.id.text1);
	}

	/**
	 * Every constructor calls this after super, so both view fields are set before bindData can
	 * run.
	 */
	private void inflate(Context context) {
		View view = inflate(context, R.layout.group_list_row_layout);
		initView(view);
	}

}

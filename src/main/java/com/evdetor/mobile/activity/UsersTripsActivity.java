/*
 * Shows a user's trips under a title built from the USER_NAME extra, and reports the intent's
 * LABEL extra through Labeled.
 */
package com.evdetor.mobile.activity;

import android.os.Bundle;

import app.selection.Labeled;
import app.track.ExtraKeys;

import nl.snp.mobile.R;

public class UsersTripsActivity extends RWAppCompatActivity implements Labeled {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setActiveTab(5);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_user_trips);
		setTitle(getString(R.string.users_trips, getIntent().getStringExtra(ExtraKeys.USER_NAME)));
	}

	@Override public String getLabel() {
		// Intent.getStringExtra returns null when the LABEL extra is absent.
		return getIntent().getStringExtra(ExtraKeys.LABEL);
	}

}

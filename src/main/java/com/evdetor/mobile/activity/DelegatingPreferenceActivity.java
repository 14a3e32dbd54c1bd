/*
 * Lets a framework PreferenceActivity use app-compat features by sending its lifecycle, title,
 * content-view and menu calls to one AppCompatDelegate. The delegate is created on first use and
 * kept for the activity's lifetime. Each lifecycle hook calls super and then the delegate, except
 * onCreate, where the delegate goes first. Content and menu calls go only to the delegate.
 */
package com.evdetor.mobile.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * Routes lifecycle, content and menu calls through an AppCompatDelegate so a
 * PreferenceActivity can use app-compat features.
 */
public abstract class DelegatingPreferenceActivity extends PreferenceActivity {

	/**
	 * Null until getDelegate() first runs. After that, every forwarded call reaches this same
	 * instance.
	 */
	private AppCompatDelegate delegate;

	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			// A null callback is passed, so the delegate reports its events to no separate
			// callback.
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory has to be installed, and the delegate created, before super.onCreate.
		// Otherwise views inflated during the framework's creation would miss the app-compat
		// versions.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().setTitle(title);
	}

	@Override
	public void setContentView(int layoutResID) {
		// The layout goes into the delegate's decor, which holds the app-compat action bar, not
		// into the framework's own content frame.
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	/**
	 * Given its own name because the framework's getActionBar returns android.app.ActionBar. A
	 * method returning the androidx type cannot override it.
	 */
	public ActionBar getActionBarCompat() {
		return getDelegate().getSupportActionBar();
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}
}

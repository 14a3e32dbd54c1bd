/*
 * Shows route search results by hosting SearchRoutesFragment and passing it the intent's "args"
 * bundle. A system search intent first has its query copied into that bundle as "keywords". On
 * first creation it adds the fragment and logs a "route_search" analytics event with the search
 * term.
 */
package com.evdetor.mobile.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.evdetor.mobile.RWApp;
import com.evdetor.mobile.fragments.troutes.SearchRoutesFragment;

import nl.snp.mobile.R;

public class SearchResultsActivity extends RWAppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.search_results);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
		setContentView(R.layout.activity_simple_fragment_host);
		
		// A search from the app's search box (the manifest's SEARCH filter) brings its words as the query.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			Bundle args = new Bundle(1);
			args.putString("keywords", getIntent().getStringExtra(SearchManager.QUERY));
			// Puts the query in the same "args" extra that other launches use, so the code below
			// reads from one place only.
			getIntent().putExtra("args", args);
		}

		// Skipped when the activity is recreated. The fragment manager restores the fragment
		// itself, so neither the fragment nor the analytics event is duplicated.
		if (savedInstanceState == null) {
			Fragment frag = new SearchRoutesFragment();
			frag.setArguments( getIntent().getBundleExtra("args") );
			
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.v_fragment_content, frag, SearchRoutesFragment.class.getName())
				.commit();
			
			Bundle b = new Bundle(1);
			// Requires the intent to carry an "args" bundle, whether from the caller or from the
			// search branch above.
			b.putString("search_term",
					getIntent().getBundleExtra("args").getString("keywords"));
			RWApp.getApp().getAnalytics().logEvent("route_search", b);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		refreshAppState();
		super.onResume();
	}
	
}

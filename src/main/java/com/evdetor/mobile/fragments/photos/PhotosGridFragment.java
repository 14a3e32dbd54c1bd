/*
 * Shows a grid of photos. They come either as a fixed list in the fragment arguments or from
 * PhotoListJob requests for an owner id, which is the hosting activity's label when it is Labeled
 * and the account id otherwise. onCreate sets up the shared photos list and the two request
 * handlers, onCreateView builds the adapter over that list, and onResume registers the handlers
 * and starts a load when nothing is pending and the list is empty. Loaded results are appended to
 * photos, delete events remove matching entries, and each change is followed by
 * notifyDataSetChanged. Taps open the full-screen viewer unless the activity intercepts them.
 */
package com.evdetor.mobile.fragments.photos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.evdetor.mobile.activity.FullScreenPhotoActivity;
import com.evdetor.mobile.activity.PhotoActivityInfo;
import com.evdetor.mobile.activity.PhotoSource;
import com.evdetor.mobile.activity.RWAppCompatActivity;
import com.evdetor.mobile.activity.StaticPhotos;
import com.evdetor.mobile.activity.UserPhotos;
import com.evdetor.mobile.core.async.AsyncRequestHandler;
import com.evdetor.mobile.fragments.BaseFragment;
import com.evdetor.mobile.lib.jobs.net.photos.PhotosResponse;
import com.evdetor.mobile.lib.model.Account;
import com.evdetor.mobile.lib.model.Photo;

import app.track.ExtraKeys;
import app.jobs2.PhotoDeleteJob;
import jobs.PhotoListJob;
import logging.Logger2;
import nl.snp.mobile.R;
import photos.RemotePhotoAdapter;
import app.selection.Labeled;

import java.util.ArrayList;
import java.util.Iterator;

public class PhotosGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private RemotePhotoAdapter adapter;
	private MyDataSync dataSync;

	private PhotoDeleteObserver deleteObserver;

	private View emptyView;
	/**
	 * Shared by the adapter, the click handler and both handlers; onCreate guarantees it is
	 * non-null afterwards.
	 */
	private ArrayList<Photo> photos;
	/**
	 * True when onCreate received saved state; it makes the first refresh of an empty list a quick
	 * one.
	 */
	private boolean restoredFromState = false;

	@Override
	public void onResume() {
		super.onResume();
		dataSync.register(getClass().getName() + getSyncKeySuffix());
		// The count is taken before registering and refreshing, so a change in list length during
		// the steps below can be detected.
		int size = photos.size();

		deleteObserver.register(ExtraKeys.PHOTO_DELETE_EVENT);

		if (dataSync.hasRequests()) {
			showProgress();
		} else {
			if (photos.size() == 0) {
				onRefresh();
			}
		}

		// Sent only when the length changed; because onRequestOk ignores jobs that carry a key,
		// the result of this CACHE request is not appended to the grid.
		if (photos.size() != size) {
			if (Account.get().getHasAccount()) {
                dataSync.doRequest(new PhotoListJob(getOwnerId()).setQuickRefresh(false).setKey("CACHE"));
			}
		}
	}

	private String getSyncKeySuffix() {
		// Keys the registration per source: owner id 42 gives the class name followed by ".42",
		// while every static list shares one suffix.
		return hasStaticPhotos() ? ".troute" : "." + getOwnerId();
	}

	private String getOwnerId() {
		return (getActivity() instanceof Labeled)
			? ((Labeled)getActivity()).getLabel()
			: Account.get().getId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a fragment created without arguments gets the options menu with the refresh item.
		if (getArguments() == null) {
			setHasOptionsMenu(true);
		}

		dataSync = new MyDataSync();

		if (getActivity() != null && getActivity() instanceof RWAppCompatActivity) {
			RWAppCompatActivity myRwasAct = ((RWAppCompatActivity)getActivity());
			myRwasAct.registerDataSync(dataSync);
		}

		deleteObserver = new PhotoDeleteObserver();

		// Saved state marks the delete observer as paused and makes onRefresh start with a quick
		// refresh.
		if (savedInstanceState != null) {
			deleteObserver.wasPaused = true;
			restoredFromState = true;
		}

		if (getArguments() != null) {
			photos = getArguments().getParcelableArrayList("PhotoGridFragment.PhotoList");
		}

		// Falls back to an empty list when there are no arguments or the list argument is absent
		// or null, so later code can call size() without a check.
		if (photos == null) {
			photos = new ArrayList<Photo>();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view;
		if (getArguments() != null) {
			view = inflater.inflate(R.layout.fragment_photo_grid, container, false);
		} else {
			view = inflater.inflate(R.layout.fragment_users_photos, container, false);
		}

		GridView gridView = view.findViewById(R.id.grid);

		String selection = null;
		if (getArguments() != null) {
			selection = getArguments().getString("PhotoGridFragment.Selection");
		}
		// The selection stays null unless it was passed as an argument.
		adapter = new RemotePhotoAdapter(requireContext(), photos, selection);

		emptyView = view.findViewById(R.id.empty);
		TextView textView = view.findViewById(R.id.text);
		if (textView != null) {
			textView.setText(R.string.user_photos_empty);
		}

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		ViewCompat.setNestedScrollingEnabled(gridView, true);

		return view;
	}

	@Override
	public void onPause() {
		dataSync.unRegister(this);

		deleteObserver.unRegister(this, false);

		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    Photo photo;
    // Ownership defaults to false when there are no arguments or the key is missing.
    boolean isOwned = getArguments() != null && getArguments().getBoolean("PhotoGridFragment.IsOwned", false);

    FragmentActivity activity = getActivity();
    // An activity implementing PhotoClickInterceptor sees the tapped photo first; if it returns
    // true, the full-screen viewer is not opened.
    if (activity instanceof PhotoClickInterceptor) {
      photo = photos.get(position);
      if (photo != null) {
        if (((PhotoClickInterceptor)activity).onPhotoClick(photo)) {
          return;
        }
      }
    }

		// A static list is handed over as it is; otherwise the viewer gets only the owner id, and
		// position indexes into whichever source is chosen.
		PhotoSource source = hasStaticPhotos()
		                     ? new StaticPhotos(photos)
		                     : new UserPhotos(getOwnerId());

		PhotoActivityInfo info = new PhotoActivityInfo(source, position, isOwned);

		startActivity(FullScreenPhotoActivity.IntentFactory.createIntent(info));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				onRefresh();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		dataSync.unRegister(this);
		deleteObserver.unRegister(this, true);

		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		// Example: a restored fragment with an empty list asks for a quick refresh, while a list
		// of three photos is cleared and forces a full one.
		boolean quickRefresh = restoredFromState;
		if (photos.size() > 0) {
			photos.clear();
			quickRefresh = false;
		}
		adapter.notifyDataSetChanged();

		// Without an account nothing is requested, so the grid stays empty after the clear above.
		if (Account.get().getHasAccount()) {
            dataSync.doRequest(new PhotoListJob(getOwnerId()).setQuickRefresh(quickRefresh));
		} else {
			Logger2.i("onRefresh: Current user has no account");
		}
	}

	private boolean hasStaticPhotos() {
		// Only the key's presence counts, so a key mapped to null still selects static mode with
		// an empty list.
		return getArguments() != null && getArguments().containsKey("PhotoGridFragment.PhotoList");
	}

	private class MyDataSync extends AsyncRequestHandler {
		public void onRequestOk(PhotoListJob job) {
			// Only jobs without a key are applied; results are appended, not replaced, which
			// relies on onRefresh having cleared the list first.
			if (job.getKey() == null) {
				hideProgress();

				photos.addAll(((PhotosResponse) job.getResponse()).getPhotos());
				adapter.notifyDataSetChanged();

				// The empty view exists only in layouts that contain the empty id.
				if (emptyView != null) {
					if (photos.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
					}
				}
			}
		}

		public void onRequestError(PhotoListJob job) {
			// On error the list keeps whatever it already held.
			hideProgress();
		}
	}

	private class PhotoDeleteObserver extends AsyncRequestHandler {
		public void onPhotoDeleteEvent(PhotoDeleteJob job) {
			Logger2.d("onPhotoDeleteEvent");
			if (photos != null) {
				Iterator<Photo> photoIterator = photos.iterator();
				// Removing through the iterator avoids ConcurrentModificationException and drops
				// every photo with the deleted id, not just the first.
				while (photoIterator.hasNext()) {
					Photo photo = photoIterator.next();
					if (job.photoId.equals(photo.getId())) {
						photoIterator.remove();
					}
				}

				adapter.notifyDataSetChanged();
			}
		}
	}

  /**
   * Return true from onPhotoClick to consume the tap and skip the default viewer.
   */
  public interface PhotoClickInterceptor {
    boolean onPhotoClick(Photo photo);
  }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Called only when setHasOptionsMenu was set in onCreate; the refresh item is handled in
		// onOptionsItemSelected.
		inflater.inflate(R.menu.fragment_with_refresh, menu);
	}
}

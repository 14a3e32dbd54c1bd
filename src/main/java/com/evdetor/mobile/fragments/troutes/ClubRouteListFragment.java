/*
 * Shows the routes of one club in the shared paged route list, using the club id and an optional
 * invite code from the fragment arguments. While an invite code is present, each page request is a
 * join request that carries it. The first successful load clears the code, shows a joined message
 * and leaves later pages and refreshes to the plain club request.
 */
package com.evdetor.mobile.fragments.troutes;

import android.os.Bundle;
import android.widget.Toast;

import app.routes.remote.ClubRouteListRequest;
import app.routes.remote.JoinClubRouteListRequest;
import app.track.ExtraKeys;

import com.evdetor.mobile.lib.database.TrouteFilterSpec;
import com.evdetor.mobile.lib.model.troutes.Troute;

import nl.snp.mobile.R;

import java.util.List;

public class ClubRouteListFragment extends TrouteListFragment {
    private String clubId;
    private String inviteCode;

    public static ClubRouteListFragment newInstance(Bundle args){
        ClubRouteListFragment fragment = new ClubRouteListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            clubId = getArguments().getString(ExtraKeys.CLUB_ID);
            inviteCode = getArguments().getString(ExtraKeys.INVITE_CODE);
        }
    }

    @Override
    protected void fetchPage(String firstValue, TrouteFilterSpec filterSpec) {
        // The request type is chosen again on every fetch, so once onRoutesLoaded clears
        // inviteCode, all later pages use the plain club request.
        if(inviteCode != null){
            sendRequest(new JoinClubRouteListRequest(firstValue, filterSpec, clubId, inviteCode));
        } else {
            sendRequest(new ClubRouteListRequest(firstValue, filterSpec, clubId));
        }
    }

    /**
     * Also keys the persisted filter, since the base class loads and saves its sort under this
     * value.
     */
    protected String getListType(){ return "orgroutes"; }

    protected boolean supportsSearch() { return true; }
    protected boolean supportsSort() { return true; }

    @Override
    protected Integer getEmptyTextResId() {
        return R.string.club_routes_empty;
    }

    @Override
    protected void onRoutesLoaded(List<Troute> items, int total){
        // Runs only for the first successful load after joining. Removing the key from the
        // arguments stops a fragment rebuilt from them from sending the join request again.
        if( inviteCode != null){
            inviteCode = null;
            if(getArguments() != null){
                getArguments().remove(ExtraKeys.INVITE_CODE);
            }
            Toast.makeText(getActivity(), R.string.club_joined, Toast.LENGTH_LONG).show();
        }
        super.onRoutesLoaded(items, total);
    }
}

/*
 * Declares the read-only accessors a feed item exposes, such as ids, parent and type, photo,
 * metrics, text, HTML and user. It also requires the item to be Parcelable so it can be passed
 * between Android components.
 */
package com.evdetor.mobile.lib.model.feeds;

import android.os.Parcelable;

import com.evdetor.mobile.lib.model.users.RWUser;

import java.util.ArrayList;

public interface FeedEntry extends Parcelable {
    public String getId();
    public String getParentId();
    public String getParentType();
    public String getType();
    public boolean hasPhoto();
    public String getPhotoUrl();
    public ArrayList<String> getMetrics();
    public String getText();
    public String getHtml();
    public RWUser getUser();
    public String getName();
    public String getDescription();
}

/*
 * Plain data holder for a club, with helpers that build its logo thumbnail URL and an in-app view
 * link from its id.
 */
package com.evdetor.mobile.lib.model;

import java.util.Date;

public class Club {

    public String id;
    public String name;
    public String description;
    public String subhead;
    public String logo_file_name;
    public String cover_file_name;
    public Date updated_at;
    public Date created_at;
    public long user_id;

    public String getThumbUrl() {
        if (logo_file_name != null) {
            // The suffix is whatever follows the last dot, so "logo.png" gives "png"; a name with
            // no dot is used whole as the suffix.
            String[] fileparts = logo_file_name.split("\\.");
            String logo_suffix = fileparts[ fileparts.length - 1 ];

            return "https://cos.example" + String.format("/clubs/standard_logo/%1$s.%2$s", id, logo_suffix);
        }

        // Null when the club has no logo file.
        return null;
    }

    public String getViewUrl() {
        return getViewUrl(this.id);
    }

    public static String getViewUrl(String orgId) {
        return "rwgpsx://evdetor.com/organizations/" + orgId;
    }

}

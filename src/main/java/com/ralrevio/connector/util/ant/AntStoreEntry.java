/*
 * Holds a display name and a package id, used as a store entry. Equality and hash use only the
 * store id, so a set keeps one entry per id whatever its name. The installed version name is
 * looked up on demand through PackageInfoHelper.
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;

public class AntStoreEntry {

    private final String name;
    private final String storeId;

    AntStoreEntry(String name, String storeId) {
        super();
        // A null store id is rejected here, which lets equals and hashCode use storeId without a
        // null check.
        if (storeId == null) {
            throw new IllegalArgumentException("Must provide Store ID");
        }

        this.name = name;
        this.storeId = storeId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AntStoreEntry other = (AntStoreEntry) obj;
        // The name is deliberately not compared, so two entries with the same id are equal.
        if (!storeId.equals(other.storeId)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((storeId == null) ? 0 : storeId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(name);
        builder.append("(").append(storeId).append(")");
        return builder.toString();
    }

    public final String getName(Context ctx) {
        return name;
    }

    public final String getStoreId() {
        return storeId;
    }

    /**
     * Returns "<Not Installed>" when the package manager has no package with this id.
     */
    public String getVersionName(Context ctx) {
        return PackageInfoHelper.getVersionName(ctx, storeId);
    }
}

/*
 * Base for tile services. Subclasses give the URL, template and id, and by default a
 * TileDownloader built from this object fetches the tiles.
 */
package app.mbtiles;

import android.content.Context;

import app.tile.TileDownloader;

import app.tile.TileSourceBase;

import okhttp3.HttpUrl;

public abstract class TileSource {
  public abstract HttpUrl getBaseUrl();
  public abstract String getUrlTemplate();
  public abstract int getSourceId();

  public TileSourceBase createProvider(Context context) {
    return new TileDownloader(context, this);
  }

  public int[] swapTileIndices(int[] index) {
    return index;
  }
}

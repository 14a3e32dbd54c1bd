/*
 * Builds the tile provider for a hosted 512-pixel tile service. It returns a plain downloader, or
 * a composite that also reads a local MBTiles file when the active Experience supplies tiles.db.
 */
package app.mbtiles;

import android.content.Context;

import com.evdetor.mobile.lib.model.experiences.Experience;

import app.tile.CompositeTileLoader;
import app.tile.TileSourceBase;

import okhttp3.HttpUrl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HostedTileSource extends TileSource {
  private static final HttpUrl baseUrl = HttpUrl.parse("https://tile.mapvendor.example/tiles-512");

  private static final String urlTemplate = baseUrl.toString() + "/%1$d/%2$d/%3$d.png";

  @Override
  public TileSourceBase createProvider(Context context) {
    // The downloader is always built, so it serves either alone or as the fallback inside the
    // composite.
    TileSourceBase provider = super.createProvider(context);

    Experience.Companion companion = Experience.Companion;
    if (companion.active()) {
      File file = companion.get("/tiles.db");
      // A null file means there is no local tile database, and the downloader is returned alone.
      if (file != null) {
        // Local tiles come first, the downloaded ones fill the gaps
        List<TileSourceBase> sources = new ArrayList<>(2);
        sources.add(new MbtilesTileSourceProvider(file.getAbsolutePath(), false).createProvider(context));
        sources.add(provider);

        return new CompositeTileLoader(sources);
      }
    }

    return provider;
  }

  @Override
  public HttpUrl getBaseUrl() { return baseUrl; }

  @Override
  public String getUrlTemplate() { return urlTemplate; }

  @Override
  public int getSourceId() { return 0; }
}

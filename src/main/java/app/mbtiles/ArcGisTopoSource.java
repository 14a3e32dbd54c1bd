/*
 * Describes a downloadable tile service whose template writes the format arguments in order 1, 3,
 * 2, and whose index swap exchanges the last two entries to match.
 */
package app.mbtiles;

import okhttp3.HttpUrl;

public class ArcGisTopoSource extends TileSource {
  private static final HttpUrl baseUrl = HttpUrl.parse("https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile");
  private static final String urlTemplate = baseUrl.toString() + "/%1$d/%3$d/%2$d.png";

  @Override
  public HttpUrl getBaseUrl() { return baseUrl; }

  @Override
  public String getUrlTemplate() { return urlTemplate; }

  @Override
  public int getSourceId() { return 1; }

  @Override
  public int[] swapTileIndices(int[] index) {
    // Example: {5, 10, 20} becomes {5, 20, 10}.
    return new int[] { index[0], index[2], index[1] };
  }
}

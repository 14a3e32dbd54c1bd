/*
 * Describes a downloadable tile service that keeps the default index order.
 */
package app.mbtiles;

import okhttp3.HttpUrl;

public class OsmTileSource extends TileSource {
  private static final HttpUrl baseUrl = HttpUrl.parse("https://tile.openstreetmap.org");
  /**
   * A host-only HttpUrl prints with a trailing slash. It is stripped so the template does not get
   * a double slash.
   */
  private static final String urlTemplate = baseUrl.toString().replaceAll("/$", "") + "/%1$d/%2$d/%3$d.png";

  @Override
  public HttpUrl getBaseUrl() { return baseUrl; }

  @Override
  public String getUrlTemplate() { return urlTemplate; }

  @Override
  public int getSourceId() { return 4; }
}

package app.mbtiles;

import http.WebUrl;

public class OsmTileSource extends TileSource {
  private static final WebUrl baseUrl = WebUrl.parse("https://tile.openstreetmap.org");
  /**
   * One trailing slash is stripped from the URL text so the template does not begin with a double
   * slash.
   */
  private static final String urlTemplate = baseUrl.toString().replaceAll("/$", "") + "/%1$d/%2$d/%3$d.png";

  @Override
  public WebUrl getBaseUrl() { return baseUrl; }

  @Override
  public String getUrlTemplate() { return urlTemplate; }

  @Override
  public int getSourceId() { return 4; }
}

/*
 * Describes a downloadable outdoors tile service. Its template uses the three arguments in order,
 * then adds an apikey query parameter.
 */
package app.mbtiles;

import okhttp3.HttpUrl;

public class ThunderforestOutdoorsSource extends TileSource {
  private static final HttpUrl baseUrl = HttpUrl.parse("https://tile.thunderforest.com/outdoors");
  private static final String urlTemplate = baseUrl.toString() + "/%1$d/%2$d/%3$d.png?apikey=YOUR_THUNDERFOREST_API_KEY";

  @Override
  public HttpUrl getBaseUrl() { return baseUrl; }

  @Override
  public String getUrlTemplate() { return urlTemplate; }

  @Override
  public int getSourceId() { return 3; }
}

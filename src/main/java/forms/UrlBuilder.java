/*
 * Assembles a URL string, either from a preset full URL or from scheme, host, path and port, and
 * then appends URL-encoded query parameters.
 */
package forms;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {

    private String host;
    private String path;
    private String scheme = "http";
    private int port = 80;
    private Map<String, String> params = new HashMap<String, String>();
    private String fullUrl = null;

    /**
     * Encodes as application/x-www-form-urlencoded UTF-8, so a space becomes "+"; if encoding
     * fails, the text becomes an empty string.
     */
    private static String encode(String prm) {
        String enc = "";

        try {
            enc = URLEncoder.encode(prm, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return enc;
    }

    public String build() {
        StringBuilder sb = new StringBuilder();

        if (this.fullUrl != null) {
            sb.append(this.fullUrl);
        } else {
            sb.append(scheme);
            sb.append("://");
            sb.append(this.host);
            sb.append("/");
            sb.append(this.path);

            if (port != 80) {
                sb.append(":");
                sb.append(port);
            }
        }

        // Parameters appear in HashMap order and each one is followed by "&"; the trailing "&" is
        // removed below.
        if (!params.isEmpty()) {
            sb.append("?");

            for (Map.Entry<String, String> param : params.entrySet()) {
                sb.append(encode(param.getKey()));
                sb.append("=");
                sb.append(encode(param.getValue()));
                sb.append("&");
            }
        }

        String url = sb.toString();
        // The regex strips one trailing "&", so "x?a=1&b=2&" becomes "x?a=1&b=2".
        url = url.replaceAll("&$", "");
        return url;
    }

    /**
     * Adding an existing key replaces its value, so each key appears once in the query.
     */
    public UrlBuilder addParam(String key, String value) {
        this.params.put(key, value);
        return this;
    }

    public UrlBuilder setFullUrl(String url) {
        fullUrl = url;
        return this;
    }

    public UrlBuilder clearParams() {
        params.clear();
        return this;
    }

}

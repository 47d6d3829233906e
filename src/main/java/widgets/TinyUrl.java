/*
 * Shortens a link by a GET to the service address held in resources, passing the URL-encoded link
 * as the url query parameter, and uses the trimmed response body as the short link. Because
 * mainGet returns "" on any failure, an empty or failed response gives back the original URL.
 */
package widgets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.R;

public class TinyUrl {

    public static String getTinyUrl(String url) {
        try {
            String domain = App.getContext().getResources().getString(R.string.tinyurldomain);
            String tiny = JSONRetriever.mainGet(domain + "?url=" + URLEncoder.encode(url, "UTF-8")).trim();
            return tiny.length() > 0 ? tiny : url;
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }
}

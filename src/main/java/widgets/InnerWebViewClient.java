/*
 * Keeps http and https links inside the WebView by returning false, and hands every other scheme,
 * such as mailto or tel, to the system as an ACTION_VIEW intent; when no app handles that scheme,
 * startActivity throws ActivityNotFoundException.
 */
package widgets;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InnerWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}

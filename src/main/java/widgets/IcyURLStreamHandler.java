/*
 * Opens a URL handled here as an HTTP connection to the same host, port and path with query; a
 * port of -1 falls back to HTTP's default.
 */
package widgets;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class IcyURLStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
    }
}

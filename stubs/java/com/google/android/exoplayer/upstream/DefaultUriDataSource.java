// Stand-in for ExoPlayer v1 (com.google.android.exoplayer.upstream): opens http(s) and icy URIs with HttpURLConnection.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultUriDataSource implements DataSource {

    private final String userAgent;
    private volatile HttpURLConnection connection;
    private InputStream in;

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public long open(Uri uri) throws IOException {
        // Every URI is opened over HTTP here, whereas ExoPlayer's class also opens file, asset and
        // content URIs.
        connection = (HttpURLConnection) new URL(uri.toString().replaceFirst("^icy://", "http://")).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        in = connection.getInputStream();
        return connection.getContentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return in.read(buffer, offset, readLength);
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}

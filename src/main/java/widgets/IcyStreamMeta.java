/*
 * Reads the now-playing artist and title from a stream that speaks the ICY metadata protocol. It
 * asks the server to interleave metadata, skips the first block of audio, then decodes the first
 * metadata block. The fetch happens lazily on the first getter call and its result is cached in
 * the fields. A stream with no metadata still counts as parsed, so the empty defaults are returned
 * without retrying.
 */
package widgets;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IcyStreamMeta {

    private final URL streamUrl;
    private String artist = "";
    private String title = "";
    private boolean parsed;

    public IcyStreamMeta(URL streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getArtist() throws IOException {
        if (!parsed) {
            refreshMeta();
        }
        return artist;
    }

    public String getTitle() throws IOException {
        if (!parsed) {
            refreshMeta();
        }
        return title;
    }

    private void refreshMeta() throws IOException {
        HttpURLConnection con = (HttpURLConnection) streamUrl.openConnection();
        // With this header the server sends an icy-metaint response header giving how many audio
        // bytes come before each metadata block.
        con.setRequestProperty("Icy-MetaData", "1");
        try {
            String metaint = con.getHeaderField("icy-metaint");
            if (metaint != null) {
                DataInputStream in = new DataInputStream(con.getInputStream());
                // Reads and throws away the audio bytes that precede the first metadata block.
                in.readFully(new byte[Integer.parseInt(metaint.trim())]);
                // The length byte counts 16-byte units: a byte of 3 gives a 48-byte block, and 0
                // gives an empty block in which no title is found.
                byte[] meta = new byte[in.readUnsignedByte() * 16];
                in.readFully(meta);
                // "StreamTitle='Artist - Song';" yields artist "Artist" and title "Song"; the lazy
                // .*? stops at the first "';".
                Matcher m = Pattern.compile("StreamTitle='(.*?)';").matcher(new String(meta, "UTF-8"));
                if (m.find()) {
                    String streamTitle = m.group(1);
                    int sep = streamTitle.indexOf(" - ");
                    // Without " - " the whole text becomes the title and artist keeps its previous
                    // value, "" on the first fetch.
                    if (sep >= 0) {
                        artist = streamTitle.substring(0, sep).trim();
                        title = streamTitle.substring(sep + 3).trim();
                    } else {
                        title = streamTitle.trim();
                    }
                }
            }
            // Reached only when no exception was thrown, so after an IOException parsed stays
            // false and the next getter call tries again.
            parsed = true;
        } finally {
            con.disconnect();
        }
    }
}

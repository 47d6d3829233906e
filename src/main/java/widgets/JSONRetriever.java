/*
 * Small HTTP helpers that return the whole response body as a string: main sends a form-encoded
 * POST and mainGet a plain GET. Both read through read and turn every exception into an empty
 * string, so callers cannot tell a failure from an empty body.
 */
package widgets;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class JSONRetriever {

    public static String main(String url, String params) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // params must already be URL-encoded pairs such as "a=1&b=2"; they are sent as UTF-8.
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = con.getOutputStream();
            out.write(params.getBytes("UTF-8"));
            out.close();
            // Asking for the response after the body is written is what completes the request.
            return read(con);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String mainGet(String url) {
        try {
            return read((HttpURLConnection) new URL(url).openConnection());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * HttpURLConnection.getInputStream throws for 4xx and 5xx statuses, so error responses also
     * reach the callers as "". The body is decoded as UTF-8 whatever charset the server declares,
     * and the connection is closed in every case.
     */
    private static String read(HttpURLConnection con) throws Exception {
        try {
            Reader in = new InputStreamReader(con.getInputStream(), "UTF-8");
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
            in.close();
            return sb.toString();
        } finally {
            con.disconnect();
        }
    }
}

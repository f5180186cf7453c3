/*
 * An AsyncTask that turns a stream URL into its server's status. doInBackground builds the status
 * page URL, downloads the body and hands it to parse, and the result reaches the Listener through
 * TrackInfoTask.onPostExecute. parse is static and works on any page text on its own.
 */
package com.beldevik.myapp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of a live stream's server: GET http://host:port/7.html (SHOUTcast v1, one CSV
 * line current,status,peak,max,unique,bitrate,title in the body). On any failure the result is
 * PlaylistResult.empty().
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public interface Listener {
        void onMetadataLoaded(PlaylistResult result);
    }

    /** Listener of a status fetch that also tells its errors; codes -1 and -3 mean "bad HTML". */
    public interface PlaylistListener {
        void onResult(PlaylistResult result);

        void onError(String url, int errorCode);
    }

    // SHOUTcast servers give the status page only to browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    /**
     * Applies to both the connect and each read, so a silent server ends the task with an empty
     * result instead of leaving it waiting.
     */
    private static final int TIMEOUT_MS = 10000;

    StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            // Keeps the protocol, host and port and drops the path and query. A stream on port
            // 8000 at /live is asked for /7.html on port 8000. A port of -1, meaning none given,
            // keeps the protocol default.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200, redirects included, gives the empty result.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return PlaylistResult.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            // The whole body is decoded as UTF-8.
            return parse(body.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return PlaylistResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Parses a 7.html page; PlaylistResult.empty() when it holds no status line. */
    static PlaylistResult parse(String html) {
        String text = html;
        // The search is case-insensitive. Text before the body tag is dropped, and a page without
        // one is used whole.
        int start = text.toLowerCase(Locale.US).indexOf("<body>");
        if (start >= 0) {
            text = text.substring(start + "<body>".length());
        }
        // Removes every tag. For example, <html><body>12,1,40,100,30,128,Song, Part
        // 2</body></html> becomes 12,1,40,100,30,128,Song, Part 2.
        text = text.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title, so the example gives fields[6] = Song,
        // Part 2.
        String[] fields = text.split(",", 7);
        // Text with fewer than six commas is not a status line.
        if (fields.length < 7) {
            return PlaylistResult.empty();
        }
        try {
            PlaylistResult result = new PlaylistResult();
            // Fields are read in the page's order: current, status, peak, max, unique, bitrate. A
            // field that is not an integer throws and gives the empty result.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.title = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return PlaylistResult.empty();
        }
    }
}

package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's SHOUTCAST status page, &lt;stream base&gt;/7.html,
 * whose body is
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * The song title may hold commas.
 */
public class MetadataLoader extends BaseTrackInfoTask<String> {
    /** The host answered with a page that is no status page. */
    static final int ERROR_BAD_PAGE = -1;
    /** The host could not be reached or the page not read: worth asking again later. */
    static final int ERROR_CONNECTION = -2;
    /** The host answered, but not with a page (an HTTP error status). */
    static final int ERROR_NO_PAGE = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** A status page is one short line; more than this is no status page. */
    private static final int MAX_PAGE_CHARS = 8192;

    /**
     * On the main thread, either onResult with the stream's status, or onError and then
     * onResult(TrackMetadata.empty()), so the caller's progress dialog always ends.
     */
    public interface ResultCallback {
        void onResult(TrackMetadata result);

        /**
         * @param streamUrl the stream URL whose status page failed; a caller keeps it (for
         *                  ERROR_BAD_PAGE and ERROR_NO_PAGE) to not ask that host again
         * @param code ERROR_BAD_PAGE for a page that is no status page, ERROR_NO_PAGE for an HTTP
         *             error status, ERROR_CONNECTION for a host that could not be reached or read
         */
        void onError(String streamUrl, int code);
    }

    private final ResultCallback callback;
    private String streamUrl;

    public MetadataLoader(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        streamUrl = urls[0];

        try {
            URL stream = new URL(streamUrl);
            HttpURLConnection connection = open(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));

            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ERROR_NO_PAGE;
                }

                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                int count;

                while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) > 0) {
                    page.append(buffer, 0, count);
                }

                TrackMetadata result = parse(page.toString());
                return result != null ? result : ERROR_BAD_PAGE;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ERROR_CONNECTION;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackMetadata) {
            callback.onResult((TrackMetadata) result);
        } else {
            callback.onError(streamUrl, (Integer) result);
            callback.onResult(TrackMetadata.empty());
        }
    }

    private static TrackMetadata parse(String page) {
        Matcher body = BODY.matcher(page);

        if (!body.find()) {
            return null;
        }

        String[] fields = body.group(1).split(",", 7);

        if (fields.length < 7) {
            return null;
        }

        TrackMetadata result = new TrackMetadata();

        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }

        result.description = fields[6].trim();
        return result;
    }
}

package solredor.MobileVoip.NonWidgets.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs HTTP GET requests on a worker thread and hands status and body to the listener; exchange
 * is the one HTTP request and answer of the app.
 */
public class WebRequests {
    private static WebRequests instance = null;

    public static synchronized WebRequests getInstance() {
        if (instance == null) {
            instance = new WebRequests();
        }
        return instance;
    }

    public void requestUrl(final int id, final String url, final WebResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try {
                    code = exchange((HttpURLConnection) new URL(url).openConnection(), null, body);
                } catch (IOException e) {
                    // no answer: the status stays -1
                }
                byte[] data = body.toByteArray();
                listener.onRegistrationResult(id, code, data, data.length, url);
            }
        }).start();
    }

    /**
     * Sends the request, with post data when given, and reads the answer's body (or error body)
     * into body. Returns the HTTP status.
     */
    public static int exchange(HttpURLConnection connection, byte[] post, ByteArrayOutputStream body) throws IOException {
        try {
            if (post != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(post);
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = (code < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return code;
        } finally {
            connection.disconnect();
        }
    }
}

package solredor.MobileVoip.NonWidgets.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs HTTP GET requests on a worker thread and hands status and body to the listener.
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
                byte[] data = new byte[0];
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        code = connection.getResponseCode();
                        InputStream in = (code < 400 ? connection.getInputStream() : connection.getErrorStream());
                        if (in != null) {
                            ByteArrayOutputStream body = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                body.write(buffer, 0, n);
                            }
                            in.close();
                            data = body.toByteArray();
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    // no answer: the status stays -1
                }
                listener.onRegistrationResult(id, code, data, data.length, url);
            }
        }).start();
    }
}

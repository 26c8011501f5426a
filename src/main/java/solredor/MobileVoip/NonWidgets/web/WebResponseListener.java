package solredor.MobileVoip.NonWidgets.web;

/**
 * Receives the answer to a WebRequests.requestUrl call: the HTTP status (-1 when no answer came)
 * and the body with its length.
 */
public interface WebResponseListener {
    void onRegistrationResult(int id, int code, byte[] data, int incomingFormat, String url);
}

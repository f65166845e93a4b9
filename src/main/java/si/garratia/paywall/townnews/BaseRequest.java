/*
 * Carries a paywall call from start to finish. Subclasses supply the module, action and form body;
 * makeRequest builds the URL, posts the form with basic authentication from key and secret, reads
 * the body and maps the status to the subclass's parsed response or to an Error. Every failure,
 * including timeouts and unreadable answers, comes back as an Error, not an exception, so callers
 * only test the result's type.
 */
package si.garratia.paywall.townnews;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A call of the TownNews service: a form POST to baseUrl + module + "/" + action, signed with the
 * key and secret as basic authentication. Runs on the caller's thread.
 */
public abstract class BaseRequest {
    /**
     * This timeout applies to both connecting and reading, so each phase can wait up to 15
     * seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    private final String key;
    private final String secret;
    private final String baseUrl;

    protected BaseRequest(String key, String secret, String baseUrl) {
        this.key = key;
        this.secret = secret;
        this.baseUrl = baseUrl;
    }

    protected abstract String getModule();

    protected abstract String getAction();

    protected abstract String getForm();

    /**
     * Reads a successful answer's JSON.
     */
    protected abstract BaseResponse parse(String json) throws Exception;

    /**
     * The response, or an Error: INVALID_CREDENTIALS when the service refuses (4xx), UNKNOWN when
     * it can't be reached or its answer can't be read.
     */
    public BaseResponse makeRequest() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + getModule() + "/" + getAction()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String credentials = key + ":" + secret;
            // NO_WRAP keeps the Base64 on one line; a wrapped value would end in a newline inside
            // the header.
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(getForm().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // getInputStream throws for error statuses, so their body comes from the error stream,
            // which can be null; read treats null as empty.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = read(in);
            connection.disconnect();
            if (code >= 400 && code < 500) {
                // A 4xx body that isn't JSON throws here and ends up as UNKNOWN in the catch; a
                // body without a message gives null.
                return new Error(Error.ErrorType.INVALID_CREDENTIALS, new JSONObject(body).optString("message", null));
            }
            // Any status other than 200, such as 201 or 500, becomes UNKNOWN with the code as its
            // message.
            if (code != HttpURLConnection.HTTP_OK) {
                return new Error(Error.ErrorType.UNKNOWN, "HTTP " + code);
            }
            return parse(body);
        } catch (Exception e) {
            return new Error(Error.ErrorType.UNKNOWN, e.getMessage());
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream input = in) {
                byte[] buffer = new byte[1024];
                for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return out.toString("UTF-8");
    }
}

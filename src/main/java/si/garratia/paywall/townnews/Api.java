/*
 * Sends authentication requests to a paywall server off the main thread and returns the results to
 * a ResponseCallback. authenticate packs the credentials with the stored key, secret and base URL
 * into an AuthenticationRequest. A new RequestTask runs makeRequest in the background, then passes
 * the result on as an error or a success. A successful authentication yields only a display-name
 * string, not the response object.
 */
package si.garratia.paywall.townnews;

import android.os.AsyncTask;
import android.text.TextUtils;

public class Api {
    public static final String TAG = "TownNewsPaywall";
    public static final String ACTION_AUTHENTICATE = "authenticate";
    public static final String MODULE_USER = "user";

    private String baseUrl;
    private String key;
    private String secret;

    public Api(String baseUrl, String key, String secret) {
        this.baseUrl = (!TextUtils.isEmpty(baseUrl) && !baseUrl.endsWith("/")) ? baseUrl + "/" : baseUrl;
        this.key = key;
        this.secret = secret;
    }

    public void authenticate(String userName, String password, ResponseCallback callback) {
        request(new AuthenticationRequest(key, secret, baseUrl, userName, password), callback);
    }

    private void request(final BaseRequest request, final ResponseCallback callback) {
        RequestTask requestTask = new RequestTask();
        requestTask.setResponseCallback(callback);
        requestTask.execute(request);
    }

    private class RequestTask extends AsyncTask<BaseRequest, Void, BaseResponse> {
        private ResponseCallback callback;

        public void setResponseCallback(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        protected BaseResponse doInBackground(BaseRequest... params) {
            // Only the first argument is read; request always executes the task with exactly one
            // request.
            BaseRequest request = params[0];
            return request.makeRequest();
        }

        /**
         * AsyncTask runs this on the main thread; with no callback set, the result is dropped.
         */
        @Override
        protected void onPostExecute(BaseResponse responseIn) {
            if (callback != null) {
                if (responseIn instanceof Error) {
                    callback.onError((Error)responseIn);
                } else {
                    if (responseIn instanceof AuthenticationResponse) {
                        AuthenticationResponse response = (AuthenticationResponse) responseIn;
                        String screen_name = response.getScreen_name();
                        String screenname = response.getScreenname();
                        String screenName;
                        // Name fallback: screen_name if non-empty, else screenname, else the id,
                        // which is passed on even if empty or null.
                        if (!TextUtils.isEmpty(screen_name)) {
                            screenName = screen_name;
                        } else if (!TextUtils.isEmpty(screenname)) {
                            screenName = screenname;
                        } else {
                            screenName = response.getId();
                        }
                        callback.onSuccess(screenName);
                    } else {
                        callback.onSuccess(responseIn);
                    }
                }
            }
        }
    }
}

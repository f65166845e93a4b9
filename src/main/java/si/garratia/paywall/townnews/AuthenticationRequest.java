/*
 * A login call to the paywall: it posts the user name and password to the user module's
 * authenticate action and turns the JSON answer into an AuthenticationResponse.
 */
package si.garratia.paywall.townnews;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AuthenticationRequest extends BaseRequest {
    private final String userName;
    private final String password;

    public AuthenticationRequest(String key, String secret, String baseUrl, String userName, String password) {
        super(key, secret, baseUrl);
        this.userName = userName;
        this.password = password;
    }

    @Override
    protected String getModule() {
        return Api.MODULE_USER;
    }

    @Override
    protected String getAction() {
        return Api.ACTION_AUTHENTICATE;
    }

    @Override
    protected String getForm() {
        try {
            // A null name or password is sent as an empty field; URL-encoding keeps characters
            // such as & or = from splitting the form.
            return "username=" + URLEncoder.encode(userName == null ? "" : userName, "UTF-8")
                    + "&password=" + URLEncoder.encode(password == null ? "" : password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this line isn't reached.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected BaseResponse parse(String json) {
        AuthenticationResponse response = new Gson().fromJson(json, AuthenticationResponse.class);
        // Gson gives null for empty input, which becomes an UNKNOWN error instead of a null
        // response.
        if (response == null) {
            return new Error(Error.ErrorType.UNKNOWN, "Empty answer");
        }
        return response;
    }
}

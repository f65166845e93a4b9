package si.garratia.paywall.townnews;

/**
 * The service's answer to a successful authentication, read from its JSON by Gson.
 */
public class AuthenticationResponse extends BaseResponse {
    private String screen_name;
    private String screenname;
    private String id;

    public String getScreen_name() {
        return screen_name;
    }

    public String getScreenname() {
        return screenname;
    }

    public String getId() {
        return id;
    }
}

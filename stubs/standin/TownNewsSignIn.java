/*
 * Stand-in for the TownNews sign-in service: POST /townnews/user/authenticate with the form
 * fields username and password, signed with the app's key and secret as basic authentication.
 * It knows a small list of users and answers a known user's screen name and id, or 401.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TownNewsSignIn implements HttpHandler {

    /** user name -> password, screen name, id */
    private static final Map<String, String[]> USERS = new HashMap<String, String[]>();

    static {
        USERS.put("reader", new String[] {"news123", "Daily Reader", "1001"});
        USERS.put("subscriber", new String[] {"paper456", "Weekend Subscriber", "1002"});
    }

    private int requests;

    /** How many authenticate calls have arrived. */
    public synchronized int getRequestCount() {
        return requests;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        synchronized (this) {
            requests++;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> form = StandInServers.query(new String(StandInServers.body(exchange), StandardCharsets.UTF_8));
        String[] user = USERS.get(form.get("username"));
        if (authorization == null || !authorization.startsWith("Basic ") || user == null
                || !user[0].equals(form.get("password"))) {
            StandInServers.answer(exchange, 401, "{\"error\":\"invalid_credentials\"}");
            return;
        }
        StandInServers.answer(exchange, 200, "{\"screen_name\":\"" + user[1] + "\",\"id\":\"" + user[2] + "\"}");
    }
}

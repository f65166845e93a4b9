/*
 * Stand-in for the short-URL service: GET /s/<id> redirects each short id it knows to its long
 * URL and answers 404 otherwise.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ShortUrlService implements HttpHandler {

    private static final Map<String, String> LONG_URLS = new HashMap<String, String>();

    static {
        LONG_URLS.put("x7Kp2", "https://news.example/news/local/story-1001.html");
        LONG_URLS.put("v9Qm4", "https://news.example/video/clip-2002.mp4");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String longUrl = LONG_URLS.get(exchange.getRequestURI().getPath().substring("/s/".length()));
        if (longUrl == null) {
            StandInServers.answer(exchange, 404, "{\"error\":\"unknown short id\"}");
            return;
        }
        exchange.getResponseHeaders().set("Location", longUrl);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }
}

/*
 * Stand-in for the crash and session reporting service: takes POST /api/log/multipart?key=K,
 * keeps each report (the "data" part and any attachment) and answers 200; a request with no key
 * or no data part gets 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReportingService implements HttpHandler {

    public static class Report {
        public final String key;
        public final String data;
        /** Null when the report came without an attachment. */
        public final String attachment;

        Report(String key, String data, String attachment) {
            this.key = key;
            this.data = data;
            this.attachment = attachment;
        }
    }

    private final List<Report> reports = new ArrayList<Report>();

    public synchronized List<Report> getReports() {
        return new ArrayList<Report>(reports);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String key = StandInServers.query(exchange.getRequestURI().getRawQuery()).get("key");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        byte[] body = StandInServers.body(exchange);
        Map<String, String> parts = at < 0 ? new LinkedHashMap<String, String>()
                : parts(new String(body, StandardCharsets.ISO_8859_1), contentType.substring(at + "boundary=".length()));
        String data = parts.remove("data");
        if (key == null || key.isEmpty() || !"POST".equals(exchange.getRequestMethod()) || data == null) {
            StandInServers.answer(exchange, 400, "{\"error\":\"a key and a data part are required\"}");
            return;
        }
        synchronized (this) {
            reports.add(new Report(key, new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
                    parts.isEmpty() ? null : parts.values().iterator().next()));
        }
        StandInServers.answer(exchange, 200, "{\"status\":\"ok\"}");
    }

    /** The parts of a multipart body by their form names. */
    private static Map<String, String> parts(String body, String boundary) {
        Map<String, String> parts = new LinkedHashMap<String, String>();
        String[] sections = body.split("--" + java.util.regex.Pattern.quote(boundary));
        for (String section : sections) {
            int headersEnd = section.indexOf("\r\n\r\n");
            int nameAt = section.indexOf("name=\"");
            if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) {
                continue;
            }
            String name = section.substring(nameAt + 6, section.indexOf('"', nameAt + 6));
            String content = section.substring(headersEnd + 4);
            parts.put(name, content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
        }
        return parts;
    }
}

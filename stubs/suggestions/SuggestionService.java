package suggestions;

import org.json.JSONArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for the search suggestion service (https://www.google.com/complete/search), which
 * can't be had here. Once registered, https requests for that address are answered here with
 * [query, [phrases of the list below that start with the query]]; every other https address goes
 * to the JDK's own handler.
 */
public final class SuggestionService extends URLStreamHandler {
    private static final String HOST = "www.google.com";
    private static final String PATH = "/complete/search";
    private static final String[] PHRASES = {
            "weather today", "weather tomorrow", "weather this weekend", "news today",
            "news india", "cricket score", "cricket schedule", "train status",
            "how to cook rice", "how to tie a tie", "how to make tea", "how to learn java",
            "how to draw", "how to sleep better", "how to save money", "how to write a letter",
            "how to change password", "how to take a screenshot", "how to lose weight",
            "how to grow tomatoes", "translate english to hindi", "time in london"
    };

    /**
     * A URL made before this handler was registered: it carries the JDK's own https handler.
     */
    private final URL jdkContext;

    private SuggestionService(URL jdkContext) {
        this.jdkContext = jdkContext;
    }

    /**
     * Hands https requests to this stand-in. Java takes one handler factory per process: a second
     * call keeps the first.
     */
    public static synchronized void register() {
        try {
            SuggestionService service = new SuggestionService(new URL("https://localhost/"));
            URL.setURLStreamHandlerFactory(
                    protocol -> "https".equals(protocol) ? service : null);
        } catch (IOException | Error e) {
            // already registered
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!HOST.equalsIgnoreCase(url.getHost()) || !PATH.equals(url.getPath()))
            return new URL(jdkContext, url.toExternalForm()).openConnection();
        return new HttpURLConnection(url) {
            @Override
            public void connect() {
                connected = true;
            }

            @Override
            public InputStream getInputStream() {
                String query = "";
                for (String param : String.valueOf(url.getQuery()).split("&"))
                    if (param.startsWith("q="))
                        query = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8);
                JSONArray completions = new JSONArray();
                String prefix = query.toLowerCase(Locale.ROOT);
                for (String phrase : PHRASES)
                    if (phrase.startsWith(prefix))
                        completions.put(phrase);
                String answer = new JSONArray().put(query).put(completions).toString();
                return new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }
}

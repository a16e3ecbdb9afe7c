/*
 * Chooses where requests go: resolve() leaves a url as it is unless serverUrl is set, and then
 * keeps only the url's path.
 */
package server;

/**
 * Where the app's servers are. The code names each server by its own host; serverUrl, when set,
 * takes the place of every such host (a run sets it with -Dserver.url=http://127.0.0.1:port).
 */
public class ServerUrls {
    /**
     * It has no path, so with serverUrl set it resolves to serverUrl alone.
     */
    public static final String WEATHER_SERVER_URL = "http://weather.weather-app.example";

    /**
     * Read from the system property when the class loads, and null when that property is not
     * given.
     */
    public static String serverUrl = System.getProperty("server.url");

    public static String getSuffix() {
        return serverUrl == null ? "" : "(" + serverUrl + ")";
    }

    /**
     * The url with its scheme and host replaced by serverUrl, when that is set. For example
     * "http://appdata.example/landscape/a" gives "http://127.0.0.1:8080/landscape/a".
     */
    public static String resolve(String url) {
        String base = serverUrl;
        if (base == null) {
            return url;
        }
        int hostStart = url.indexOf("://");
        // The path starts at the first slash after the host; a url with no scheme or no path keeps
        // nothing and gives serverUrl alone.
        int pathStart = hostStart == -1 ? -1 : url.indexOf('/', hostStart + 3);
        return base + (pathStart == -1 ? "" : url.substring(pathStart));
    }
}

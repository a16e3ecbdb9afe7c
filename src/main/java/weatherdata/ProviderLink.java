/*
 * Holds one URL string, set by the constructor and only read after.
 */
package weatherdata;

/**
 * The page of the provider that gave the weather.
 */
public class ProviderLink {
    private final String url;

    public ProviderLink(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

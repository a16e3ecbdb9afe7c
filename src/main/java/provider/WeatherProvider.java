package provider;

/**
 * A weather provider a location's weather may come from.
 */
public class WeatherProvider {
    private final String id;
    private final String name;

    public WeatherProvider(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

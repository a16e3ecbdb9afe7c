// Stands in for the app store's rating and product services: none is installed here.
package landscape;

public class LandscapeSupport {
    public static boolean isEnabled = false;
    public static final Manager manager = new Manager();

    /**
     * Whether the store can take a rating from inside the app.
     */
    public static boolean isAvailable() {
        return false;
    }

    public static class Manager {
        public Manager get() {
            return this;
        }

        /**
         * Whether the store offers any product to buy.
         */
        public boolean hasAny() {
            return false;
        }
    }
}

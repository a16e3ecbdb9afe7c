/*
 * Linear search of a list with a matcher that reads the current item from its value field.
 */
package collections;

import java.util.List;

public class ListUtils {
    /**
     * The first element the matcher accepts, or null.
     */
    public static <T> T find(List<T> list, Matcher<T> matcher) {
        for (T item : list) {
            // Each item is stored in the matcher before matches() reads it; after find returns,
            // value holds the last item tested.
            matcher.value = item;
            if (matcher.matches()) return item;
        }
        return null;
    }

    public abstract static class Matcher<T> {
        protected Object value;

        protected abstract boolean matches();
    }
}

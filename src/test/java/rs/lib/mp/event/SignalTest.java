/*
 * Checks how Signal dispatch treats listeners. A once-listener hears only the first dispatch. A
 * listener removed during a dispatch, before its turn, is not called. A dispatch with a null value
 * gives listeners declared on Event a fresh Event object, while a listener on the narrower
 * DeltaEvent receives null.
 */
package rs.lib.mp.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SignalTest {
    @Test
    public void onceListenerHearsOneDispatchAndRemovedOnesNone() {
        List<String> heard = new ArrayList<>();
        Signal<String> signal = new Signal<>();
        EventListener<String> later = v -> heard.add("later " + v);
        signal.addOnce(v -> heard.add("once " + v));
        signal.add(v -> {
            heard.add("each " + v);
            // This runs before later in the same dispatch, so later is gone before "a" reaches it
            // and never hears anything.
            signal.remove(later);
        });
        signal.add(later);
        signal.dispatch("a");
        signal.dispatch("b");
        // The once-listener appears only for "a", while the each-listener hears both values.
        assertEquals(List.of("once a", "each a", "each b"), heard);
    }

    @Test
    public void dispatchWithoutValueHandsAnEventToListenersTakingOneAndNullToNarrowerOnes() {
        List<Object> heard = new ArrayList<>();
        Signal<Object> signal = new Signal<>();
        signal.add(new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                heard.add(e);
            }
        });
        signal.add(new EventListener<DeltaEvent>() {
            @Override
            public void onEvent(DeltaEvent e) {
                heard.add(e);
            }
        });
        // With a null value, the Event listener receives a created Event, while the DeltaEvent
        // listener receives null.
        signal.dispatch(null);
        assertTrue(heard.get(0) instanceof Event);
        assertNull(heard.get(1));
    }
}

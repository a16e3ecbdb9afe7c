/*
 * Stores initializers in lists keyed by class name, or by class name plus "#" and a style. apply
 * walks the control's class chain and runs, for each class from base to derived, the initializers
 * registered with no style, and then those for the control's name. Initializers registered more
 * than once under a key run once each, in the order added.
 */
package rs.lib.gl.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import font.FontStyle;

/**
 * Initializers by control class and style name (the control's name). A control gets those registered for its
 * class and each superclass, base classes first, then those for its style name.
 */
public abstract class Theme {
    public abstract static class Initializer {
        public abstract void init(Control control);
    }

    private final HashMap<String, List<Initializer>> initializers = new HashMap<>();
    public FontStyle smallFontStyle;
    public FontStyle mediumFontStyle;
    public FontStyle timeFontStyle;
    public FontStyle ampmFontStyle;
    public FontStyle smallTimeFontStyle;
    public FontStyle temperatureFontStyle;

    private static String key(Class<?> type, String style) {
        // Worked example: Button with style "hint" gives "rs.lib.gl.ui.Button#hint"; with no
        // style, just "rs.lib.gl.ui.Button".
        return style == null ? type.getName() : type.getName() + "#" + style;
    }

    public void addInitializer(Initializer initializer, Class<?> type) {
        addInitializer(initializer, type, null);
    }

    public void addInitializer(Initializer initializer, Class<?> type, String style) {
        initializers.computeIfAbsent(key(type, style), k -> new ArrayList<>()).add(initializer);
    }

    public void apply(Control control) {
        ArrayList<Class<?>> types = new ArrayList<>();
        for (Class<?> c = control.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            // Inserting at 0 puts base classes first, so more derived initializers can override
            // them; Object is left out.
            types.add(0, c);
        }
        for (Class<?> c : types) {
            run(initializers.get(key(c, null)), control);
        }
        // Style initializers run after every plain one, so for a named control they take
        // precedence.
        if (control.name != null) {
            for (Class<?> c : types) {
                run(initializers.get(key(c, control.name)), control);
            }
        }
    }

    private static void run(List<Initializer> list, Control control) {
        // Keys with nothing registered are skipped.
        if (list == null) return;
        for (Initializer i : list) {
            i.init(control);
        }
    }

    public FontStyle getSmallFontStyle() {
        return smallFontStyle;
    }

    public FontStyle getMediumFontStyle() {
        return mediumFontStyle;
    }

    public FontStyle getTimeFontStyle() {
        return timeFontStyle;
    }

    public FontStyle getTemperatureFontStyle() {
        return temperatureFontStyle;
    }

    public void dispose() {
        // The subclass hook runs before the lists are cleared.
        doDispose();
        initializers.clear();
    }

    protected void doDispose() {
    }
}

/*
 * Event named "configurationChange" that carries an Android Configuration to its listeners.
 */
package app.main;

import android.content.res.Configuration;

import rs.lib.mp.event.Event;

public class ConfigurationChangeEvent extends Event {
    public Configuration configuration;

    public ConfigurationChangeEvent(Configuration configuration) {
        super("configurationChange");
        this.configuration = configuration;
    }
}

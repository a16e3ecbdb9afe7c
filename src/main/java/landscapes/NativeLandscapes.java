/*
 * Lists the ids of the built-in landscapes, here only LandscapeRepository.NATIVE_LANDSCAPE_ID.
 */
package landscapes;

import host.LandscapeRepository;

/**
 * The landscapes built into the app.
 */
public class NativeLandscapes {
    public static final String[] ids = {LandscapeRepository.NATIVE_LANDSCAPE_ID};
}

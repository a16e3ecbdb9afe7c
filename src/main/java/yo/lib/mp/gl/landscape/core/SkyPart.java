/*
 * Creates its Sky on the first attach and reuses it after that; on each attach it sizes the sky to
 * the view's width and horizon level and matches its visibility and play state.
 */
package yo.lib.mp.gl.landscape.core;

import sky.Sky;

/**
 * Shows the view's sky above its horizon.
 */
public class SkyPart extends LandscapePart {
    private Sky sky;

    public SkyPart() {
        super("sky");
    }

    public Sky getSky() {
        return sky;
    }

    @Override
    protected void doAttach() {
        LandscapeView view = getView();
        if (sky == null) sky = new Sky(view);
        sky.setVisible(view.getWantSky());
        getContainer().addChild(sky);
        sky.setSize(view.getWidth(), view.getSkyHorizonLevel());
        sky.setPlay(isPlay());
        sky.validate();
    }

    @Override
    protected void doDetach() {
        if (sky.parent != null) sky.parent.removeChild(sky);
    }

    @Override
    protected void doPlay(boolean play) {
        if (sky != null) sky.setPlay(play);
    }

    @Override
    protected void doDispose() {
        // A part disposed without ever attaching has no sky.
        if (sky != null) sky.dispose();
    }
}

/*
 * Keeps a quad's texture region, filtering and blend values, optional corner vertices, and
 * per-corner light and cover colours for the renderer to read. Width and height come from the
 * vertex bounds once vertices exist, and from the region's frame otherwise; every size setter
 * turns the quad into vertices. Colour set with setColor, or inherited from parents, reaches the
 * corners through updateColorTransform, which overwrites all four.
 */
package rs.lib.mp.pixi;

/**
 * A textured quad. Without vertices it spans its region's frame; with them, the four corners are
 * given as x,y pairs in local space. lights and covers hold rgba per corner: the texel is multiplied
 * by the light and the cover is added.
 */
public class Sprite extends DisplayObjectContainer implements SizedObject {
    private TextureRegion subTexture;
    private int filtering = 1;
    private int blendMode = 0;
    /**
     * Null until it is set or a size setter runs; when present, its first eight entries are the
     * corners.
     */
    private float[] vertices;
    private final float[] covers = new float[16];
    /**
     * Lights start at one and covers at zero, so a fresh corner leaves the texel unchanged.
     */
    private final float[] lights = new float[16];

    public Sprite(TextureRegion subTexture) {
        this.subTexture = subTexture;
        setRenderable(true);
        for (int i = 0; i < 16; i++) {
            lights[i] = 1f;
        }
    }

    public Sprite(TextureRegion subTexture, boolean renderable) {
        this(subTexture);
        setRenderable(renderable);
    }

    public TextureRegion getSubTexture() {
        return subTexture;
    }

    public void setSubTexture(TextureRegion value) {
        subTexture = value;
    }

    public int getFiltering() {
        return filtering;
    }

    public void setFiltering(int value) {
        filtering = value;
    }

    public int getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(int value) {
        blendMode = value;
    }

    public float[] getVertices() {
        return vertices;
    }

    public void setVertices(float[] value) {
        vertices = value;
    }

    public float[] getCovers() {
        return covers;
    }

    public float[] getLights() {
        return lights;
    }

    private float bound(int offset, boolean max) {
        float[] v = vertices;
        float r = v[offset];
        // Steps over every other entry: offset 0 reads x at 0, 2, 4 and 6, and offset 1 reads y at
        // 1, 3, 5 and 7.
        for (int i = offset + 2; i < 8; i += 2) {
            r = max ? Math.max(r, v[i]) : Math.min(r, v[i]);
        }
        return r;
    }

    @Override
    public float getWidth() {
        // After setSize(30, 20) the x values are 0, 30, 30 and 0, so the width is 30.
        if (vertices != null) return bound(0, true) - bound(0, false);
        // With no region and no vertices, the size is zero.
        return subTexture == null ? 0f : subTexture.getFrame().getWidth();
    }

    @Override
    public float getHeight() {
        if (vertices != null) return bound(1, true) - bound(1, false);
        return subTexture == null ? 0f : subTexture.getFrame().getHeight();
    }

    @Override
    public void setWidth(float value) {
        // Rebuilds all four corners from the origin, so a custom shape becomes an axis-aligned
        // rectangle.
        setSize(value, getHeight());
    }

    @Override
    public void setHeight(float value) {
        setSize(getWidth(), value);
    }

    /** Stretches the quad to width x height from the local origin. */
    @Override
    public void setSize(float width, float height) {
        // The existing array is reused when there is one.
        if (vertices == null) vertices = new float[8];
        float[] v = vertices;
        v[0] = 0f;
        v[1] = 0f;
        v[2] = width;
        v[3] = 0f;
        v[4] = width;
        v[5] = height;
        v[6] = 0f;
        v[7] = height;
    }

    @Override
    public void setColor(int value) {
        super.setColor(value);
        float[] ct = requestColorTransform();
        // Writes the rgb multipliers: 0xff8000 gives 1, about 0.502, and 0.
        ct[4] = ((value >> 16) & 0xff) / 255f;
        ct[5] = ((value >> 8) & 0xff) / 255f;
        ct[6] = (value & 0xff) / 255f;
        // Applying at once pushes the new multipliers into every corner's light.
        applyColorTransform();
    }

    public void setColorLight(int value) {
        setColor(value);
    }

    public void setVertexColor(int vertexIndex, int color) {
        // Each corner takes four floats, so corners run from 0 to 3. Alpha and covers are left
        // alone, and a later updateColorTransform with a composite overwrites what is set here.
        int i = vertexIndex * 4;
        lights[i] = ((color >> 16) & 0xff) / 255f;
        lights[i + 1] = ((color >> 8) & 0xff) / 255f;
        lights[i + 2] = (color & 0xff) / 255f;
    }

    /** ct as ColorUtils lays it out: rgb offsets, alpha, rgb multipliers, alpha offset. */
    public void setVertexColorTransform(int vertexIndex, float[] ct) {
        int i = vertexIndex * 4;
        // The multipliers and alpha go to lights, and the offsets and alpha offset go to covers,
        // both in rgba order.
        lights[i] = ct[4];
        lights[i + 1] = ct[5];
        lights[i + 2] = ct[6];
        lights[i + 3] = ct[3];
        covers[i] = ct[0];
        covers[i + 1] = ct[1];
        covers[i + 2] = ct[2];
        covers[i + 3] = ct[7];
    }

    /** A null composite leaves the corner colours as they are. */
    @Override
    public void updateColorTransform() {
        super.updateColorTransform();
        float[] ct = getCompositeColorTransform();
        // Otherwise, the same composite is copied into all four corners.
        if (ct == null) return;
        for (int v = 0; v < 4; v++) {
            setVertexColorTransform(v, ct);
        }
    }

    @Override
    public boolean hitTest(float x, float y) {
        // When a hit rect is set, it takes over from the quad bounds.
        if (getHitRect() != null) return super.hitTest(x, y);
        float left = vertices == null ? 0f : bound(0, false);
        float top = vertices == null ? 0f : bound(1, false);
        // The bounds are half-open like Rectangle.contains: a 30-wide quad at 0 is hit at 29.9 but
        // not at 30.
        return x >= left && y >= top && x < left + getWidth() && y < top + getHeight() && isInsideMasks(x, y);
    }
}

/*
 * Reads a region rectangle of four floats from a FlatBuffers table, with each getter going through
 * field.
 */
package fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * table FbRegion { x: float; y: float; width: float; height: float; }
 */
public final class FbRegion extends Table {
    FbRegion assign(int i, ByteBuffer buffer) {
        __reset(i, buffer);
        return this;
    }

    private float field(int index) {
        int o = __offset(4 + 2 * index);
        // Unlike FbDob's numbers, an absent field here reads as 0. A missing side therefore cannot
        // be told from a stored zero.
        return o != 0 ? bb.getFloat(o + bb_pos) : 0f;
    }

    public float getX() {
        return field(0);
    }

    public float getY() {
        return field(1);
    }

    public float getWidth() {
        return field(2);
    }

    public float getHeight() {
        return field(3);
    }
}

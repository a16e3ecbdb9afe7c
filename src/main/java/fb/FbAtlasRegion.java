/*
 * Reads one region entry of a texture atlas from a FlatBuffers buffer, with every field as a
 * string. assign points the accessor at a table, and each getter reads its own slot through field.
 */
package fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * table FbAtlasRegion { name: string; x: string; y: string; width: string; height: string;
 * splitX: string; splitY: string; }
 */
public final class FbAtlasRegion extends Table {
    FbAtlasRegion assign(int i, ByteBuffer buffer) {
        __reset(i, buffer);
        return this;
    }

    /**
     * Slot n sits at vtable byte 4 + 2n. __offset gives 0 when the table lacks that slot, and this
     * reads as null.
     */
    private String field(int index) {
        int o = __offset(4 + 2 * index);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String name() {
        return field(0);
    }

    public String getX() {
        return field(1);
    }

    public String getY() {
        return field(2);
    }

    public String getWidth() {
        return field(3);
    }

    public String getHeight() {
        return field(4);
    }

    public String getSplitX() {
        return field(5);
    }

    public String getSplitY() {
        return field(6);
    }
}

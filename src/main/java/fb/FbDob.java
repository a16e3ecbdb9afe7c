/*
 * Reads one node of a sprite tree from a FlatBuffers buffer. getRootAsFbDob finds the root node,
 * and children and regions are reached from it through vectors of table offsets. Each child or
 * region accessor is a fresh FbDob or FbRegion pointed at the same buffer. Strings and floats both
 * go through slot, where a result of 0 marks an absent field.
 */
package fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One node of a sprite tree .bin: table FbDob { name: string; type: string; exported: string;
 * x: float; y: float; pivotX: float; pivotY: float; alpha: float; rotation: float; region: FbRegion;
 * regions: [FbRegion]; children: [FbDob]; }. An absent number reads as null.
 */
public final class FbDob extends Table {
    FbDob assign(int i, ByteBuffer buffer) {
        __reset(i, buffer);
        return this;
    }

    public static FbDob getRootAsFbDob(ByteBuffer bb) {
        // FlatBuffers stores every number little-endian, so the order is set on the caller's
        // buffer itself. The first four bytes at the position hold the root table's offset from
        // that position.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return new FbDob().assign(bb.getInt(bb.position()) + bb.position(), bb);
    }

    private int slot(int index) {
        return __offset(4 + 2 * index);
    }

    private String string(int index) {
        int o = slot(index);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    /**
     * The result is boxed so that an absent field reads as null rather than 0. This lets callers
     * tell a missing value from a stored zero.
     */
    private Float number(int index) {
        int o = slot(index);
        return o != 0 ? bb.getFloat(o + bb_pos) : null;
    }

    public String getName() {
        return string(0);
    }

    public String getType() {
        return string(1);
    }

    public String getExported() {
        return string(2);
    }

    public Float getX() {
        return number(3);
    }

    public Float getY() {
        return number(4);
    }

    public Float getPivotX() {
        return number(5);
    }

    public Float getPivotY() {
        return number(6);
    }

    public Float getAlpha() {
        return number(7);
    }

    public Float getRotation() {
        return number(8);
    }

    public FbRegion getRegion() {
        int o = slot(9);
        if (o == 0) return null;
        return new FbRegion().assign(__indirect(o + bb_pos), bb);
    }

    public int getRegionCount() {
        int o = slot(10);
        return o != 0 ? __vector_len(o) : 0;
    }

    public FbRegion getRegion(int i) {
        // Each vector element is a 4-byte offset to a table, hence i * 4. Callers keep i below
        // getRegionCount.
        return new FbRegion().assign(__indirect(__vector(slot(10)) + i * 4), bb);
    }

    public int getChildCount() {
        int o = slot(11);
        return o != 0 ? __vector_len(o) : 0;
    }

    public FbDob getChild(int i) {
        return new FbDob().assign(__indirect(__vector(slot(11)) + i * 4), bb);
    }
}

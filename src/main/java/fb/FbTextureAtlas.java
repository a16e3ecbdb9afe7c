/*
 * Reads the region list of a texture atlas from a FlatBuffers buffer. getRootAsFbTextureAtlas
 * finds the root, and getRegion reaches each FbAtlasRegion through the vector of 4-byte table
 * offsets in slot 0.
 */
package fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Root table of an atlas .bin: table FbTextureAtlas { regions: [FbAtlasRegion]; }
 */
public final class FbTextureAtlas extends Table {
    FbTextureAtlas assign(int i, ByteBuffer buffer) {
        __reset(i, buffer);
        return this;
    }

    public static FbTextureAtlas getRootAsFbTextureAtlas(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return new FbTextureAtlas().assign(bb.getInt(bb.position()) + bb.position(), bb);
    }

    public int getRegionCount() {
        int o = __offset(4);
        // A file without the vector reports zero regions.
        return o != 0 ? __vector_len(o) : 0;
    }

    public FbAtlasRegion getRegion(int i) {
        int o = __offset(4);
        return new FbAtlasRegion().assign(__indirect(__vector(o) + i * 4), bb);
    }
}

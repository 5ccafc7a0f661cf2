package app.codec;

import java.nio.ByteBuffer;

public class PcmBuffer extends AudioNode {

    public static ByteBuffer buffer = null;
    public int length = 0;

    public void reset() {
        length = 0;
    }
}

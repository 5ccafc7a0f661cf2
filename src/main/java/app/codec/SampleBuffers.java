package app.codec;

import java.nio.ByteBuffer;

public class SampleBuffers extends AudioNode {
    public static ByteBuffer inputBuffer = null;
    public static ByteBuffer tempBuffer = null;
    public static ByteBuffer outputBuffer = null;
    public int readPos = 0;
    public int writePos = 0;
    public int count = 0;
}

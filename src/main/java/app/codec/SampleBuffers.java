package app.codec;

import java.nio.ByteBuffer;

public class SampleBuffers extends AudioNode {
    public static ByteBuffer inputBuffer = null;
    public static ByteBuffer tempBuffer = null;
    public static ByteBuffer outputBuffer = null;
    public int readPos = 0;
    public int writePos = 0;
    public int count = 0;
    // stream info and the length of the last frame read
    public double duration = 0;
    public int frameRate = 25;
    public int width = 0;
    public int height = 0;
    public int frameLength = 0;
}

package app.codec;

import app.base.BaseTrack;

// 编解码节点的公共父类。
public class AudioNode extends BaseTrack {
    public double timeOffset = 0.0d;
    public int bitrateKbps = 25;
    public double elapsed = 0.0d;
    public AudioNode() {
        super(1);
    }
}

/*
 * Emits silence as fixed-size PCM frames. The constructor derives one frame's duration and byte
 * count from 1152 samples and the rate, channel and sample-width fields, then copies that many
 * zero bytes into cache once. advance rewinds cache and moves playPosition by one frame until
 * totalDuration is reached.
 */
package app.timeline;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

import app.common.AppContext;

public class SilenceTrack extends ImageTrack {
    public byte[]  silenceBuffer;
    public double silenceFrameDuration;
    public int frameBytes;
    public long sampleRate =44100;
    public int channelCount =2;
    public int bytesPerSample =2;

    @Override
    public int seekTo(int targetTime,int viewWidth,int viewHeight)
    {
        long target = targetTime * 1000L;

        if(target == (long)playPosition )
            return 1;

        if(target>=totalDuration)
            return -1;

        playPosition = target;
        return 1;
    }

    @Override
    public void finalize ()
    {
        silenceBuffer = null;
        super.finalize();
    }

    @Override
    public int advance()
    {
        counter = 6;

        if( playPosition >= totalDuration)
        {
            Objects.requireNonNull(AppContext.logDatabase);
            return  -1;
        }

        // Rewinding lets the consumer read the same zero frame again, and status still holds
        // frameBytes from the constructor.
        ByteBuffer bb = (ByteBuffer)cache;
        bb.position(0);
        elapsed =elapsed + 1;
        playPosition = playPosition + frameDuration;
        return 1;
    }

    /**
     * Because this is overridden, shared code that asks for the frame length gets the silence
     * frame's duration.
     */
    @Override
    public double frameDurationMs(){
        return silenceFrameDuration;
    }

    @Override
    public long resetPlayback(int viewWidth,int viewHeight)
    {
        super.resetPlayback(viewWidth,viewHeight);
        return(1);
    }

    public SilenceTrack(int trackType,String projectId)
    {
        super(trackType,projectId,0);

        double count;
        silenceBuffer = new byte[8096];
        Arrays.fill(silenceBuffer,(byte)0);
        counter = 6;

        // Field initializers have already run here, so 1152*1000/44100 gives about 26.12 per frame
        // and 2*1152*2 gives 4608 bytes, which fits in the 8096-byte buffer.
        int samplesInOutput  =1152 ;

        // duration of one frame of silent samples
        count = (double)(samplesInOutput  *1000)/sampleRate;
        silenceFrameDuration =count;

        // compute silence bytes
        frameBytes = (int)(bytesPerSample * (long)samplesInOutput * channelCount);

        // cache must already be a ByteBuffer with room for frameBytes.
        ByteBuffer bb = (ByteBuffer)cache;
        bb.position(0);
        bb.put(silenceBuffer,0,frameBytes);
        bb.position(0);

        status = frameBytes;
        frameDuration = silenceFrameDuration;
    }
}

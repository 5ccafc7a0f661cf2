/*
 * Holds one MediaSource, fixed at construction, in a public final field.
 */
package app.wrap;

import app.media.MediaSource;

public class SourceWrapper {
    public final MediaSource processor;

    public SourceWrapper(MediaSource mS) {
        processor = mS;
    }
}

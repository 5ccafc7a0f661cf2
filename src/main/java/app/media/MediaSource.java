package app.media;

/** A media source that SourceWrapper wraps. */
public interface MediaSource {}

package app.base;

/**
 * Common base of the project's engines, tracks and segments: a name tag that the log names them by.
 */
public class BaseTrack {
    public String name = "";

    public BaseTrack(int kind) {
    }
}

package com.ralvaza.mobilevid;

/* Draws frames that a master renders into textures of its own GL context, which this
 * subordinate's context shares. */
public interface GLOffscreenSubordinate {
    /* A new frame: the texture id in the master's context, its time stamp and its 4x4 texture
     * transform. */
    void frameUpdate(int texId, long tsNanos, float[] transform);

    /* Called before the master reuses the texture of the previous frame. */
    void finishUseOfPreviousFrame();

    void sourceSizeUpdate(int w, int h);

    void masterContextInvalid();
}

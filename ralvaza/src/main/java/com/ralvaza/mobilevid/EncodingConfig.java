package com.ralvaza.mobilevid;

/* Settings of a SharedGLEncoder, and where its failures are reported. */
public class EncodingConfig {
    /* Told of failures on the encoder thread. */
    public interface EncodeListener {
        /* The mux could not open or halted; nothing more is output. */
        void muxFatalError(String message);

        /* The network output failed and was closed. */
        void networkOutputFatalError(String message);

        /* The recording output failed and was closed. */
        void recordingFatalError(String message);
    }

    public int width;
    public int height;
    public int bitsPerSecond;
    /* Must be nonzero. */
    public int framesPerSecond;
    /* Receives every chunk of transport stream, may be null. */
    public PGSCMux.MuxCallback muxCallback;
    /* May be null. */
    public EncodeListener encodeListener;
}

package com.ralvaza.mobilevid;

/* Records the transport stream to a file. */
public class MuxRecordingConfig {
    public final String filePath;

    public MuxRecordingConfig(String filePath) {
        this.filePath = filePath;
    }
}

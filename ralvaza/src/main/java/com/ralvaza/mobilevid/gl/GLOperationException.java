package com.ralvaza.mobilevid.gl;

/* A GL call, shader compile or program link failed. */
public class GLOperationException extends Exception {
    public GLOperationException(String reason) {
        super(reason);
    }
}

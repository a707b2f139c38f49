package com.ralvaza.mobilevid.gl;

import android.opengl.GLES20;

public class GLMisc {
    /* 4x4 identity matrix, column-major as GL takes it. */
    public static final float[] IDENTITY = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };

    /* Throws when GL has recorded an error since the last check. */
    public static void checkGlError(String op) throws GLOperationException {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR)
            throw new GLOperationException(op + ": glError 0x" + Integer.toHexString(error));
    }
}

/*
 * Compiles and links a two-shader GL program that draws one textured rectangle, then draws an
 * external texture with it. The constructor builds the program and looks up its attribute and
 * uniform locations. draw binds those to the texture, the two matrices and the shared static
 * vertex buffers for a four-vertex strip. release frees the program. All calls need a current GL
 * context on the calling thread.
 */
package com.ralvaza.mobilevid.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/* OpenGL ES 2.0 program drawing an external OES texture (as a SurfaceTexture gives it) onto a
 * rectangle. With forYUV the texture's channels carry Y, U and V, converted to RGB by BT.601. */
public class TexturedRectProgram {
    /**
     * Positions go through the caller's MVP matrix; texture coordinates go through the texture
     * transform, such as a SurfaceTexture's matrix.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * External OES textures need this extension and the samplerExternalOES type in place of
     * sampler2D.
     */
    private static final String FRAGMENT_HEADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n";

    private static final String FRAGMENT_SHADER_RGB = FRAGMENT_HEADER +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // BT.601 video range: columns are the weights of Y, U and V.
    private static final String FRAGMENT_SHADER_YUV = FRAGMENT_HEADER +
            "void main() {\n" +
            "    vec3 yuv = texture2D(sTexture, vTextureCoord).rgb - vec3(0.0625, 0.5, 0.5);\n" +
            "    mat3 toRgb = mat3(1.164, 1.164, 1.164, 0.0, -0.392, 2.017, 1.596, -0.813, 0.0);\n" +
            "    gl_FragColor = vec4(clamp(toRgb * yuv, 0.0, 1.0), 1.0);\n" +
            "}\n";

    // Triangle strip covering -1..1, and its texture coordinates.
    private static final FloatBuffer VERTICES = floatBuffer(-1, -1, 1, -1, -1, 1, 1, 1);
    /**
     * Direct buffers in native order, as glVertexAttribPointer needs for client-side arrays; draw
     * reads them without moving their positions, so every instance can share them.
     */
    private static final FloatBuffer TEX_COORDS = floatBuffer(0, 0, 1, 0, 0, 1, 1, 1);

    /**
     * Not final, so release can set it to 0.
     */
    private int program;
    private final int aPosition;
    private final int aTextureCoord;
    private final int uMVPMatrix;
    private final int uTexMatrix;

    public TexturedRectProgram(boolean forYUV) throws GLOperationException {
        int vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        // forYUV picks the fragment shader; the vertex shader is the same for both.
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, forYUV ? FRAGMENT_SHADER_YUV : FRAGMENT_SHADER_RGB);
        program = GLES20.glCreateProgram();
        if (program == 0)
            throw new GLOperationException("glCreateProgram failed");
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders; they are freed with it.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On a failed link the info log is read before release deletes the program.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            release();
            throw new GLOperationException("Program link failed: " + log);
        }
        // Looked up after linking, as locations exist only then; GL gives -1 for a name it doesn't
        // find.
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        uMVPMatrix = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
        // Catches a GL error raised by any setup call above.
        GLMisc.checkGlError("program setup");
    }

    /* Draws texture texId through texTransform onto a width x height viewport, placed by mvp. */
    public void draw(float[] mvp, float[] texTransform, int width, int height, int texId)
            throws GLOperationException {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        // sTexture is never set, so it keeps its default of 0 and samples texture unit 0, the unit
        // bound here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texTransform, 0);
        GLES20.glEnableVertexAttribArray(aPosition);
        // Two floats per vertex, so the stride is 8 bytes.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 8, VERTICES);
        GLES20.glEnableVertexAttribArray(aTextureCoord);
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 8, TEX_COORDS);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTextureCoord);
        // Leaves no texture or program bound for later GL code in the same context.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
        GLMisc.checkGlError("draw");
    }

    /* Frees the GL program; call on the thread whose context made it. */
    public void release() {
        // Deleting program 0 is ignored by GL, so a second release does nothing.
        GLES20.glDeleteProgram(program);
        program = 0;
    }

    private static int compile(int type, String source) throws GLOperationException {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0)
            throw new GLOperationException("glCreateShader failed");
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed shader is deleted before the exception, with its log in the message.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new GLOperationException("Shader compile failed: " + log);
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float... values) {
        // 4 bytes per float.
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }
}

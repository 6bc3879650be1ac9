// Stand-in for Mojang's com.mojang.blaze3d.platform.GlStateManager, written from the mod's calls.
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;

/** No GL context: object ids are handed out from counters, and every other call does nothing. */
public class GlStateManager {
    private static int nextTexture = 1;
    private static int nextFramebuffer = 1;

    public static int _genTexture() { return nextTexture++; }
    public static void _bindTexture(int id) { }
    /**
     * Deleting frees nothing in this stub, and the counters only count up, so ids are never
     * reused, unlike GL.
     */
    public static void _deleteTexture(int id) { }
    public static void _texParameter(int target, int name, int value) { }
    public static void _texImage2D(int target, int level, int internalFormat, int w, int h, int border, int format,
                                   int type, IntBuffer pixels) { }
    public static int glGenFramebuffers() { return nextFramebuffer++; }
    public static void _glBindFramebuffer(int target, int fbo) { }
    public static void _glDeleteFramebuffers(int fbo) { }
    public static void _glFramebufferTexture2D(int target, int attachment, int texTarget, int tex, int level) { }
    public static void _glBlitFrameBuffer(int sx0, int sy0, int sx1, int sy1, int dx0, int dy0, int dx1, int dy1,
                                          int mask, int filter) { }

    public enum SourceFactor {
        ONE, ZERO, SRC_ALPHA, ONE_MINUS_SRC_ALPHA
    }

    public enum DestFactor {
        ONE, ZERO, SRC_ALPHA, ONE_MINUS_SRC_ALPHA
    }
}

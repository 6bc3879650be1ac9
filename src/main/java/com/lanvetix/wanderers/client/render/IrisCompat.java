package com.lanvetix.wanderers.client.render;

import java.lang.reflect.Method;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Iris shader-pack compatibility helpers, resolved by reflection so Iris is not
 * a hard dependency.
 */
@OnlyIn(Dist.CLIENT)
public final class IrisCompat {

    private static Method areShadowsBeingRendered;
    private static boolean resolved;
    private static Object irisApi;
    private static Method isShaderPackInUse;
    private static boolean apiResolved;

    private IrisCompat() {}

    /**
     * True while Iris is rendering the shadow-map pass. Reflects into Iris'
     * {@code ShadowRenderingState} once (no hard dependency); on any failure
     * it degrades to false — never a crash.
     */
    public static boolean isRenderingShadowPass() {
        // The lookup runs only once per session. If it fails, every later call returns false
        // without trying reflection again.
        if (!resolved) {
            resolved = true;
            try {
                Class<?> c = Class.forName("net.irisshaders.iris.shadows.ShadowRenderingState");
                areShadowsBeingRendered = c.getMethod("areShadowsCurrentlyBeingRendered");
            } catch (Throwable ignored) {
                areShadowsBeingRendered = null;
            }
        }
        if (areShadowsBeingRendered == null) return false;
        try {
            // A null or non-Boolean result counts as false.
            return Boolean.TRUE.equals(areShadowsBeingRendered.invoke(null));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True while a shader pack is active in Iris. Resolved by reflection once, like
     * {@link #isRenderingShadowPass()}; without Iris it is always false.
     */
    public static boolean isShaderPackInUse() {
        if (!apiResolved) {
            apiResolved = true;
            try {
                Class<?> c = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = c.getMethod("getInstance").invoke(null);
                isShaderPackInUse = c.getMethod("isShaderPackInUse");
            } catch (Throwable ignored) {
                isShaderPackInUse = null;
            }
        }
        if (isShaderPackInUse == null) return false;
        try {
            return Boolean.TRUE.equals(isShaderPackInUse.invoke(irisApi));
        } catch (Throwable ignored) {
            return false;
        }
    }
}

// Stand-in for NeoForge's net.neoforged.fml.common.EventBusSubscriber, written from the mod's calls.
package net.neoforged.fml.common;

import java.lang.annotation.*;
import net.neoforged.api.distmarker.Dist;

/** The stand-in loader (net.neoforged.fml.ModLoader) picks each listener's bus by its event type, not by bus(). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
    String modid() default "";
    Bus bus() default Bus.GAME;

    enum Bus { MOD, GAME }
}

// Stand-in for NeoForge's net.neoforged.neoforge.common.conditions.ICondition, written from the mod's calls.
package net.neoforged.neoforge.common.conditions;

import com.mojang.serialization.MapCodec;

/** A data-load condition (e.g. on a recipe); its codec is registered under NeoForgeRegistries.Keys.CONDITION_CODECS. */
public interface ICondition {
    boolean test(IContext context);

    MapCodec<? extends ICondition> codec();

    /** What a condition may look at while data loads. */
    interface IContext {
        IContext EMPTY = new IContext() {};
    }
}

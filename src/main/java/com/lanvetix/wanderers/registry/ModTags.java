package com.lanvetix.wanderers.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/** Entity-type tags that drive data-pack configurable behaviour. */
public final class ModTags {

    /** Entity types immune to freezing. */
    public static final TagKey<EntityType<?>> FREEZE_IMMUNE = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("wanderers", "freeze_immune"));

    /**
     * The tag file lives under data/wanderers/tags/entity_type/freeze_immune.json; an empty or
     * missing tag exempts nothing.
     */
    private ModTags() {
    }
}

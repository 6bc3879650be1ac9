// Stand-in for NeoForge's net.neoforged.neoforge.registries.NeoForgeRegistries, written from the mod's calls.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.conditions.ICondition;

/** The registries NeoForge adds to the game's. */
public final class NeoForgeRegistries {
    /**
     * This stub holds only these two registries, while NeoForge's class also has others, such as
     * fluid types and biome modifier serializers.
     */
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = new MappedRegistry<>(Keys.ATTACHMENT_TYPES);
    public static final Registry<MapCodec<? extends ICondition>> CONDITION_SERIALIZERS = new MappedRegistry<>(Keys.CONDITION_CODECS);

    private NeoForgeRegistries() {}

    /** The registry for a key when it is one of NeoForge's, else null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        if (key.equals(Keys.ATTACHMENT_TYPES)) return (Registry<T>) ATTACHMENT_TYPES;
        if (key.equals(Keys.CONDITION_CODECS)) return (Registry<T>) CONDITION_SERIALIZERS;
        return null;
    }

    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = key("attachment_types");
        public static final ResourceKey<Registry<MapCodec<? extends ICondition>>> CONDITION_CODECS = key("condition_codecs");

        private Keys() {}

        private static <T> ResourceKey<Registry<T>> key(String path) {
            return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", path));
        }
    }
}

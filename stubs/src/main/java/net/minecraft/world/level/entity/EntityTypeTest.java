// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest, written from the mod's calls.
package net.minecraft.world.level.entity;

import org.jetbrains.annotations.Nullable;

/** Picks entities of a class out of a wider type. */
public interface EntityTypeTest<B, T extends B> {
    @Nullable T tryCast(B entity);
    Class<? extends B> getBaseClass();

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> cls) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B e) { return cls.isInstance(e) ? cls.cast(e) : null; }
            @Override public Class<? extends B> getBaseClass() { return cls; }
        };
    }
}

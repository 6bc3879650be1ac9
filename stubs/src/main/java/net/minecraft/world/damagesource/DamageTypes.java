// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes, written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the vanilla damage types the mod and the stand-in use. */
public final class DamageTypes {
    private DamageTypes() {}

    static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("damage_type"));

    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    public static final ResourceKey<DamageType> LAVA = key("lava");
    public static final ResourceKey<DamageType> IN_WALL = key("in_wall");
    public static final ResourceKey<DamageType> DROWN = key("drown");
    public static final ResourceKey<DamageType> STARVE = key("starve");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    public static final ResourceKey<DamageType> WITHER = key("wither");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    public static final ResourceKey<DamageType> THROWN = key("thrown");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    public static final ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    public static final ResourceKey<DamageType> FREEZE = key("freeze");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace(name));
    }

    /** Puts the vanilla damage types into a registry that lacks them (the game ships them as data). */
    public static void bootstrap(Registry<DamageType> registry) {
        add(registry, IN_FIRE, "inFire", 0.1F);
        add(registry, ON_FIRE, "onFire", 0.0F);
        add(registry, LAVA, "lava", 0.1F);
        add(registry, IN_WALL, "inWall", 0.0F);
        add(registry, DROWN, "drown", 0.0F);
        add(registry, STARVE, "starve", 0.0F);
        add(registry, FALL, "fall", 0.0F);
        add(registry, FELL_OUT_OF_WORLD, "outOfWorld", 0.0F);
        add(registry, GENERIC, "generic", 0.0F);
        add(registry, MAGIC, "magic", 0.0F);
        add(registry, WITHER, "wither", 0.0F);
        add(registry, MOB_ATTACK, "mob", 0.1F);
        add(registry, PLAYER_ATTACK, "player", 0.1F);
        add(registry, MOB_PROJECTILE, "mob", 0.1F);
        add(registry, THROWN, "thrown", 0.1F);
        add(registry, INDIRECT_MAGIC, "indirectMagic", 0.0F);
        add(registry, EXPLOSION, "explosion", 0.1F);
        add(registry, PLAYER_EXPLOSION, "explosion.player", 0.1F);
        add(registry, SONIC_BOOM, "sonic_boom", 0.0F);
        add(registry, GENERIC_KILL, "genericKill", 0.0F);
        add(registry, FREEZE, "freeze", 0.0F);
    }

    private static void add(Registry<DamageType> registry, ResourceKey<DamageType> key, String msgId, float exhaustion) {
        if (!registry.containsKey(key)) registry.register(key.location(), new DamageType(msgId, exhaustion));
    }
}

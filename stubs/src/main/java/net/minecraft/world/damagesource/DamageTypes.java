// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes, written from the mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/** Keys of the vanilla damage types the mod and the stand-in use. */
public final class DamageTypes {
    private DamageTypes() {}

    static final ResourceKey<Registry<DamageType>> REGISTRY = net.minecraft.core.registries.Registries.DAMAGE_TYPE;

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
        // Minecraft's bootstrap registers into a data-generation context; this one writes into the
        // live registry, and add keeps any type that is already there.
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
        // These lists hold only the types this stub registers; the game's tag files also name
        // other vanilla types, such as cramming in bypasses_armor and hot_floor in is_fire, which
        // are absent here.
        bindTag(DamageTypeTags.BYPASSES_INVULNERABILITY, "out_of_world", "generic_kill");
        bindTag(DamageTypeTags.BYPASSES_ARMOR, "on_fire", "in_wall", "drown", "starve", "fall", "out_of_world", "generic_kill",
                "magic", "indirect_magic", "wither", "sonic_boom", "freeze");
        bindTag(DamageTypeTags.BYPASSES_EFFECTS, "starve");
        bindTag(DamageTypeTags.BYPASSES_RESISTANCE, "out_of_world", "generic_kill");
        bindTag(DamageTypeTags.BYPASSES_ENCHANTMENTS, "sonic_boom");
        bindTag(DamageTypeTags.BYPASSES_SHIELD, "fall", "out_of_world", "generic_kill", "starve", "drown", "magic", "indirect_magic", "wither", "freeze");
        bindTag(DamageTypeTags.IS_FIRE, "in_fire", "on_fire", "lava");
        bindTag(DamageTypeTags.IS_FALL, "fall");
        bindTag(DamageTypeTags.IS_PROJECTILE, "mob_projectile", "thrown");
        bindTag(DamageTypeTags.IS_EXPLOSION, "explosion", "player_explosion");
    }

    /** Vanilla members of a tag the data did not define (mod data binds its own on top). */
    private static void bindTag(TagKey<DamageType> tag, String... names) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (String n : names) ids.add("minecraft:" + n);
        TagKey.bind(tag, ids, false);
    }

    private static void add(Registry<DamageType> registry, ResourceKey<DamageType> key, String msgId, float exhaustion) {
        // Types are built from message id and exhaustion only; Minecraft's DamageType also carries
        // difficulty scaling, effects and a death message type.
        if (!registry.containsKey(key)) registry.register(key.location(), new DamageType(msgId, exhaustion));
    }
}

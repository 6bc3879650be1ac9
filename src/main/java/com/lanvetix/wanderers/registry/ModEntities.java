/*
 * Declares the mod's entity types in one deferred register under the wanderers namespace. Each
 * entry is a supplier whose builder lambda sets the hitbox size, spawn category and client
 * tracking range, plus how often position is synced for fast or large movers. Nothing is built
 * when the class loads. The lambdas run only when the register, once attached to the mod event
 * bus, fires during registry setup, and each Supplier returns the built type after that. Other
 * code spawns or looks up an entity through these suppliers rather than building EntityType values
 * itself.
 */
package com.lanvetix.wanderers.registry;

import com.lanvetix.wanderers.boss.hypostasis.HypostasisEntity;
import com.lanvetix.wanderers.boss.hypostasis.TrounceBlossom;
import com.lanvetix.wanderers.boss.hypostasis.WindBullet;
import com.lanvetix.wanderers.boss.hypostasis.WindOrb;
import com.lanvetix.wanderers.boss.hypostasis.WindTornado;
import com.lanvetix.wanderers.boss.hypostasis.WindUpdraft;
import com.lanvetix.wanderers.companion.BakeKurageEntity;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.HydroProjectile;
import com.lanvetix.wanderers.companion.IceShard;
import com.lanvetix.wanderers.companion.MoonFlower;
import com.lanvetix.wanderers.companion.MoonOrb;
import com.lanvetix.wanderers.companion.UltimateHaloEntity;
import com.lanvetix.wanderers.companion.WindBlade;
import com.lanvetix.wanderers.entity.CorruptOrbEntity;
import com.lanvetix.wanderers.entity.CorruptZombieEntity;
import com.lanvetix.wanderers.entity.CorruptedBossEntity;
import com.lanvetix.wanderers.entity.CorruptedTeardropEntity;
import com.lanvetix.wanderers.entity.DreamShadeEntity;
import com.lanvetix.wanderers.entity.MoonbeamEntity;
import com.lanvetix.wanderers.entity.TeardropEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entries are grouped loosely by feature: companion abilities, teardrop objects, corrupted mobs,
 * and the hypostasis boss with its wind attacks. Spells, zones and pickups use MISC, while
 * fighting mobs use MONSTER.
 */
public final class ModEntities {
    /**
     * Private, so the class only serves as a holder of static registration fields.
     */
    private ModEntities() {}

    /**
     * Every name registered here becomes wanderers:<name>, and the string passed to each build
     * call repeats that path. Java runs static initializers top to bottom, so this field must stay
     * above the entries that call register on it. If it were moved lower, the compiler would
     * reject those uses as illegal forward references.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "wanderers");

    /**
     * The companion is the only CREATURE entry. Its 0.6 by 1.8 box is in blocks, width then
     * height. No type witness is given before of, so Java infers CompanionEntity from the
     * constructor reference. Tracking range is counted in chunks, so 10 means clients within 160
     * blocks receive this entity.
     */
    public static final Supplier<EntityType<CompanionEntity>> COMPANION =
            ENTITY_TYPES.register("companion", () ->
                    EntityType.Builder.of(CompanionEntity::new, MobCategory.CREATURE)
                            .sized(0.6f, 1.8f) // tall human-ish profile
                            .clientTrackingRange(10)
                            .build("companion")
            );

    // Bake-Kurage world object
    public static final Supplier<EntityType<BakeKurageEntity>> BAKE_KURAGE =
            ENTITY_TYPES.register("bake_kurage", () ->
                    EntityType.Builder.<BakeKurageEntity>of(BakeKurageEntity::new, MobCategory.MISC)
                            .sized(0.8f, 0.9f)
                            .clientTrackingRange(10)
                            .fireImmune()
                            .build("bake_kurage")
            );

    /**
     * Small projectiles here use updateInterval(1), so the server sends position and motion to
     * watching clients every tick and a fast body does not visibly jump between updates. A range
     * of 8 chunks is 128 blocks. The same pairing recurs for the moon orb, ice shard, wind blade,
     * wind bullet and corrupt orb.
     */
    public static final Supplier<EntityType<HydroProjectile>> HYDRO_PROJECTILE =
            ENTITY_TYPES.register("hydro_projectile", () ->
                    EntityType.Builder.<HydroProjectile>of(HydroProjectile::new, MobCategory.MISC)
                            .sized(0.25f, 0.25f)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build("hydro_projectile")
            );

    // Covenant Moonlight — Kagerou primary
    public static final Supplier<EntityType<MoonOrb>> MOON_ORB =
            ENTITY_TYPES.register("moon_orb", () ->
                    EntityType.Builder.<MoonOrb>of(MoonOrb::new, MobCategory.MISC)
                            .sized(0.35f, 0.35f)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build("moon_orb")
            );

    // Covenant Moonlight — Kagerou Q (lingering zone)
    public static final Supplier<EntityType<MoonFlower>> MOON_FLOWER =
            ENTITY_TYPES.register("moon_flower", () ->
                    EntityType.Builder.<MoonFlower>of(MoonFlower::new, MobCategory.MISC)
                            .sized(0.0f, 0.0f) // zero-size hitbox
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build("moon_flower")
            );

    // Azure Oath: Kaoruko — aim-charge cryo orb
    public static final Supplier<EntityType<IceShard>> ICE_SHARD =
            ENTITY_TYPES.register("ice_shard", () ->
                    EntityType.Builder.<IceShard>of(IceShard::new, MobCategory.MISC)
                            .sized(0.25f, 0.25f)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build("ice_shard")
            );

    // Azure Oath: Kaoruko Q — wind crescent slash
    public static final Supplier<EntityType<WindBlade>> WIND_BLADE =
            ENTITY_TYPES.register("wind_blade", () ->
                    EntityType.Builder.<WindBlade>of(WindBlade::new, MobCategory.MISC)
                            .sized(0.3f, 0.3f)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build("wind_blade")
            );

    // Azure Oath: Kaoruko ultimate halo
    public static final Supplier<EntityType<UltimateHaloEntity>> ULTIMATE_HALO =
            ENTITY_TYPES.register("ultimate_halo", () ->
                    EntityType.Builder.<UltimateHaloEntity>of(UltimateHaloEntity::new, MobCategory.MISC)
                            .sized(2.0f, 0.5f)
                            .clientTrackingRange(10)
                            .fireImmune()
                            .build("ultimate_halo")
            );

    // Teardrops of the Moon — collectible teardrop entity
    public static final Supplier<EntityType<TeardropEntity>> TEARDROP =
            ENTITY_TYPES.register("teardrop", () ->
                    EntityType.Builder.<TeardropEntity>of(TeardropEntity::new, MobCategory.MISC)
                            .sized(0.6f, 0.9f)
                            .clientTrackingRange(12)
                            .fireImmune()
                            .build("teardrop")
            );

    // Corrupted Teardrop entity — visual representation in the world
    public static final Supplier<EntityType<CorruptedTeardropEntity>> CORRUPTED_TEARDROP_ENTITY =
            ENTITY_TYPES.register("corrupted_teardrop", () ->
                    EntityType.Builder.<CorruptedTeardropEntity>of(CorruptedTeardropEntity::new, MobCategory.MISC)
                            .sized(0.6f, 0.9f) // same size as healing teardrop
                            .clientTrackingRange(12)
                            .build("corrupted_teardrop")
            );

    // Teardrops of the Moon — moonbeam projectile
    public static final Supplier<EntityType<MoonbeamEntity>> MOONBEAM =
            ENTITY_TYPES.register("moonbeam", () ->
                    EntityType.Builder.<MoonbeamEntity>of(MoonbeamEntity::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(10)
                            .noSummon()
                            .build("moonbeam")
            );

    /**
     * Registered as MONSTER, like the corrupted boss, the hypostasis and the dream shade, so it is
     * counted under the hostile mob category. Its 0.6 by 1.95 box matches the vanilla zombie's
     * size.
     */
    public static final Supplier<EntityType<CorruptZombieEntity>> CORRUPT_ZOMBIE = ENTITY_TYPES.register(
        "corrupt_zombie",
        () -> EntityType.Builder.of(CorruptZombieEntity::new, MobCategory.MONSTER)
            .sized(0.6F, 1.95F)
            .clientTrackingRange(8)
            .build("corrupt_zombie")
    );

    // Corrupted Boss
    public static final Supplier<EntityType<CorruptedBossEntity>> CORRUPTED_BOSS =
            ENTITY_TYPES.register("corrupted_boss", () ->
                    EntityType.Builder.<CorruptedBossEntity>of(CorruptedBossEntity::new, MobCategory.MONSTER)
                            .sized(0.6f, 1.95f)
                            .clientTrackingRange(10)
                            .fireImmune()
                            .build("corrupted_boss")
            );

    // Hypostasis Boss — Anemo variant
    public static final Supplier<EntityType<HypostasisEntity>> HYPOSTASIS_ANEMO =
            ENTITY_TYPES.register("hypostasis_anemo", () ->
                    EntityType.Builder.<HypostasisEntity>of(HypostasisEntity::new, MobCategory.MONSTER)
                            .sized(1.6f, 3.0f)
                            .clientTrackingRange(10)
                            .fireImmune()
                            .build("hypostasis_anemo")
            );

    // Hypostasis Boss — Wind projectiles
    public static final Supplier<EntityType<WindBullet>> WIND_BULLET =
            ENTITY_TYPES.register("wind_bullet", () ->
                    EntityType.Builder.<WindBullet>of(WindBullet::new, MobCategory.MISC)
                            .sized(0.6f, 0.6f)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build("wind_bullet")
            );

    /**
     * A tall column, 1.0 wide and 4.0 high. updateInterval(2) syncs it every second tick, which is
     * half the wind bullet's rate and halves its position packets.
     */
    public static final Supplier<EntityType<WindTornado>> WIND_TORNADO =
            ENTITY_TYPES.register("wind_tornado", () ->
                    EntityType.Builder.<WindTornado>of(WindTornado::new, MobCategory.MISC)
                            .sized(1.0f, 4.0f)
                            .clientTrackingRange(8)
                            .updateInterval(2)
                            .build("wind_tornado")
            );

    /**
     * Uses the same 2-tick sync as the tornado but with a 1 by 1 cube. At 20 ticks per second,
     * that is ten position updates per second to clients within 8 chunks (128 blocks).
     */
    public static final Supplier<EntityType<WindOrb>> WIND_ORB =
            ENTITY_TYPES.register("wind_orb", () ->
                    EntityType.Builder.<WindOrb>of(WindOrb::new, MobCategory.MISC)
                            .sized(1.0f, 1.0f)
                            .clientTrackingRange(8)
                            .updateInterval(2)
                            .build("wind_orb")
            );

    /**
     * With no updateInterval call, the builder's default sync interval applies. fireImmune keeps
     * it from burning or taking fire and lava damage. It is tracked out to 10 chunks, like the
     * hypostasis boss.
     */
    public static final Supplier<EntityType<TrounceBlossom>> TROUNCE_BLOSSOM =
            ENTITY_TYPES.register("trounce_blossom", () ->
                    EntityType.Builder.<TrounceBlossom>of(TrounceBlossom::new, MobCategory.MISC)
                            .sized(1.2f, 1.8f)
                            .clientTrackingRange(10)
                            .fireImmune()
                            .build("trounce_blossom")
            );

    /**
     * The flattest hitbox of the wind group, 2.0 wide by 1.0 high. It also has the slowest sync in
     * this class: updateInterval(10) sends its position every 10 ticks, which is twice per second
     * at 20 ticks per second.
     */
    public static final Supplier<EntityType<WindUpdraft>> WIND_UPDRAFT =
            ENTITY_TYPES.register("wind_updraft", () ->
                    EntityType.Builder.<WindUpdraft>of(WindUpdraft::new, MobCategory.MISC)
                            .sized(2.0f, 1.0f)
                            .clientTrackingRange(8)
                            .updateInterval(10)
                            .build("wind_updraft")
            );

    // Corrupt Orb
    public static final Supplier<EntityType<CorruptOrbEntity>> CORRUPT_ORB =
            ENTITY_TYPES.register("corrupt_orb", () ->
                    EntityType.Builder.<CorruptOrbEntity>of(CorruptOrbEntity::new, MobCategory.MISC)
                            .sized(0.4f, 0.4f)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build("corrupt_orb")
            );

    // Dream Shade
    public static final Supplier<EntityType<DreamShadeEntity>> DREAM_SHADE =
            ENTITY_TYPES.register("dream_shade", () ->
                    EntityType.Builder.<DreamShadeEntity>of(DreamShadeEntity::new, MobCategory.MONSTER)
                            .sized(0.6f, 1.95f)
                            .clientTrackingRange(10)
                            .fireImmune()
                            .build("dream_shade")
            );

}

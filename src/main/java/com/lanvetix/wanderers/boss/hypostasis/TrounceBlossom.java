/*
 * A one-shot reward entity whose open state lives in a synced boolean. The server handles the
 * first interaction: it sets the flag, plays sounds, awards XP, rolls the loot table and starts a
 * countdown that discards the entity after LINGER ticks. Each client records the tick it first
 * sees the flag and drives dissolve() and the falling particle front from it, while the animation
 * controller switches from Born and Idle to a held Open. Saving writes the flag, and loading
 * discards any blossom that was already opened.
 */
package com.lanvetix.wanderers.boss.hypostasis;

import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.lib.geckolib.animatable.instance.AnimatableInstanceCache;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimatableManager;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.PlayState;
import com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation;
import com.lanvetix.wanderers.lib.geckolib.util.GeckoLibUtil;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The Trounce Blossom reward entity. The first interaction opens it: it awards XP and drops
 *  its loot table, then dissolves on the client and is removed by the server a little later. */
public class TrounceBlossom extends Entity implements GeoEntity {
    private static final String PREFIX = "animation.trounce_blossom.";
    private static final EntityDataAccessor<Boolean> OPENED =
            SynchedEntityData.defineId(TrounceBlossom.class, EntityDataSerializers.BOOLEAN);
    /** Client dissolve window (ticks after opening) and the server's lifetime after opening. */
    private static final int DISSOLVE_FROM = 55;
    private static final int DISSOLVE_TICKS = 50;
    private static final int LINGER = 107;

    /** 0→1 inside the dissolve window. */
    public float dissolve(float partialTick) {
        // Worked example: with openedAt = 200, the value stays 0 until tick 255, reaches 0.5 at
        // tick 280 (25/50) and 1 at tick 305.
        if (openedAt < 0) return 0f;
        return Mth.clamp(
                (tickCount + partialTick - openedAt - DISSOLVE_FROM) / DISSOLVE_TICKS, 0f, 1f);
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Default reward until setReward overrides it; it is saved as Xp.
     */
    private int xp = 120;
    private int openedFor = -1; // server ticks since opening; -1 while closed
    /** Client-side tickCount when the opened flag was first seen; -1 while closed. */
    private int openedAt = -1;

    /**
     * Saved as WorldLevel and 0 when never set.
     */
    private int worldLevel; // used as the loot luck

    public TrounceBlossom(EntityType<? extends TrounceBlossom> type, Level level) {
        super(type, level);
    }

    /**
     * Both values persist through the save tag, so a reward set at spawn survives reloads.
     */
    public void setReward(int xp, int worldLevel) {
        this.xp = xp;
        this.worldLevel = worldLevel;
    }

    private static final ResourceKey<LootTable> LOOT = ResourceKey.create(
            Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath(
                    Wanderers.MODID, "gameplay/trounce_blossom_anemo"));

    /**
     * The chest parameter set needs ORIGIN; THIS_ENTITY is the opening player. Each rolled stack
     * spawns 1.4 blocks up with a small Gaussian sideways spread, a 0.3 upward kick and a 10-tick
     * pickup delay.
     */
    private void dropLoot(ServerLevel level, Player player) {
        LootTable table = level.getServer()
                .reloadableRegistries().getLootTable(LOOT);
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, position())
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withLuck(worldLevel)
                .create(LootContextParamSets.CHEST);
        for (ItemStack stack : table.getRandomItems(params)) {
            ItemEntity item = new ItemEntity(level, getX(), getY() + 1.4, getZ(), stack);
            item.setDeltaMovement(random.nextGaussian() * 0.08, 0.3, random.nextGaussian() * 0.08);
            item.setPickUpDelay(10);
            level.addFreshEntity(item);
        }
    }

    public boolean isOpened() {
        return entityData.get(OPENED);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OPENED, false);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // After opening, every later interaction passes, so the reward is paid out once; clients
        // also pass once the flag has synced.
        if (isOpened()) return InteractionResult.PASS;
        // Rewards run only on the server, and the client side just returns success so the hand
        // swings.
        if (!level().isClientSide) {
            entityData.set(OPENED, true); // synced to clients
            openedFor = 0;                // start the removal countdown
            // The cast holds because this branch runs only when the level is not client-side.
            ServerLevel level = (ServerLevel) level();
            level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.BLOCKS, 1.5f, 1.2f);
            level.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 0.7f, 1.4f);
            // The award call spreads the XP total over experience orbs at that point.
            ExperienceOrb.award(level,
                    position().add(0, 1.2, 0), xp);
            dropLoot(level, player);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            // Server: remove the blossom once it has lingered long enough after opening.
            if (openedFor >= 0 && ++openedFor > LINGER) discard();
            // The server removes the blossom on the tick where openedFor reaches 108, a few ticks
            // after the client dissolve ends at tick 105; returning here keeps all particle work
            // on the client.
            return;
        }
        // Timing starts from when this client sees the flag, not from the server's opening tick,
        // so a client that loads an opened blossom later still plays the full dissolve.
        if (isOpened() && openedAt < 0) openedAt = tickCount;
        // Before the dissolve: occasional sparkles. During it: dust and end-rod particles
        // along a front that falls from the top of the blossom.
        float d = dissolve(0f);
        // Between opening and the start of the dissolve (first 55 ticks), a sparkle spawns on
        // roughly one tick in three.
        if (isOpened() && d <= 0f && random.nextInt(3) == 0) {
            Vec3 p = position().add(random.nextGaussian() * 0.4,
                    1.2 + random.nextDouble(), random.nextGaussian() * 0.4);
            level().addParticle(ParticleTypes.HAPPY_VILLAGER,
                    p.x, p.y, p.z, 0, 0.02, 0);
        }
        if (d > 0f && d < 1f) {
            // The front falls from 3.2 at d = 0 to 0 at d = 1; at d = 0.5 it sits at 1.6, so petal
            // tints are used only for the first half of the dissolve.
            float front = 3.2f * (1f - d); // height of the dissolve front
            for (int i = 0; i < 4; i++) {
                boolean petal = front > 1.6f; // upper half uses the petal colours
                // Each tint is a packed RGB int; the shifts and masks below pull out bits 16 to
                // 23, 8 to 15 and 0 to 7, and dividing by 255 maps each channel to 0 to 1 for the
                // dust colour.
                int tint = petal
                        ? (random.nextBoolean() ? 0x3C6CC8 : 0x8CB4EE)
                        : (random.nextBoolean() ? 0xA6804F : 0x6E4A2C);
                var dust = new DustParticleOptions(
                        new Vector3f(((tint >> 16) & 0xFF) / 255f,
                                ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f), 1.2f);
                // The upper half spreads wider (1.2) than the lower half (0.5).
                double r = petal ? 1.2 : 0.5;
                level().addParticle(dust, getX() + random.nextGaussian() * r,
                        getY() + front + random.nextGaussian() * 0.3,
                        getZ() + random.nextGaussian() * r, 0.0, 0.04, 0.0);
            }
            // An end-rod particle appears on roughly one dissolve tick in four.
            if (random.nextInt(4) == 0) {
                level().addParticle(ParticleTypes.END_ROD,
                        getX() + random.nextGaussian() * 0.6, getY() + front,
                        getZ() + random.nextGaussian() * 0.6, 0, 0.05, 0);
            }
        }
    }

    @Override
    public boolean isPickable() {
        // Once opened it no longer takes crosshair hits, so players cannot target or click it
        // again.
        return !isOpened();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Closed: Born, then loop Idle. Opened: play Open once and hold the last frame.
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            // The controller re-reads the flag each evaluation, so the synced flip to opened swaps
            // in Open, and holding its last frame keeps the blossom open until removal.
            state.getController()
                    .setAnimation(isOpened()
                            ? RawAnimation.begin().thenPlayAndHold(PREFIX + "Open")
                            : RawAnimation.begin().thenPlay(PREFIX + "Born").thenLoop(PREFIX + "Idle"));
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A tag without Xp keeps the 120 default, and getInt returns 0 for a missing WorldLevel.
        if (tag.contains("Xp")) xp = tag.getInt("Xp");
        worldLevel = tag.getInt("WorldLevel");
        // openedFor is not saved, so the removal countdown cannot resume; discarding on load keeps
        // an opened blossom from standing forever.
        if (tag.getBoolean("Opened")) discard(); // already opened before the save
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Xp", xp);
        tag.putInt("WorldLevel", worldLevel);
        // Written so that a blossom saved after opening is discarded when it loads.
        tag.putBoolean("Opened", isOpened());
    }
}

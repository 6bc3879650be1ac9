package com.lanvetix.wanderers.boss.hypostasis;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A harmless wind orb belonging to a {@link HypostasisEntity}. There are two kinds:
 * <ul>
 *   <li>{@link #REBORN} — taking it is reported to the boss via {@code orbTaken}.</li>
 *   <li>{@link #FIELD} — left behind by a collapsing field tornado; lives {@link #FIELD_LIFE} ticks.</li>
 * </ul>
 * A foe touching an orb picks it up and removes it. Once drawn in, the orb flies back to
 * the boss and is absorbed. Orbs vanish when their owner is gone or dead.
 */
public class WindOrb extends Entity {

    public static final int REBORN = 0;
    public static final int FIELD = 1;

    /**
     * Synced so clients can tell the two kinds apart. The owner and drawn state stay server-only.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(WindOrb.class, EntityDataSerializers.INT);

    /**
     * 600 ticks. Only FIELD orbs expire this way; REBORN orbs last as long as their owner.
     */
    private static final int FIELD_LIFE = 30 * 20;  // a field orb evaporates after 30 s

    private UUID ownerId;
    private boolean drawn; // true once it is being pulled back to the boss

    public WindOrb(EntityType<? extends WindOrb> type, Level level) {
        super(type, level);
        // Orbs hover and move only by setPos() and are never moved by collision.
        this.noPhysics = true;
    }

    /** Set by the summoner after placement, before it joins the world. */
    void setup(HypostasisEntity owner, int kind) {
        this.ownerId = owner.getUUID();
        this.entityData.set(KIND, kind);
    }

    public int kind() {
        return this.entityData.get(KIND);
    }

    /** Mark this orb as drawn in — it flies back to the boss and can't be grabbed. */
    void drawIn() {
        this.drawn = true;
    }

    boolean isDrawn() {
        return this.drawn;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Until setup() runs, the orb counts as REBORN.
        b.define(KIND, REBORN);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) return;
        ServerLevel level = (ServerLevel) this.level();
        // An orb whose setup() was never called has no owner and is discarded on its first server
        // tick.
        Entity owner = this.ownerId == null ? null : level.getEntity(this.ownerId);
        if (!(owner instanceof HypostasisEntity boss) || !boss.isAlive()
                || (kind() == FIELD && this.tickCount > FIELD_LIFE)) {
            this.discard();
            return;
        }

        // This branch returns early, so a drawn orb never reaches the pickup check below.
        if (this.drawn) {
            // Fly into the boss's chest. Once it reaches him, it's absorbed.
            Vec3 toward = boss.position().add(0, 2.2, 0).subtract(this.position());
            // The target point is 2.2 above the boss's feet, and within 0.8 of it the orb counts
            // as absorbed.
            if (toward.length() < 0.8D) {
                boss.orbAbsorbed();
                this.discard();
                return;
            }
            // Moves at most 0.55 per tick, and never further than the remaining distance, so it
            // cannot overshoot the target.
            this.setPos(this.position().add(toward.normalize().scale(Math.min(0.55D, toward.length()))));
            return;
        }

        // A foe touching the orb picks it up.
        List<Player> near = level.getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(0.9D),
                HypostasisEntity::foe);
        if (!near.isEmpty()) {
            level.playSound(null, this.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 2.0F, 1.6F);
            // Only REBORN pickups are reported to the boss. A FIELD orb just disappears.
            if (kind() == REBORN) boss.orbTaken(this.getUUID());
            this.discard();
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Neither the owner nor the drawn flag is written to disk, so orbs are never saved with
        // the world.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}

package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.companion.combat.BattleIqEvents;
import com.lanvetix.wanderers.companion.stat.StatBlock;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.item.ResurrectionTotemItem;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.registry.ModItems;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CompanionEntity extends TamableAnimal implements GeoEntity {

    private static final EntityDataAccessor<Optional<UUID>> LAST_OWNER =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Integer> FORM_POLICY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Entity id of the foe hit by the dodge counter-strike. */
    private static final EntityDataAccessor<Integer> DODGE_TARGET_ID =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Eternal Tides stack count, synced to the client. */
    private static final EntityDataAccessor<Integer> ETERNAL_TIDES_STACKS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Downed-but-alive state. */
    private static final EntityDataAccessor<Boolean> DOWNED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    /** Owner's command mode (see CommandMode). */
    private static final EntityDataAccessor<Integer> COMMAND_MODE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Attack-policy override mode. */
    private static final EntityDataAccessor<Integer> ATTACK_POLICY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private int attackFacingTicks = 0;
    private float attackFacingYaw = 0.0F;
    /**
     * The inventory has 19 slots, and every slot is dropped on death.
     */
    private final SimpleContainer inventory = new SimpleContainer(19);

    /** Armor material ids this entity has put on. */
    private final Set<String> armorSeen = new HashSet<>();
    /** Marks a story-spawned apparition. */
    private boolean storyApparition;

    private int downedTicks = 0;
    /** Held rescue progress and rescuer (-1/null when idle). */
    private int rescueTicks = -1;
    private UUID rescuerUUID = null;
    /** Foe to counter-strike once the dodge resolves. */
    private LivingEntity dodgeStrikeThreat;
    /** Ticks and speed of the drive that follows a dodge strike. */
    private int dodgeDriveTicks = 0;
    private double dodgeDriveSpeed = 0.5;

    /** Particle and sound burst at the dodge strike's impact point. */
    private void dodgeImpactBurst(ServerLevel server, Vec3 at) {
        server.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 3, 0.2, 0.2, 0.2, 0.0);
        server.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 24, 0.35, 0.35, 0.35, 0.3);
        server.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 8, 0.2, 0.1, 0.2, 0.02);
        server.sendParticles(ParticleTypes.ENCHANTED_HIT, at.x, at.y, at.z, 6, 0.2, 0.2, 0.2, 0.05);
        server.playSound(null, BlockPos.containing(at),
                SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 0.7f, 1.1f);
    }

    /** The sword-throw whiff: a short straight streak of crit sparks and a swing. */
    private void dodgeThrowWhiff(ServerLevel server) {
        double yaw = Math.toRadians(getYRot());
        Vec3 dir = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 from = position().add(0, getBbHeight() * 0.62, 0);
        Vec3 to = from.add(dir.scale(7.0));
        int steps = 22;
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.lerp(to, (double) i / steps);
            server.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 1, 0.03, 0.03, 0.03, 0.01);
        }
        dodgeImpactBurst(server, to);
        // The whiff and a landed strike both end in the same short drive of 3 ticks at 0.25.
        dodgeDriveSpeed = 0.25;
        dodgeDriveTicks = 3;
    }

    private void resolveDodgeStrike() {
        LivingEntity foe = dodgeStrikeThreat;
        // The threat is cleared before any early return, so a pending strike never resolves twice.
        dodgeStrikeThreat = null;
        if (!(level() instanceof ServerLevel server)) return;
        // fall back to the nearest target when the threat is gone or beyond 7 blocks
        if (foe == null || !foe.isAlive() || distanceToSqr(foe) > 49) foe = nearestStrikeTarget();
        if (foe == null) {
            dodgeThrowWhiff(server);
            return;
        }

        // strike the foe and draw a spark trail to it
        entityData.set(DODGE_TARGET_ID, foe.getId());
        faceYaw(yawToward(foe.position()));
        Vec3 from = position().add(0, getBbHeight() * 0.62, 0);
        Vec3 to = foe.position().add(0, foe.getBbHeight() * 0.5, 0);
        StatBlock stats = computeStats();
        double dmg = stats.get(StatKey.ATTACK_DAMAGE);
        boolean crit = stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        // Crit damage is added on top of 1. For example, 10 damage with CRIT_DMG 0.5 deals 15.
        if (crit) dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
        strike(server, foe, (float) dmg, crit);
        int steps = 24;
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.lerp(to, (double) i / steps);
            server.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 2, 0.03, 0.03, 0.03, 0.01);
            server.sendParticles(ParticleTypes.ENCHANTED_HIT, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
        dodgeImpactBurst(server, to);
        CompanionSounds.playVariant(this, "sfx_hit", 0);
        dodgeDriveSpeed = 0.25;
        dodgeDriveTicks = 3;
    }

    /** Teleports to the destination, with snow particles at both ends. */
    private void blinkDodge(Vec3 dest) {
        if (!(level() instanceof ServerLevel server)) return;
        // The first burst is drawn at the starting spot before the move. The second, at 153, is
        // drawn at the landing spot.
        blinkVfx(server, position());
        moveTo(dest.x, dest.y, dest.z, getYRot(), getXRot());
        // Zeroing velocity and flagging an impulse stops the old motion from carrying past the
        // blink.
        setDeltaMovement(Vec3.ZERO);
        hasImpulse = true;
        // The teleport packet goes to trackers and, for a player, to itself, so clients snap to
        // the destination instead of sliding there.
        server.getChunkSource().broadcastAndSend(this, new ClientboundTeleportEntityPacket(this));
        blinkVfx(server, dest);
    }

    private void blinkVfx(ServerLevel server, Vec3 c) {
        // Particles are centered at mid-body height.
        double y = c.y + getBbHeight() * 0.5;
        server.sendParticles(ParticleTypes.SNOWFLAKE, c.x, y, c.z, 30, 0.25, 0.35, 0.25, 0.05);
        server.sendParticles(ParticleTypes.ITEM_SNOWBALL, c.x, y, c.z, 18, 0.2, 0.3, 0.2, 0.03);
        server.sendParticles(ParticleTypes.END_ROD, c.x, y, c.z, 10, 0.2, 0.3, 0.2, 0.04);
    }

    /** Spirits dodge by blinking. */
    private boolean dodgesByBlink() {
        return profile().isSpirit();
    }

    private record DodgeOption(Vec3 dir, String anim) {}

    /** Yaw (degrees) that points the body at a world position, from this entity's stance. */
    private float yawToward(Vec3 target) {
        // This uses the same yaw convention as the direction vector in dodgeThrowWhiff, where yaw
        // 0 faces +Z. A target straight along +X gives atan2(-1, 0) = -90°.
        return (float) Math.toDegrees(Math.atan2(-(target.x - getX()), target.z - getZ()));
    }

    /** Holds the body facing the target for a few ticks of the attack. */
    public void lockAttackFacing(LivingEntity target) {
        attackFacingYaw = yawToward(target.position());
        // The lock lasts 6 ticks.
        attackFacingTicks = 6;
    }

    /** Rotate body and head, including their previous-tick values, at once. */
    private void faceYaw(float yaw) {
        // The previous-tick values are set too, so the client does not interpolate the turn across
        // a tick.
        setYRot(yaw); yRotO = yaw;
        yBodyRot = yaw; yBodyRotO = yaw;
        setYHeadRot(yaw); yHeadRotO = yaw;
    }

    /** True when the dodge destination is free and not hazardous, with ground below unless the companion floats. */
    private boolean isDodgeLandingSafe(Vec3 dir, double distance) {
        Vec3 dest = position().add(dir.scale(distance));
        // The current box is shifted by the dodge offset, so the collision test uses the real
        // hitbox size.
        AABB box = getBoundingBox().move(dest.subtract(position()));
        if (!level().noCollision(this, box)) return false;
        // no landing on or just above fire, magma or lava
        BlockPos feet = BlockPos.containing(dest.x, getY() - 0.1, dest.z);
        // This checks the feet block and the one beneath it.
        for (int i = 0; i <= 1; i++) {
            BlockPos p = feet.below(i);
            BlockState s = level().getBlockState(p);
            if (s.is(Blocks.FIRE)
                    || s.is(Blocks.MAGMA_BLOCK)
                    || level().getFluidState(p).is(FluidTags.LAVA)) return false;
        }
        // grounded companions need solid ground within three blocks below the destination
        if (profile().isSpirit() || isNoGravity()) return true;
        // This checks the feet block and the two below it, three blocks in all.
        for (int i = 0; i < 3; i++) {
            BlockPos p = feet.below(i);
            if (!level().getBlockState(p).getCollisionShape(level(), p).isEmpty()) return true;
        }
        return false;
    }

    /** Only Emilia dodges sideways. */
    private boolean dodgesSideways() {
        return "emilia".equals(profile().id().getPath());
    }

    /** Dodge cooldown, shortened by the dodge cooldown_reduction parameter (seconds); never below 60 ticks. */
    private int dodgeCooldownTicks() {
        // The reduction is in seconds, converted to ticks. For example, 2.5 s gives 50, so the
        // cooldown is 250. Any reduction of 12 s or more hits the 60-tick floor.
        int reduction = (int) (abilityParam("dodge", "cooldown_reduction") * 20);
        return Math.max(60, 300 - reduction);
    }

    /** Lethal damage first downs the companion when it can; otherwise she dies, drops her
     * inventory and, if she was ever recruited, leaves a resurrection totem. */
    @Override
    public void die(DamageSource source) {
        // Lethal damage downs her instead of killing her only on the server, once per down, and
        // never for damage that bypasses invulnerability. A lethal hit while already downed falls
        // through to a real death.
        if (!level().isClientSide && !dead && canBeDowned()
                && !isDowned() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            enterDowned(source);
            return;                      // downed instead of dead
        }
        if (!level().isClientSide && !dead) {
            BattleIqEvents.bank(this);
            CompanionSounds.speak(this, "death");
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                // RZ_REMWEAPON is never dropped, and clearContent then discards it with the rest.
                if (!stack.isEmpty() && !stack.is(ModItems.RZ_REMWEAPON.get())) spawnAtLocation(stack);
            }
            inventory.clearContent();
            if (level() instanceof ServerLevel server) {
                ResourceLocation myId = ResourceLocation.parse(getProfileId());
                CompanionProgress store = CompanionProgress.get(server);
                // Only the body registered in the progress store records the death and yields a
                // totem. Another copy with a different UUID dies without touching progress.
                boolean wasHers = getUUID().equals(store.bodyUUID(myId));
                // A companion later untamed still counts as taken through LAST_OWNER, so she still
                // leaves a totem.
                boolean everTaken = isRecruited() || entityData.get(LAST_OWNER).isPresent();
                if (everTaken) {
                    if (wasHers) {
                        // record the time of death, drop the body ref and make her totem
                        long now = Math.max(1L, server.getDayTime());
                        store.setDeadSince(myId, now, server.getGameTime());
                        store.setBodyUUID(myId, null);
                        ItemStack relicStack = ResurrectionTotemItem.of(myId, now, getForm());
                        // lost to the void: the totem goes straight to the owner, otherwise it drops where she fell
                        UUID ownerId = getOwnerUUID() != null ? getOwnerUUID()
                                : entityData.get(LAST_OWNER).orElse(null);
                        ServerPlayer ownerPlayer = ownerId == null ? null
                                : server.getServer().getPlayerList().getPlayer(ownerId);
                        // Falling below the minimum build height counts as the void even when the
                        // damage type is something else.
                        boolean voided = source.is(DamageTypes.FELL_OUT_OF_WORLD)
                                || getY() < server.getMinBuildHeight();
                        if (voided && ownerPlayer != null) {
                            // When the owner's inventory is full, the totem drops at the owner's
                            // feet.
                            if (!ownerPlayer.getInventory().add(relicStack))
                                ownerPlayer.drop(relicStack, false);
                            ownerPlayer.displayClientMessage(Component.literal(
                                    CompanionNames.familiar(myId) + "'s soul found its way back to you.")
                                    .withStyle(ChatFormatting.GRAY), false);
                        } else {
                            ItemEntity relic = spawnAtLocation(relicStack);
                            if (relic != null) relic.setUnlimitedLifetime();    // never despawns
                        }
                    }
                } else if (wasHers) {
                    // never recruited: forget her arrival
                    WandererArrival.forget(server, myId);
                }
            }
        }
        // Reached on every path except downing, including the client side.
        super.die(source);
    }


    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("ProfileId", getProfileId());
        if (storyApparition) tag.putBoolean("WawStoryApparition", true);
        if (isEuthymiaFigure()) tag.putBoolean("WawEuthymiaFigure", true);
        tag.put("Inventory", saveInventory());
        if (!armorSeen.isEmpty()) {
            ListTag worn = new ListTag();
            armorSeen.forEach(m -> worn.add(StringTag.valueOf(m)));
            tag.put("ArmorSeen", worn);
        }
        // The form policy is only written when it is nonzero. On load, an absent tag leaves the
        // current value.
        if (formPolicy() != 0) tag.putInt("FormPolicy", formPolicy());
        tag.putInt("CommandMode", entityData.get(COMMAND_MODE));
        tag.putInt("AttackPolicy", entityData.get(ATTACK_POLICY));
        if (getEternalTidesStacks() > 0) tag.putInt("WawTideStacks", getEternalTidesStacks());
        if (isDowned()) {
            tag.putBoolean("WawDowned", true);
            tag.putInt("WawDownedTicks", downedTicks);
        }
        // save the anchor so an anchored command mode keeps its spot after unloading
        if (hasRestriction()) {
            BlockPos anchor = getRestrictCenter();
            tag.putInt("AnchorX", anchor.getX());
            tag.putInt("AnchorY", anchor.getY());
            tag.putInt("AnchorZ", anchor.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("ProfileId")) setProfileId(tag.getString("ProfileId"));
        setEuthymiaFigure(tag.getBoolean("WawEuthymiaFigure"));
        storyApparition = tag.getBoolean("WawStoryApparition");
        // Tide stacks are capped at 40 on load.
        if (tag.contains("WawTideStacks")) entityData.set(ETERNAL_TIDES_STACKS, Math.min(40, tag.getInt("WawTideStacks")));
        if (tag.getBoolean("WawDowned")) {   // restore downed, with no rescue in progress
            entityData.set(DOWNED, true);
            // The downed timer is kept at least 1, so a restored down never starts at zero.
            downedTicks = Math.max(1, tag.getInt("WawDownedTicks"));
            rescueTicks = -1;
            rescuerUUID = null;
        }
        // The set is cleared before reading, so a reload replaces the set instead of merging into
        // it.
        armorSeen.clear();
        if (tag.contains("FormPolicy"))
            entityData.set(FORM_POLICY, Math.clamp(tag.getInt("FormPolicy"), 0, 2));
        // 8 is the NBT string tag type. At 325, 9 is the list type, and at 326, 10 is the compound
        // type.
        for (Tag t : tag.getList("ArmorSeen", 8)) armorSeen.add(t.getAsString());
        if (tag.contains("Inventory", 9)) {
            loadInventory(tag.getList("Inventory", 10));
            // Equipment is rebuilt from the freshly loaded armor slots.
            syncArmorToEquipment();
        }
        if (tag.contains("CommandMode")) entityData.set(COMMAND_MODE, tag.getInt("CommandMode"));
        if (tag.contains("AttackPolicy")) entityData.set(ATTACK_POLICY, tag.getInt("AttackPolicy"));
        // re-anchor an anchored mode at the saved center with the mode's radius
        CommandMode mode = getCommandMode();
        // The anchor only comes back if the restored mode is anchored. The radius comes from the
        // mode and is never saved.
        if (mode.isAnchored() && tag.contains("AnchorX"))
            restrictTo(new BlockPos(tag.getInt("AnchorX"), tag.getInt("AnchorY"),
                    tag.getInt("AnchorZ")), mode.radius);
    }

}

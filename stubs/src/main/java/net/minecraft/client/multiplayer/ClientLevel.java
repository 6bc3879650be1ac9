// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel, written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The client's copy of a level (isClientSide). In the console it mirrors a server level: blocks are read
 * from the server's chunks and time/weather from its level data; entities are kept in step by the console.
 */
public class ClientLevel extends Level {
    /** Sky/fog effects by effects id, filled by RegisterDimensionSpecialEffectsEvent. */
    public static final Map<ResourceLocation, DimensionSpecialEffects> EFFECTS = new HashMap<>();
    private final Level source;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(Level source) {
        super(source.dimension(), source.dimensionType(), source.getGenerator(), source.getLevelData(), true);
        this.source = source;
    }

    /**
     * Brings this level's entities in step with the server level: new server entities get a client copy of
     * the same type, id and uuid (added with addFreshEntity, so EntityJoinLevelEvent fires client-side), every
     * copy takes the server entity's position, rotation, synched data, health and equipment, and copies whose
     * server entity is gone are removed. The server player with the local player's uuid updates the local player.
     */
    public void syncFromServer(LocalPlayer localPlayer) {
        Set<Integer> alive = new HashSet<>();
        for (Entity server : source.getAllEntities()) {
            if (server.isRemoved()) continue;
            if (localPlayer != null && server instanceof Player p && p.getUUID().equals(localPlayer.getUUID())) {
                localPlayer.copyFrom(p);
                alive.add(localPlayer.getId());
                continue;
            }
            Entity copy = getEntity(server.getId());
            if (copy != null && !copy.getUUID().equals(server.getUUID())) {
                removeEntity(copy);
                copy = null;
            }
            if (copy == null) {
                copy = server.getType().create(this);
                if (copy == null) continue;
                copy.setId(server.getId());
                copy.setUUID(server.getUUID());
                copyState(server, copy);
                copy.setOldPosAndRot();
                if (!addFreshEntity(copy)) continue;
            } else {
                copy.setOldPosAndRot();
                copyState(server, copy);
            }
            alive.add(server.getId());
        }
        for (Entity e : getAllEntities()) {
            if (!alive.contains(e.getId()) && e != localPlayer) removeEntity(e.getId(), Entity.RemovalReason.DISCARDED);
        }
    }

    /** Copies what the server sends about an entity: position, rotation, motion, synched data, name, attributes, health and equipment. */
    static void copyState(Entity from, Entity to) {
        to.setPos(from.getX(), from.getY(), from.getZ());
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        to.setDeltaMovement(from.getDeltaMovement());
        to.setOnGround(from.onGround());
        copyData(from, to);
        if (!Objects.equals(from.getCustomName(), to.getCustomName())) to.setCustomName(from.getCustomName());
        // A block display's block is synched data in the game; the stand-in keeps it in a field.
        if (from instanceof net.minecraft.world.entity.Display.BlockDisplay a && to instanceof net.minecraft.world.entity.Display.BlockDisplay b)
            b.setBlockState(a.getBlockState());
        if (from instanceof LivingEntity a && to instanceof LivingEntity b) {
            b.setYHeadRot(a.getYHeadRot());
            b.yBodyRot = a.yBodyRot;
            b.getAttributes().assignAllValues(a.getAttributes());
            b.setHealth(a.getHealth());
            b.setAbsorptionAmount(a.getAbsorptionAmount());
            if (!(to instanceof Player)) {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack stack = a.getItemBySlot(slot);
                    if (!ItemStack.matches(stack, b.getItemBySlot(slot))) b.setItemSlot(slot, stack.copy());
                }
            }
        }
    }

    /** A particle here is recorded like any level's and handed to the client's particle engine (its provider makes it). */
    @Override
    public void addParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {
        super.addParticle(p, x, y, z, dx, dy, dz);
        Minecraft.getInstance().particleEngine.createParticle(p, x, y, z, dx, dy, dz);
    }

    /** A sound played on the client goes to the sound manager (the client hears it). */
    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, random, x, y, z));
    }

    /** Copies the synched data values that differ (so onSyncedDataUpdated fires only for changes, as with real updates). */
    public static void copyData(Entity from, Entity to) {
        Map<Integer, Object> have = new HashMap<>();
        for (SynchedEntityData.DataValue<?> v : to.getEntityData().packAll()) have.put(v.id(), v.value());
        List<SynchedEntityData.DataValue<?>> changed = new ArrayList<>();
        for (SynchedEntityData.DataValue<?> v : from.getEntityData().packAll()) {
            Object old = have.get(v.id());
            boolean same = v.value() instanceof ItemStack a && old instanceof ItemStack b ? ItemStack.matches(a, b) : Objects.equals(v.value(), old);
            if (!same) changed.add(v);
        }
        if (!changed.isEmpty()) to.getEntityData().assignValues(changed);
    }

    /** The server level this one mirrors. */
    public Level getSource() { return source; }

    public ClientChunkCache getChunkSource() { return chunkSource; }

    @Override
    public boolean hasChunk(int cx, int cz) { return source.hasChunk(cx, cz); }

    @Override
    public LevelChunk getChunk(int cx, int cz) { return source.getChunk(cx, cz); }

    private static final DimensionSpecialEffects OVERWORLD_EFFECTS = new DimensionSpecialEffects.OverworldEffects();

    /** The effects registered for this level's dimension type (the overworld's when none is registered). */
    public DimensionSpecialEffects effects() { return EFFECTS.getOrDefault(dimensionType().effectsLocation(), OVERWORLD_EFFECTS); }
}

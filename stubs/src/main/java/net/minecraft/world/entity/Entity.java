// Stand-in for Minecraft's net.minecraft.world.entity.Entity, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import org.jetbrains.annotations.Nullable;

/** Base of everything that lives in a level: position, motion, rotation, id/UUID, synced data, saving. */
public abstract class Entity extends AttachmentHolder implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /** Bits: 0 on fire, 1 sneaking, 3 sprinting, 4 swimming, 5 invisible, 6 glowing. */
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_TICKS_FROZEN = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.INT);

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    public int tickCount;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    public double xo, yo, zo, xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;
    protected boolean onGround;
    public boolean horizontalCollision, verticalCollision;
    public boolean hurtMarked;
    public float fallDistance;
    public int invulnerableTime;
    public boolean noPhysics;
    public boolean hasImpulse;
    protected final RandomSource random = RandomSource.create();
    /**
     * Only the shared flags and frozen ticks live in entityData here; custom name, its visibility,
     * silence, no-gravity, pose and air are plain fields, unlike Minecraft, where these are synced
     * entity data too.
     */
    protected final SynchedEntityData entityData;
    @Nullable private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    @Nullable private CompoundTag persistentData;
    @Nullable private Component customName;
    private boolean noGravity, silent, invulnerable, glowingTag, customNameVisible;
    private Pose pose = Pose.STANDING;
    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private int remainingFireTicks;
    private int airSupply = 300;
    protected boolean wasTouchingWater;
    public float walkDist, walkDistO, moveDist;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        builder.define(DATA_TICKS_FROZEN, 0);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    // ---- identity ----

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public SynchedEntityData getEntityData() { return entityData; }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    public Set<String> getTags() { return tags; }

    /** NeoForge's free-form per-entity data, saved with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- names ----

    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }

    protected Component getTypeName() { return type.getDescription(); }

    public Component getDisplayName() { return getName(); }

    @Nullable
    public Component getCustomName() { return customName; }

    public void setCustomName(@Nullable Component name) { this.customName = name; }

    public boolean hasCustomName() { return customName != null; }

    // ---- saving ----

    /** Saves with the type id; false when this entity is not saved (passengers, removed, shouldBeSaved false). */
    public boolean save(CompoundTag tag) {
        if (!shouldBeSaved()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    @Nullable
    public final String getEncodeId() {
        // Any registered type gives an id here; Minecraft also returns null when the type cannot
        // be serialized, as for players, so those are not saved as ordinary entities.
        var key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return key == null ? null : key.toString();
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        Vec3 m = getDeltaMovement();
        tag.put("Motion", doubles(m.x, m.y, m.z));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(getYRot()));
        rot.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // Saves only the name's plain text, and load rebuilds it as a literal, so styling and
        // translatable names are lost; Minecraft stores the full component as JSON.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowingTag) tag.putBoolean("Glowing", true);
        if (getTicksFrozen() > 0) tag.putInt("TicksFrozen", getTicksFrozen());
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null && !persistentData.isEmpty()) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag att = serializeAttachments();
        if (att != null && !att.isEmpty()) tag.put("neoforge:attachments", att);
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag list = new ListTag();
            for (Entity p : passengers) {
                CompoundTag pt = new CompoundTag();
                if (p.saveAsPassenger(pt)) list.add(pt);
            }
            if (!list.isEmpty()) tag.put("Passengers", list);
        }
        return tag;
    }

    public boolean saveAsPassenger(CompoundTag tag) {
        String id = getEncodeId();
        if (id == null || (removalReason != null && !removalReason.shouldSave())) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) {
            double dx = motion.getDouble(0), dy = motion.getDouble(1), dz = motion.getDouble(2);
            setDeltaMovement(Math.abs(dx) > 10.0 ? 0.0 : dx, Math.abs(dy) > 10.0 ? 0.0 : dy, Math.abs(dz) > 10.0 ? 0.0 : dz);
        }
        // Loaded coordinates go in unchecked here; Minecraft clamps them to the world's coordinate
        // limits and rejects non-finite values.
        if (pos.size() == 3) setPosRaw(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (rot.size() == 2) {
            setYRot(rot.getFloat(0));
            setXRot(rot.getFloat(1));
        }
        setOldPosAndRot();
        setYHeadRot(getYRot());
        setYBodyRot(getYRot());
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) airSupply = tag.getShort("Air");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        setGlowingTag(tag.getBoolean("Glowing"));
        setTicksFrozen(tag.getInt("TicksFrozen"));
        if (tag.contains("Tags")) {
            tags.clear();
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        if (tag.contains("neoforge:attachments")) deserializeAttachments(tag.getCompound("neoforge:attachments"));
        readAdditionalSaveData(tag);
        setPos(getX(), getY(), getZ());
    }

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }

    /** A player touches this entity (item pickup, experience orbs). */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {}

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    // ---- position ----

    public Vec3 position() { return position; }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public double getX(double scale) { return position.x + getBbWidth() * scale; }

    public double getY(double scale) { return position.y + getBbHeight() * scale; }

    public double getZ(double scale) { return position.z + getBbWidth() * scale; }

    public BlockPos blockPosition() { return blockPosition; }

    public int getBlockX() { return blockPosition.getX(); }

    public int getBlockY() { return blockPosition.getY(); }

    public int getBlockZ() { return blockPosition.getZ(); }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    public double getEyeY() { return position.y + eyeHeight; }

    public float getEyeHeight() { return eyeHeight; }

    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 p = getPosition(partialTick);
        return new Vec3(p.x, p.y + eyeHeight, p.z);
    }

    /**
     * Minecraft also reports the move to the level's entity storage so section and chunk tracking
     * follow; this only updates the two fields.
     */
    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }

    public void moveTo(Vec3 pos, float yRot, float xRot) { moveTo(pos.x, pos.y, pos.z, yRot, xRot); }

    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
        for (Entity p : passengers) positionRider(p);
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public boolean closerThan(Entity other, double dist) { return distanceToSqr(other) < dist * dist; }

    // ---- bounding box / dimensions ----

    public AABB getBoundingBox() { return bb; }

    public final void setBoundingBox(AABB bb) { this.bb = bb; }

    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }

    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    public void refreshDimensions() {
        dimensions = getDimensions(getPose());
        eyeHeight = dimensions.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    // ---- rotation ----

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = xRot;
    }

    public float getYHeadRot() { return 0.0F; }

    public void setYHeadRot(float yHeadRot) {}

    public void setYBodyRot(float yBodyRot) {}

    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick; }

    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick; }

    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }

    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }

    public Vec3 getUpVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick) - 90.0F, getViewYRot(partialTick)); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        float cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public void addDeltaMovement(Vec3 v) { setDeltaMovement(deltaMovement.add(v)); }

    public void push(double x, double y, double z) {
        // Only adds to the motion; Minecraft's push also sets hasImpulse.
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    public void push(Vec3 v) { push(v.x, v.y, v.z); }

    /** Pushes two overlapping entities apart. */
    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) return;
        double dx = other.getX() - getX(), dz = other.getZ() - getZ();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx /= d;
        dz /= d;
        double f = Math.min(1.0, 1.0 / d) * 0.05;
        dx *= f;
        dz *= f;
        if (!isVehicle() && isPushable()) push(-dx, 0.0, -dz);
        if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0, dz);
    }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    protected double getDefaultGravity() { return 0.0; }

    public final double getGravity() { return isNoGravity() ? 0.0 : getDefaultGravity(); }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) setDeltaMovement(deltaMovement.add(0.0, -g, 0.0));
    }

    /** Moves by the given amount; collides with solid blocks unless noPhysics. */
    public void move(MoverType mover, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            horizontalCollision = verticalCollision = false;
            return;
        }
        movement = maybeBackOffFromEdge(movement, mover);
        Vec3 allowed = collide(movement);
        setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        boolean xHit = Math.abs(movement.x - allowed.x) > 1.0E-5, zHit = Math.abs(movement.z - allowed.z) > 1.0E-5;
        horizontalCollision = xHit || zHit;
        verticalCollision = movement.y != allowed.y;
        onGround = verticalCollision && movement.y < 0.0;
        if (onGround) {
            if (fallDistance > 0.0F) checkFallDamage(movement.y);
            fallDistance = 0.0F;
        } else if (allowed.y < 0.0) {
            fallDistance -= (float) allowed.y;
        }
        if (horizontalCollision) setDeltaMovement(xHit ? 0.0 : deltaMovement.x, deltaMovement.y, zHit ? 0.0 : deltaMovement.z);
        // Vertical speed always drops to zero here; in Minecraft the block landed on decides, so
        // slime blocks and beds bounce the entity.
        if (verticalCollision) setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
        double h = Math.sqrt(allowed.x * allowed.x + allowed.z * allowed.z);
        walkDist += (float) h * 0.6F;
        moveDist += (float) h * 0.6F;
    }

    /** Called on landing after a fall. */
    protected void checkFallDamage(double y) {}

    /** Cuts a movement short at solid blocks (axis by axis: y, x, z). */
    protected Vec3 collide(Vec3 movement) {
        // Only block collision shapes stop the move here; Minecraft also collides with the world
        // border and with entities that act as solid, such as boats and shulkers.
        if (level == null || movement.lengthSqr() == 0.0) return movement;
        AABB box = getBoundingBox();
        List<AABB> solids = blockBoxes(expand(box, movement.x, movement.y, movement.z));
        Vec3 out = collideBoxes(movement, box, solids);
        float step = maxUpStep();
        boolean blockedSideways = out.x != movement.x || out.z != movement.z;
        if (step > 0.0F && blockedSideways && (onGround || (movement.y < 0.0 && out.y != movement.y))) {
            // Try the move again lifted by the step height, then settle down.
            Vec3 up = collideBoxes(new Vec3(movement.x, step, movement.z), box, blockBoxes(expand(box, movement.x, step, movement.z)));
            Vec3 down = collideBoxes(new Vec3(0.0, -up.y + movement.y, 0.0), box.move(up.x, up.y, up.z),
                    blockBoxes(expand(box.move(up.x, up.y, up.z), 0.0, -up.y + movement.y, 0.0)));
            Vec3 stepped = up.add(down);
            if (stepped.x * stepped.x + stepped.z * stepped.z > out.x * out.x + out.z * out.z) return stepped;
        }
        return out;
    }

    private static AABB expand(AABB b, double x, double y, double z) {
        return new AABB(b.minX + Math.min(x, 0), b.minY + Math.min(y, 0), b.minZ + Math.min(z, 0),
                b.maxX + Math.max(x, 0), b.maxY + Math.max(y, 0), b.maxZ + Math.max(z, 0));
    }

    /** Collision boxes of the non-air blocks touching the area. */
    private List<AABB> blockBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        var ctx = net.minecraft.world.phys.shapes.CollisionContext.of(this);
        int x0 = (int) Math.floor(area.minX), y0 = (int) Math.floor(area.minY) - 1, z0 = (int) Math.floor(area.minZ);
        int x1 = (int) Math.floor(area.maxX), y1 = (int) Math.floor(area.maxY), z1 = (int) Math.floor(area.maxZ);
        for (BlockPos p : BlockPos.betweenClosed(x0, y0, z0, x1, y1, z1)) {
            var state = level.getBlockState(p);
            if (state.isAir()) continue;
            for (AABB b : state.getCollisionShape(level, p, ctx).toAabbs()) out.add(b.move(p.getX(), p.getY(), p.getZ()));
        }
        return out;
    }

    /** Clips the movement against boxes, axis by axis (y, then x, then z). */
    private static Vec3 collideBoxes(Vec3 m, AABB box, List<AABB> solids) {
        double dy = m.y, dx = m.x, dz = m.z;
        for (AABB s : solids) dy = clipY(s, box, dy);
        box = box.move(0.0, dy, 0.0);
        // X is always clipped before Z here; Minecraft clips the larger of the two horizontal
        // components first, so sliding along corners can come out differently.
        for (AABB s : solids) dx = clipX(s, box, dx);
        box = box.move(dx, 0.0, 0.0);
        for (AABB s : solids) dz = clipZ(s, box, dz);
        return new Vec3(dx, dy, dz);
    }

    private static final double EPS = 1.0E-7;

    private static double clipY(AABB s, AABB b, double d) {
        if (s.maxX <= b.minX + EPS || s.minX >= b.maxX - EPS || s.maxZ <= b.minZ + EPS || s.minZ >= b.maxZ - EPS) return d;
        if (d > 0.0 && s.minY >= b.maxY - EPS) d = Math.min(d, s.minY - b.maxY);
        else if (d < 0.0 && s.maxY <= b.minY + EPS) d = Math.max(d, s.maxY - b.minY);
        return d;
    }

    private static double clipX(AABB s, AABB b, double d) {
        if (s.maxY <= b.minY + EPS || s.minY >= b.maxY - EPS || s.maxZ <= b.minZ + EPS || s.minZ >= b.maxZ - EPS) return d;
        if (d > 0.0 && s.minX >= b.maxX - EPS) d = Math.min(d, s.minX - b.maxX);
        else if (d < 0.0 && s.maxX <= b.minX + EPS) d = Math.max(d, s.maxX - b.minX);
        return d;
    }

    private static double clipZ(AABB s, AABB b, double d) {
        if (s.maxY <= b.minY + EPS || s.minY >= b.maxY - EPS || s.maxX <= b.minX + EPS || s.minX >= b.maxX - EPS) return d;
        if (d > 0.0 && s.minZ >= b.maxZ - EPS) d = Math.min(d, s.minZ - b.maxZ);
        else if (d < 0.0 && s.maxZ <= b.minZ + EPS) d = Math.max(d, s.maxZ - b.minZ);
        return d;
    }

    public float maxUpStep() { return 0.0F; }

    // ---- ticking ----

    public void tick() { baseTick(); }

    public void baseTick() {
        walkDistO = walkDist;
        updateInWaterState();
        if (remainingFireTicks > 0) {
            if (!isClientSideLevel() && !fireImmune() && remainingFireTicks % 20 == 0 && !isInLava()) hurt(damageSources().onFire(), 1.0F);
            // Fire-immune entities burn down one tick per tick here; Minecraft takes four ticks
            // off them each tick and skips the rest of this branch for them.
            remainingFireTicks--;
        }
        if (!isClientSideLevel()) setSharedFlag(0, remainingFireTicks > 0);
        // Fall distance is halved only for entities that are not fire-immune and only on the
        // server here; Minecraft halves it for any entity in lava.
        if (!isClientSideLevel() && isInLava() && !fireImmune()) {
            igniteForSeconds(15.0F);
            hurt(damageSources().lava(), 4.0F);
            fallDistance *= 0.5F;
        }
        if (level != null && getY() < level.getMinBuildHeight() - 64) onBelowWorld();
        if (invulnerableTime > 0) invulnerableTime--;
    }

    protected void onBelowWorld() { discard(); }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    protected void positionRider(Entity passenger) {
        passenger.setPos(getX(), getY() + getBbHeight() * 0.75, getZ());
    }

    public RandomSource getRandom() { return random; }

    // ---- damage ----

    /** Plain entities take no damage; living ones override. */
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        // Fire-immune entities are not shielded from fire damage by this check, unlike Minecraft,
        // which also refuses fire damage to them here.
        return isRemoved() || (isInvulnerable() && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY));
    }

    protected void markHurt() { hurtMarked = true; }

    // ---- removal ----

    public boolean isAlive() { return !isRemoved(); }

    public boolean isRemoved() { return removalReason != null; }

    @Nullable
    public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public final void discard() { remove(RemovalReason.DISCARDED); }

    public void kill() { remove(RemovalReason.KILLED); }

    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        // Every reason dismounts this entity here; Minecraft's removal reasons also say whether
        // the entity is destroyed, and only destroying ones such as killed or discarded make it
        // stop riding.
        stopRiding();
    }

    /** Undoes a removal (respawn / dimension change re-adding the same object). */
    public void unsetRemoved() { removalReason = null; }

    public void onRemovedFromLevel() {}

    public boolean shouldBeSaved() {
        // Minecraft also skips saving a vehicle whose only passenger is a player, a case this
        // check lacks.
        return (removalReason == null || removalReason.shouldSave()) && !isPassenger();
    }

    // ---- flags ----

    public void setSilent(boolean silent) { this.silent = silent; }

    protected boolean getSharedFlag(int bit) { return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << bit) != 0; }

    protected void setSharedFlag(int bit, boolean on) {
        byte b = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (on ? b | 1 << bit : b & ~(1 << bit)));
    }

    public boolean isInvisible() { return getSharedFlag(5); }

    public void setInvisible(boolean invisible) { setSharedFlag(5, invisible); }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean fireImmune() { return type.fireImmune(); }

    /** Server: the glowing tag; client: the synced glowing flag. */
    public boolean isCurrentlyGlowing() { return isClientSideLevel() ? getSharedFlag(6) : glowingTag; }

    public void setGlowingTag(boolean glowing) {
        this.glowingTag = glowing;
        setSharedFlag(6, glowing);
    }

    public boolean isShiftKeyDown() { return getSharedFlag(1); }

    public void setShiftKeyDown(boolean down) { setSharedFlag(1, down); }

    public boolean isSteppingCarefully() { return isShiftKeyDown(); }

    public boolean isCrouching() { return pose == Pose.CROUCHING; }

    public boolean isSprinting() { return getSharedFlag(3); }

    public void setSprinting(boolean sprinting) { setSharedFlag(3, sprinting); }

    // ---- freezing ----

    public int getTicksFrozen() { return entityData.get(DATA_TICKS_FROZEN); }

    public void setTicksFrozen(int ticks) { entityData.set(DATA_TICKS_FROZEN, ticks); }

    public int getTicksRequiredToFreeze() { return 140; }

    public float getPercentFrozen() { return Math.min(getTicksFrozen(), getTicksRequiredToFreeze()) / (float) getTicksRequiredToFreeze(); }

    public boolean isFullyFrozen() { return getTicksFrozen() >= getTicksRequiredToFreeze(); }

    public boolean canFreeze() { return true; }

    /**
     * Always false here; Minecraft reads shared flag bit 4.
     */
    public boolean isSwimming() { return false; }

    public boolean isSpectator() { return false; }

    public boolean isPickable() { return false; }

    public boolean isPushable() { return false; }

    public boolean canBeCollidedWith() { return false; }

    public boolean isAttackable() { return true; }

    /**
     * Always false here; Minecraft compares scoreboard teams.
     */
    public boolean isAlliedTo(Entity other) { return false; }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    // ---- fire / air / fluids ----

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void igniteForSeconds(float seconds) {
        int t = (int) (seconds * 20.0F);
        if (!fireImmune() && remainingFireTicks < t) remainingFireTicks = t;
    }

    public void clearFire() { remainingFireTicks = 0; }

    /**
     * Reads only the local fire ticks; a Minecraft client also counts the synced on-fire flag, bit
     * 0.
     */
    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }

    public int getAirSupply() { return airSupply; }

    public void setAirSupply(int air) { this.airSupply = air; }

    public int getMaxAirSupply() { return 300; }

    public boolean isInWater() { return wasTouchingWater; }

    public boolean isUnderWater() { return level != null && fluidAt(BlockPos.containing(getX(), getEyeY(), getZ())) == net.minecraft.world.level.material.Fluids.WATER; }

    public boolean isInWaterOrRain() { return isInWater() || (level != null && level.isRainingAt(blockPosition())); }

    public boolean isInLava() { return level != null && touchesFluid(net.minecraft.world.level.material.Fluids.LAVA); }

    /**
     * Only sets the flag and its side effects; Minecraft also pushes the entity along flowing
     * water here.
     */
    protected void updateInWaterState() {
        wasTouchingWater = level != null && touchesFluid(net.minecraft.world.level.material.Fluids.WATER);
        if (wasTouchingWater) {
            fallDistance = 0.0F;
            clearFire();
        }
    }

    private net.minecraft.world.level.material.Fluid fluidAt(BlockPos pos) { return level.getFluidState(pos).getType(); }

    /**
     * Compares fluid types exactly, so flowing water or flowing lava does not count, unlike
     * Minecraft, which tests fluid tags that cover both.
     */
    private boolean touchesFluid(net.minecraft.world.level.material.Fluid fluid) {
        AABB b = getBoundingBox().deflate(0.001);
        for (BlockPos p : BlockPos.betweenClosed((int) Math.floor(b.minX), (int) Math.floor(b.minY), (int) Math.floor(b.minZ),
                (int) Math.floor(b.maxX), (int) Math.floor(b.maxY), (int) Math.floor(b.maxZ))) {
            if (fluidAt(p) == fluid) return true;
        }
        return false;
    }

    // ---- riding ----

    public boolean isPassenger() { return vehicle != null; }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    @Nullable
    public Entity getVehicle() { return vehicle; }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public boolean isPassengerOfSameVehicle(Entity other) { return vehicle != null && vehicle == other.vehicle; }

    public boolean startRiding(Entity target) { return startRiding(target, false); }

    /**
     * force is ignored and only direct two-way loops are refused; Minecraft also asks whether
     * either side allows the ride unless forced, and refuses any loop through the whole passenger
     * stack.
     */
    public boolean startRiding(Entity target, boolean force) {
        if (target == this || target.vehicle == this) return false;
        if (isPassenger()) stopRiding();
        vehicle = target;
        target.passengers.add(this);
        target.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity v = vehicle;
            vehicle = null;
            v.passengers.remove(this);
        }
    }

    public void ejectPassengers() {
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
    }

    // ---- events ----

    /** Status byte sent from server to client (hurt flash, particles, ...). */
    public void handleEntityEvent(byte id) {}

    // ---- dimension change ----

    /** Moves to the transition's level and spot: a copy joins the new level and this one is removed. */
    @Nullable
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        if (!(level instanceof net.minecraft.server.level.ServerLevel) || isRemoved()) return null;
        var dest = transition.newLevel();
        Vec3 p = transition.pos();
        if (dest == level) {
            moveTo(p.x, p.y, p.z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.speed());
            transition.postDimensionTransition().onTransition(this);
            return this;
        }
        ejectPassengers();
        stopRiding();
        Entity copy = type.create(dest);
        if (copy == null) return null;
        copy.restoreFrom(this);
        copy.moveTo(p.x, p.y, p.z, transition.yRot(), transition.xRot());
        copy.setDeltaMovement(transition.speed());
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        dest.addFreshEntity(copy);
        transition.postDimensionTransition().onTransition(copy);
        return copy;
    }

    /** Takes over another entity's saved state (dimension change, conversion). */
    public void restoreFrom(Entity other) {
        CompoundTag tag = other.saveWithoutId(new CompoundTag());
        tag.remove("Dimension");
        load(tag);
    }

    // ---- tracking / rendering hooks ----

    /** Called by the level once this entity is in it. */
    public void onAddedToLevel() {}

    /** Registers this entity's moving game-event listeners (the level passes add/remove). */
    public void updateDynamicGameEventListener(java.util.function.BiConsumer<net.minecraft.world.level.gameevent.DynamicGameEventListener<?>, net.minecraft.server.level.ServerLevel> consumer) {}

    /** Horizontal facing from the yaw. */
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(getYRot()); }

    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition); }

    /** What the entity looks at within the distance (blocks only). */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTick), to = eye.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(eye, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    /** A server player starts (stops) seeing this entity. */
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {}

    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {}

    /** Client interpolation target from a position update. */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public Vec3 getLightProbePosition(float partialTick) { return getEyePosition(partialTick); }

    public net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.NEUTRAL; }

    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    /** Right-click by a player on this entity. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public boolean isPushedByFluid() { return true; }

    /** True when a solid block's collision box holds the eye point (suffocation). */
    public boolean isInWall() {
        // Only the block holding the eye point is tested and any collision shape counts; Minecraft
        // checks every block the small eye box overlaps and only those whose state suffocates, so
        // glass does not choke there.
        if (noPhysics || level == null) return false;
        float w = dimensions.width() * 0.8F;
        AABB eye = AABB.ofSize(getEyePosition(), w, 1.0E-6, w);
        BlockPos p = BlockPos.containing(getEyePosition());
        var state = level.getBlockState(p);
        if (state.isAir()) return false;
        for (AABB b : state.getCollisionShape(level, p).toAabbs()) if (b.move(p.getX(), p.getY(), p.getZ()).intersects(eye)) return true;
        return false;
    }

    public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) { return false; }

    public int getMaxFallDistance() { return 3; }

    @Nullable
    public net.minecraft.server.MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    /** How deep the entity stands in the fluid (0 when not in it). */
    public double getFluidHeight(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        if (level == null) return 0.0;
        AABB b = getBoundingBox();
        double top = 0.0;
        for (BlockPos p : BlockPos.betweenClosed((int) Math.floor(b.minX), (int) Math.floor(b.minY), (int) Math.floor(b.minZ),
                (int) Math.floor(b.maxX - 1.0E-7), (int) Math.floor(b.maxY), (int) Math.floor(b.maxZ - 1.0E-7))) {
            var fs = level.getFluidState(p);
            if (!fs.isEmpty() && fs.is(fluid)) top = Math.max(top, p.getY() + 1.0 - b.minY);
        }
        return Math.min(top, getBbHeight());
    }

    public double getFluidJumpThreshold() { return getEyeHeight() < 0.4 ? 0.0 : 0.4; }

    public boolean isInLiquid() { return isInWater() || isInLava(); }

    protected float getBlockJumpFactor() { return 1.0F; }

    /** Sneaking players do not walk off edges: the stand-in only shortens steps that would fall more than a step. */
    protected Vec3 maybeBackOffFromEdge(Vec3 motion, MoverType mover) { return motion; }

    // ---- stand-in plumbing to the level and the event bus ----

    protected final boolean isClientSideLevel() { return level != null && level.isClientSide(); }

    protected static <E extends net.neoforged.bus.api.Event> E postEvent(E event) { return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event); }

    protected final void addToLevel(Entity entity) { if (level != null) level.addFreshEntity(entity); }

    protected final void broadcastEvent(byte id) { if (level != null) level.broadcastEntityEvent(this, id); }

    public net.minecraft.world.damagesource.DamageSources damageSources() { return level.damageSources(); }

    protected final boolean lineOfSightClear(Vec3 from, Vec3 to) {
        if (from.distanceToSqr(to) > 128.0 * 128.0) return false;
        var ctx = new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this);
        return level.clip(ctx).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    protected final List<Entity> pushableNeighbours() {
        if (level == null || isClientSideLevel()) return List.of();
        return level.getEntities(this, getBoundingBox(), e -> e.isPushable() && !e.noPhysics);
    }

    @Nullable
    protected final net.minecraft.world.entity.player.Player findPlayer(UUID id) { return level == null ? null : level.getPlayerByUUID(id); }

    public enum RemovalReason {
        KILLED(false),
        DISCARDED(false),
        UNLOADED_TO_CHUNK(true),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean save;

        RemovalReason(boolean save) { this.save = save; }

        public boolean shouldSave() { return save; }
    }
}

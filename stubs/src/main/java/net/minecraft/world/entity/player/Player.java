// Stand-in for Minecraft's net.minecraft.world.entity.player.Player, written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/** A player: inventory, abilities, experience, food, sleeping; every message it receives is recorded and printed. */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    protected FoodData foodData = new FoodData();
    private final net.minecraft.world.item.ItemCooldowns cooldowns = createItemCooldowns();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    protected int sleepCounter;
    protected int attackStrengthTicker;
    @Nullable public AbstractContainerMenu containerMenu;
    @Nullable public AbstractContainerMenu inventoryMenu;
    @Nullable public net.minecraft.world.entity.projectile.FishingHook fishing;
    /** Every chat / action-bar / title line this player received, as "[kind] text". */
    public final List<String> receivedMessages = new ArrayList<>();

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    protected Player(Level level, GameProfile profile) { this(level, BlockPos.ZERO, 0.0F, profile); }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.ATTACK_KNOCKBACK);
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public FoodData getFoodData() { return foodData; }

    public net.minecraft.world.item.ItemCooldowns getCooldowns() { return cooldowns; }

    protected net.minecraft.world.item.ItemCooldowns createItemCooldowns() { return new net.minecraft.world.item.ItemCooldowns(); }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Minecraft's player also takes no drowning, fall, fire or freezing damage when the
        // matching game rule is off; this stub checks no game rules.
        return super.isInvulnerableTo(source) || (abilities.invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL)
                && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD));
    }

    // ---- saving ----

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        var list = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.getItem(i);
            if (s.isEmpty()) continue;
            var st = (net.minecraft.nbt.CompoundTag) s.save(level().registryAccess());
            // Slots save as flat indices 0 to 40; Minecraft stores armor from 100 and the offhand
            // at 150, which this stub's setItem then ignores on load.
            st.putByte("Slot", (byte) i);
            list.add(st);
        }
        tag.put("Inventory", list);
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("XpLevel", experienceLevel);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpTotal", totalExperience);
        tag.putInt("foodLevel", foodData.getFoodLevel());
        tag.putFloat("foodSaturationLevel", foodData.getSaturationLevel());
        // Flying is kept as a top-level flag, not inside Minecraft's abilities compound, and the
        // other ability flags are not saved.
        tag.putBoolean("flying", abilities.flying);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.clearContent();
        var list = tag.getList("Inventory", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            var st = list.getCompound(i);
            inventory.setItem(st.getByte("Slot") & 255, ItemStack.parseOptional(level().registryAccess(), st));
        }
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceLevel = tag.getInt("XpLevel");
        experienceProgress = tag.getFloat("XpP");
        totalExperience = tag.getInt("XpTotal");
        if (tag.contains("foodLevel")) foodData.setFoodLevel(tag.getInt("foodLevel"));
        if (tag.contains("foodSaturationLevel")) foodData.setSaturation(tag.getFloat("foodSaturationLevel"));
        abilities.flying = tag.getBoolean("flying");
    }

    /** Creative (invulnerable) players are not picked as targets. */
    @Override
    public boolean canBeSeenAsEnemy() { return !abilities.invulnerable && super.canBeSeenAsEnemy(); }

    // ---- messages ----

    /** Chat (actionBar=false) or action-bar text. */
    public void displayClientMessage(Component message, boolean actionBar) { receiveMessage(actionBar ? "actionbar" : "chat", message); }

    public void sendSystemMessage(Component message) { receiveMessage("chat", message); }

    /** Records and prints one received line (titles and subtitles come through here too). */
    public void receiveMessage(String kind, Component message) {
        String line = "[" + kind + "] " + message.getString();
        receivedMessages.add(line);
        System.out.println(line);
    }

    // ---- equipment ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getItemBySlot(slot); }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setItemBySlot(slot, stack); }

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    /** Throws a stack in front of the player (or at its feet when dropAround). */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean dropAround) { return drop(stack, dropAround, false); }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack.copy());
        item.setPickUpDelay(40);
        if (includeThrower) item.setThrower(this);
        if (dropAround) {
            float a = random.nextFloat() * ((float) Math.PI * 2F), f = random.nextFloat() * 0.5F;
            item.setDeltaMovement(-Math.sin(a) * f, 0.2, Math.cos(a) * f);
        } else {
            float r = getYRot() * ((float) Math.PI / 180F), p = getXRot() * ((float) Math.PI / 180F);
            // The throw follows the look direction with no random spread, unlike Minecraft, which
            // jitters the direction slightly.
            item.setDeltaMovement(-Math.sin(r) * Math.cos(p) * 0.3, -Math.sin(p) * 0.3 + 0.1, Math.cos(r) * Math.cos(p) * 0.3);
        }
        addToLevel(item);
        return item;
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) { return OptionalInt.empty(); }

    public void closeContainer() { containerMenu = inventoryMenu; }

    /** Opens a readable item's screen (books); the server player sends it to its client. */
    public void openItemGui(ItemStack stack, net.minecraft.world.InteractionHand hand) {}

    // ---- experience ----

    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress < 0.0F) {
            float lost = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + lost / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        // Any result of zero wipes progress and total here; Minecraft clears them only when the
        // level would go negative, and plays a level-up sound.
        experienceLevel = Math.max(0, experienceLevel + levels);
        if (experienceLevel == 0) {
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable && !isClientSideLevel()) foodData.addExhaustion(amount);
    }

    // ---- sleeping ----

    @Override
    public void startSleeping(BlockPos pos) {
        super.startSleeping(pos);
        sleepCounter = 0;
    }

    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        super.stopSleeping();
        sleepCounter = wakeImmediately ? 0 : 100;
    }

    @Override
    public void stopSleeping() { stopSleepInBed(true, true); }

    public boolean isSleepingLongEnough() { return isSleeping() && sleepCounter >= 100; }

    /** Sleep holds a player still (a mob's own goals wake it). */
    @Override
    protected boolean isImmobile() { return super.isImmobile() || isSleeping(); }

    /** Why a player cannot sleep now. */
    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW("block.minecraft.bed.no_sleep"), TOO_FAR_AWAY("block.minecraft.bed.too_far_away"),
        OBSTRUCTED("block.minecraft.bed.obstructed"), OTHER_PROBLEM, NOT_SAFE("block.minecraft.bed.not_safe");

        @Nullable private final Component message;

        BedSleepingProblem() { this.message = null; }

        BedSleepingProblem(String key) { this.message = Component.translatable(key); }

        @Nullable
        public Component getMessage() { return message; }
    }

    // ---- ticking / combat ----

    /** PlayerTickEvent.Pre, the living tick, sleep timer and hunger, PlayerTickEvent.Post; touches items and orbs. */
    @Override
    public void tick() {
        postEvent(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        attackStrengthTicker++;
        super.tick();
        updatePlayerPose();
        if (!isClientSideLevel() && isAlive() && !isSpectator()) {
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0), e -> !e.isRemoved())) e.playerTouch(this);
        }
        // This tick never wakes a sleeper, whereas Minecraft's player tick wakes it on the server
        // once it is day.
        if (isSleeping()) {
            if (sleepCounter < 100) sleepCounter++;
        } else if (sleepCounter > 0) {
            sleepCounter++;
            if (sleepCounter >= 110) sleepCounter = 0;
        }
        if (!isClientSideLevel()) foodData.tick();
        cooldowns.tick();
        postEvent(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }

    /** Standing 0.6x1.8 (eyes 1.62); crouching 0.6x1.5 (eyes 1.27). */
    @Override
    protected net.minecraft.world.entity.EntityDimensions getDefaultDimensions(net.minecraft.world.entity.Pose pose) {
        // Only crouching gets its own size; swimming, sleeping and other poses fall back to the
        // type's default, unlike Minecraft's per-pose table.
        var base = super.getDefaultDimensions(pose);
        return pose == net.minecraft.world.entity.Pose.CROUCHING ? net.minecraft.world.entity.EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F) : base;
    }

    /** Sneaking crouches unless asleep, dead or flying. */
    protected void updatePlayerPose() {
        if (isSleeping() || isDeadOrDying()) return;
        // Only standing or crouching is chosen; Minecraft also picks swimming, elytra and
        // spin-attack poses and forces a crouch where standing would not fit.
        var want = isShiftKeyDown() && !abilities.flying ? net.minecraft.world.entity.Pose.CROUCHING : net.minecraft.world.entity.Pose.STANDING;
        if (getPose() != want) setPose(want);
    }

    @Override
    public net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.PLAYERS; }

    @Override
    public boolean isPushable() { return !abilities.flying && super.isPushable(); }

    /** Ticks between full-strength swings: 20 / attack speed. */
    public float getCurrentItemAttackStrengthDelay() {
        double speed = getAttributes().hasAttribute(Attributes.ATTACK_SPEED) ? getAttributeValue(Attributes.ATTACK_SPEED) : 4.0;
        return (float) (20.0 / Math.max(speed, 0.01));
    }

    /** How charged the next swing is, 0..1. */
    public float getAttackStrengthScale(float adjust) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + adjust) / getCurrentItemAttackStrengthDelay()));
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** A melee hit: the attack damage attribute (held weapon included), scaled by the swing's charge. */
    public void attack(Entity target) {
        if (!target.isAttackable()) return;
        if (!isClientSideLevel()) detectEquipmentUpdates();
        float scale = getAttackStrengthScale(0.5F);
        // Only the charge scales the hit; Minecraft also adds enchantment bonuses, critical hits,
        // sweeps and sprint knockback.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + scale * scale * 0.8F);
        resetAttackStrengthTicker();
        if (target.hurt(damageSources().playerAttack(this), damage)) {
            if (target instanceof LivingEntity living) {
                float r = getYRot() * ((float) Math.PI / 180F);
                living.knockback(0.4, Math.sin(r), -Math.cos(r));
            }
            setLastHurtMob(target);
        }
        causeFoodExhaustion(0.1F);
    }

    @Override
    protected void dropEquipment() {
        // Drops everything regardless of the keepInventory rule, and curse of vanishing items are
        // not destroyed first, unlike Minecraft.
        inventory.dropAll();
    }
}

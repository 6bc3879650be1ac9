package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.companion.ai.FocusLookControl;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.lib.geckolib.animatable.instance.AnimatableInstanceCache;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation;
import com.lanvetix.wanderers.lib.geckolib.util.GeckoLibUtil;
import com.lanvetix.wanderers.registry.ModItems;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CompanionEntity extends TamableAnimal implements GeoEntity {
    /**
     * These ids are assigned in declaration order when the class loads. Reordering them changes
     * which id each value syncs under.
     */
    private static final EntityDataAccessor<ItemStack> USE_ITEM = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<ItemStack> OFFER_ITEM = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * An entity id, or -1 when she is offering nothing.
     */
    private static final EntityDataAccessor<Integer> OFFER_TO = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> GUARD_TICK = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STRONG_TICK = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> GUARD_START = SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /**
     * 300 ticks at 20 per second is 15 s.
     */
    private static final int OFFER_TICKS = 300;                  // she holds it out ~15s
    /**
     * 20 * 300 = 6000 ticks.
     */
    private static final long OFFER_REFUSED_WAIT = 20 * 300;     // 5 min before she offers again, after a no
    /**
     * 20 * 60 = 1200 ticks.
     */
    private static final long OFFER_TAKEN_WAIT = 20 * 60;        // a minute otherwise

    // --- Animation cache ---

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");

    // Fleur-form locomotion clips; they fall back to the stock idle/walk/sprint
    // where the model doesn't have them.
    private static final RawAnimation FLEUR_IDLE = RawAnimation.begin().thenLoop("fleur_idle");
    private static final RawAnimation FLEUR_WALK = RawAnimation.begin().thenLoop("fleur_walk");
    private static final RawAnimation FLEUR_SPRINT = RawAnimation.begin().thenLoop("fleur_sprint");

    /**
     * The locomotion clip given the companion's current form.
     */
    private RawAnimation formLocomotion(AnimationController<CompanionEntity> ctrl, RawAnimation stock) {
        // bit 0 of the carte state marks the fleur form
        if ((getCarteState() & 1) != 0
                && CartethyiaKit.isHer(this)) {
            // Only the idle, walk and sprint clips have fleur versions. Any other clip gets null
            // here and falls through to the stock clip.
            RawAnimation fleur = stock == IDLE ? FLEUR_IDLE
                    : stock == WALK ? FLEUR_WALK
                    : stock == SPRINT ? FLEUR_SPRINT : null;
            String fleurName = stock == IDLE ? "fleur_idle"
                    : stock == WALK ? "fleur_walk" : "fleur_sprint";
            // A missing fleur clip falls back to the stock one.
            return fleur != null && ctrl.hasAnimation(fleurName) ? fleur : stock;
        }
        return stock;
    }

    private static final RawAnimation SPRINT = RawAnimation.begin().thenLoop("sprint");

    // --- Actions: pulsed by name, played by the action controller ---

    public static final String ACTION_CONTROLLER = "main";
    public static final String ANIM_ATTACK = "attack";
    public static final String ANIM_SKILL = "skill";
    public static final String ANIM_ULTIMATE = "ultimate";
    public static final String WINGS_CONTROLLER = "wings";

    public static final String WINGS_BASE_CONTROLLER = "wings_base";
    public static final String SHOES_CONTROLLER = "shoes";
    public static final String MASK_CONTROLLER = "mask";
    public static final String FACE_CONTROLLER = "face";
    public static final String BLINK_CONTROLLER = "blink";

    // --- Downed ---

    public static final String ANIM_DOWN_IN = "down_in";
    public static final String ANIM_DOWN_LOOP = "down_loop";
    /**
     * down_in plays once, then down_loop repeats until the clip is changed.
     */
    private static final RawAnimation A_DOWN = RawAnimation.begin().thenPlay(ANIM_DOWN_IN).thenLoop(ANIM_DOWN_LOOP);
    /**
     * The entry clip's last frame is held instead of looping.
     */
    private static final RawAnimation A_DOWN_HOLD = RawAnimation.begin().thenPlayAndHold(ANIM_DOWN_IN);

    // Knockdown clips: the fall and the ground hit, both played and held.
    public static final String ANIM_DOWN_FALL = "down_fall";
    public static final String ANIM_DOWN_HIT = "down_hit";
    private static final RawAnimation A_DOWN_FALL = RawAnimation.begin().thenPlayAndHold(ANIM_DOWN_FALL);
    private static final RawAnimation A_DOWN_HIT = RawAnimation.begin().thenPlayAndHold(ANIM_DOWN_HIT);
    public static final String ANIM_DOWN_OUT = "down_out";
    /**
     * Plays once with no hold.
     */
    private static final RawAnimation A_DOWN_OUT = RawAnimation.begin().thenPlay(ANIM_DOWN_OUT);

    // Greeting and the sitting poses.
    public static final String ANIM_GREETING = "greeting";
    public static final String ANIM_SIT = "sit";
    public static final String ANIM_AUTHORITY_IN = "authority_in";
    public static final String ANIM_AUTHORITY_LOOP = "authority_loop";
    public static final String ANIM_AUTHORITY_OUT = "authority_out";
    private static final RawAnimation A_SIT = RawAnimation.begin().thenLoop(ANIM_SIT);

    private static final String ANIM_MEDITATE = "rest_meditate";
    private static final RawAnimation A_MEDITATE = RawAnimation.begin().thenLoop(ANIM_MEDITATE);

    // Seated loops for each kind of vehicle.
    public static final String ANIM_BOAT = "boat";
    private static final RawAnimation A_BOAT = RawAnimation.begin().thenLoop(ANIM_BOAT);
    public static final String ANIM_RIDE = "ride";
    public static final String ANIM_RIDE_PIG = "ride_pig";
    private static final RawAnimation A_RIDE = RawAnimation.begin().thenLoop(ANIM_RIDE);
    private static final RawAnimation A_RIDE_PIG = RawAnimation.begin().thenLoop(ANIM_RIDE_PIG);

    /** The seated loop for whatever mount they're on, or null if none fits. */
    @Nullable
    private RawAnimation ridingAnimation(AnimationController<CompanionEntity> ctrl) {
        Entity vehicle = getVehicle();
        RawAnimation wanted = null;
        String name = null;
        // Pig is itself a LivingEntity, so the Pig test has to come before the general
        // LivingEntity test or pigs would get the plain ride loop.
        if (vehicle instanceof Boat) { wanted = A_BOAT; name = ANIM_BOAT; }
        else if (vehicle instanceof Pig) { wanted = A_RIDE_PIG; name = ANIM_RIDE_PIG; }
        else if (vehicle instanceof LivingEntity) { wanted = A_RIDE; name = ANIM_RIDE; }
        if (name != null && ctrl.hasAnimation(name)) return wanted;
        // No mount clip (or an unknown vehicle): sit on whatever they have.
        return ctrl.hasAnimation(ANIM_SIT) ? A_SIT : null;
    }

    private static final RawAnimation A_AUTHORITY_LOOP = RawAnimation.begin().thenLoop(ANIM_AUTHORITY_LOOP);
    private static final RawAnimation A_GREETING = RawAnimation.begin().thenPlay(ANIM_GREETING);

    /**
     * 24000 ticks is one full day-night cycle.
     */
    private static final long GREET_AFTER_TICKS = 24000L;   // a new day

    // --- Weapon in hand ---

    public static final String HOLD_WEAPON_CONTROLLER = "hold_weapon";
    public static final String ANIM_SWORD_HOLD = "sword_hold";
    private static final RawAnimation A_SWORD_HOLD = RawAnimation.begin().thenLoop(ANIM_SWORD_HOLD);
    public static final String HOLD_CONTROLLER = "hold";

    public static final String ANIM_SHIELD_HOLD = "shield_hold";
    public static final String ANIM_SHIELD_RAISE = "shield_raise";
    public static final String ANIM_SHIELD_STRONG = "shield_strong_hit";
    private static final RawAnimation A_SHIELD_HOLD = RawAnimation.begin().thenLoop(ANIM_SHIELD_HOLD);

    // --- Transform + rig layers ---

    public static final String FORM_CONTROLLER = "form";
    public static final String ANIM_FORM_IN = "form_in";
    public static final String ANIM_WINGS_OFF = "wings_off";
    public static final String ANIM_WINGS_SUMMON = "wings_in";
    public static final String ANIM_WINGS_CATCH = "wings_flyin";
    public static final String ANIM_WINGS_STOW = "wings_out";
    public static final String ANIM_REVEAL_IN = "reveal_in";
    public static final String ANIM_REVEAL_LOOP = "reveal_loop";
    public static final String ANIM_REVEAL_OUT = "reveal_out";
    public static final String ANIM_ONI_OUT = "oni_out";
    public static final String ANIM_ONI_IN = "oni_in";
    public static final String ANIM_GROUND_IDLE = "ground_idle";
    public static final String ANIM_FLY_IDLE = "fly_idle";
    public static final String ANIM_FLY_WALK_START = "fly_walk_start";
    public static final String ANIM_FLY_WALK_LOOP = "fly_walk_loop";
    public static final String ANIM_FLY_WALK_OUT = "fly_walk_out";
    public static final String ANIM_DODGE = "dodge";

    public static final String ANIM_DODGE_LEFT = "dodge_left";
    public static final String ANIM_DODGE_RIGHT = "dodge_right";
    public static final String ANIM_INTERACT = "interact";

    /**
     * Action clips play once and are picked by name on the action controller.
     */
    private static final RawAnimation A_ATTACK = RawAnimation.begin().thenPlay(ANIM_ATTACK);
    private static final RawAnimation A_SKILL = RawAnimation.begin().thenPlay(ANIM_SKILL);
    private static final RawAnimation A_ULTIMATE = RawAnimation.begin().thenPlay(ANIM_ULTIMATE);
    private static final RawAnimation A_DODGE = RawAnimation.begin().thenPlay(ANIM_DODGE);
    private static final RawAnimation A_DODGE_LEFT = RawAnimation.begin().thenPlay(ANIM_DODGE_LEFT);
    private static final RawAnimation A_DODGE_RIGHT = RawAnimation.begin().thenPlay(ANIM_DODGE_RIGHT);
    private static final RawAnimation A_INTERACT = RawAnimation.begin().thenPlay(ANIM_INTERACT);
    private static final RawAnimation A_SHOES = RawAnimation.begin().thenLoop("parallelshoes");

    /**
     * Play-and-hold keeps the last frame, so the mask stays on or off until the other clip plays.
     */
    private static final RawAnimation A_MASK_ON = RawAnimation.begin().thenPlayAndHold("mask_on");
    private static final RawAnimation A_MASK_OFF = RawAnimation.begin().thenPlayAndHold("mask_off");

    private static final RawAnimation A_EYES_SHUT = RawAnimation.begin().thenPlayAndHold("expression_eyesclosed_default");
    private static final RawAnimation A_EYES_OPEN = RawAnimation.begin().thenPlayAndHold("expression_eyesopened_default");
    private static final RawAnimation A_EYES_OPENING = RawAnimation.begin().thenPlayAndHold("expression_eyesclosed_out");
    private static final RawAnimation A_EYES_CLOSING = RawAnimation.begin().thenPlayAndHold("expression_eyesclosed_in");
    /**
     * A blink plays once and does not hold, unlike the eye state clips above.
     */
    private static final RawAnimation A_BLINK = RawAnimation.begin().thenPlay("expression_eyesopened_blink");
    private static final RawAnimation A_WINGS_ON = RawAnimation.begin().thenPlayAndHold("wings_on");
    private static final RawAnimation A_WINGS_HOLD = RawAnimation.begin().thenPlayAndHold("wings_hold");
    private static final RawAnimation A_WINGS_OFF = RawAnimation.begin().thenPlayAndHold("wings_off");
    private static final RawAnimation A_WINGS_SUMMON = RawAnimation.begin().thenPlay("wings_in");
    private static final RawAnimation A_WINGS_CATCH = RawAnimation.begin().thenPlay("wings_flyin");
    private static final RawAnimation A_WINGS_STOW = RawAnimation.begin().thenPlay("wings_out");
    private static final RawAnimation A_WINGS_FLY = RawAnimation.begin().thenLoop("wings_flap");
    private static final RawAnimation A_REVEAL_IN = RawAnimation.begin().thenPlay(ANIM_REVEAL_IN);
    private static final RawAnimation A_REVEAL_OUT = RawAnimation.begin().thenPlay(ANIM_REVEAL_OUT);
    private static final RawAnimation A_ONI_OUT = RawAnimation.begin().thenPlay(ANIM_ONI_OUT);
    private static final RawAnimation A_ONI_IN = RawAnimation.begin().thenPlay(ANIM_ONI_IN);
    private static final RawAnimation A_REVEAL_LOOP = RawAnimation.begin().thenLoop(ANIM_REVEAL_LOOP);
    private static final RawAnimation A_GROUND_IDLE = RawAnimation.begin().thenLoop(ANIM_GROUND_IDLE);
    private static final RawAnimation A_FLY_IDLE = RawAnimation.begin().thenLoop(ANIM_FLY_IDLE);
    /**
     * The start clip plays once before the travel loop.
     */
    private static final RawAnimation A_FLY_WALK = RawAnimation.begin().thenPlay(ANIM_FLY_WALK_START).thenLoop(ANIM_FLY_WALK_LOOP);
    // stop travelling, then settle into the flying idle
    private static final RawAnimation A_FLY_STOP = RawAnimation.begin().thenPlay(ANIM_FLY_WALK_OUT).thenLoop(ANIM_FLY_IDLE);

    // puck flight: movement window, travel thresholds to start/stop flying, and
    // ticks on the ground before landing is confirmed
    private static final int FLY_WINDOW_TICKS = 30;
    /**
     * Starting needs more travel (0.6) than stopping allows (0.22), so small movements near one
     * threshold do not toggle the state every tick.
     */
    private static final float FLY_TRAVEL_START = 0.6f;
    private static final float FLY_TRAVEL_STOP = 0.22f;
    /**
     * 10 ticks is half a second.
     */
    private static final int GROUND_CONFIRM_TICKS = 10;

    // the current puck-flight clip
    private RawAnimation puckFlight;
    // client-side movement tracking for the fly/walk state
    private double clientPrevX = Double.NaN;
    private double clientPrevZ;
    private float[] puckMoveWindow;
    private int puckWindowIndex;
    private float puckTravelled;
    private boolean puckMoving;
    private int puckGroundTicks;

    // voice cadence: hurt cooldown, ambient timer, low-health line
    private static final int HURT_VOICE_COOLDOWN = 30;
    private static final float ATTACK_VOICE_CHANCE = 0.35f;
    private long lastHurtVoiceTick = Long.MIN_VALUE;
    /**
     * The first ambient wait falls between 200 and 599 ticks, about 10 to 30 s.
     */
    private int ambientSoundCooldown = 200 + new Random().nextInt(400);
    private boolean lowHpAnnounced;

    // the last interaction's voice line, kept for a short window
    private String pendingVoice;
    private int pendingVoiceExpiry;
    /**
     * 200 ticks is 10 s.
     */
    private static final int PENDING_VOICE_WINDOW = 200;   // 10s
    private final Map<String, Long> lastReflection = new HashMap<>();
    /**
     * 20 * 60 * 3 = 3600 ticks.
     */
    private static final int REFLECTION_COOLDOWN = 20 * 60 * 3; // 3 minutes

    // --- Instance cache, pack, wear slots, food plan ---

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // the saved pack: 15 slots, then helm/chest/legs/boots
    private final SimpleContainer inventory = new SimpleContainer(12 + 7);

    /**
     * The 15 pack slots plus 4 armour slots make the 19 the container holds, so armour runs from
     * index 15 to 18.
     */
    public static final int ARMOR_SLOT_START = 15;
    /**
     * The order here matches helm/chest/legs/boots in the pack layout.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private CompanionConsumables.Decision consuming;

    public CompanionEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
        // The default look control is replaced here, before any goals run.
        this.lookControl = new FocusLookControl(this);
        // worn armour never drops
        for (EquipmentSlot slot : ARMOR_SLOTS) this.setDropChance(slot, 0.0f);
    }

    public SimpleContainer getInventory() { return inventory; }

    private ListTag saveInventory() {
        ListTag out = new ListTag();
        // Empty slots are skipped. Each written stack carries its index under Slot so it loads
        // back into the same place.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            CompoundTag slot = new CompoundTag();
            slot.putByte("Slot", (byte) i);
            out.add(stack.save(registryAccess(), slot));
        }
        return out;
    }

    private void loadInventory(ListTag in) {
        // Clearing first means any slot missing from the saved list loads as empty rather than
        // keeping what was there before.
        inventory.clearContent();
        for (int i = 0; i < in.size(); i++) {
            CompoundTag slot = in.getCompound(i);
            // An entry that fails to parse becomes null and is skipped, so one bad stack does not
            // stop the rest from loading.
            ItemStack stack = ItemStack.parse(registryAccess(), slot).orElse(null);
            if (stack == null || stack.isEmpty()) continue;
            // The slot is written as a signed byte, so & 0xFF reads it back as 0 to 255. A stored
            // -1 would come back as 255 and go to the fallback below, not to slot -1.
            int index = slot.contains("Slot") ? (slot.getByte("Slot") & 0xFF) : -1;
            // Entries with no Slot key or an index outside the 19 slots are added to the first
            // space that fits.
            if (index >= 0 && index < inventory.getContainerSize()) inventory.setItem(index, stack);
            else inventory.addItem(stack);   // no valid slot: put it anywhere free
        }
    }

    // --- Consuming: -1 = not eating or drinking ---

    private int consumeTick = -1;
    public boolean isConsuming() { return consumeTick >= 0; }

    // entity-clock stamp of her last comfort meal (-(1<<30) = never)
    private int lastComfortTick = -(1 << 30);

    /**
     * The never value of -(1 << 30) is -1,073,741,824. At tickCount 0 the gap to it is already
     * about a billion ticks, yet tickCount minus it still fits in an int.
     */
    public int lastComfortTick() { return lastComfortTick; }

    public void markComfortEaten() { this.lastComfortTick = this.tickCount; }

    public ItemStack getUseItem() { return entityData.get(USE_ITEM); }

    // --- Gift offering: -1 = offering nothing ---

    private int offerSlot = -1;
    private int offerTicks;
    private long offerReadyAt;

    /** What she's holding out, or empty. */
    public ItemStack getOfferItem() { return entityData.get(OFFER_ITEM); }

    /**
     * Both the server-side slot and the synced item have to be set.
     */
    public boolean hasOffer() { return offerSlot >= 0 && !getOfferItem().isEmpty(); }

    /** Holding one out — and to THIS player, not just to someone. */
    public boolean hasOfferFor(@Nullable Player player) {
        // OFFER_TO is -1 after clearOffer. A null player is never a match.
        return hasOffer() && player != null && player.getId() == entityData.get(OFFER_TO);
    }

    public long offerReadyAt() { return offerReadyAt; }

    /**
     * Whether she keeps the item in this slot rather than offering it: empty
     * slots, her own weapon, and melee weapons when she fights with a sword.
     */
    public boolean keepsForHerself(int slot) {
        ItemStack stack = getInventory().getItem(slot);
        // Empty slots count as kept, so they are never chosen for an offer.
        if (stack.isEmpty()) return true;
        if (stack.is(ModItems.RZ_REMWEAPON.get())) return true;
        return fightsWithSword() && isMeleeWeapon(stack);
    }

    /** Present a pack slot: she holds it out until you take it or decline. */
    public void beginOffer(ServerPlayer player, int slot) {
        ItemStack stack = getInventory().getItem(slot);
        // An empty slot starts no offer and sets no cooldown.
        if (stack.isEmpty()) return;
        entityData.set(OFFER_TO, player.getId());
        offerSlot = slot;
        offerTicks = OFFER_TICKS;
        // Only a one-item copy is shown. The real stack stays in the pack until acceptOffer splits
        // it.
        entityData.set(OFFER_ITEM, stack.copyWithCount(1));
        playActionAnim(ANIM_INTERACT);
        String line = GiftLines.forOffer(
                ResourceLocation.parse(getProfileId()),
                CompanionOffers.kindFor(stack),
                stack);
        if (line != null) speak(line);
        player.displayClientMessage(Component.literal(profile().displayName()
                + " offers you " + stack.getHoverName().getString()
                + " — right-click to take it, or swing to decline.")
                .withStyle(ChatFormatting.GRAY), true);
    }

    private void tickOffer(ServerLevel server) {
        if (!hasOffer()) return;
        // The offer lapses if the player is gone, dead or too far away, or the slot emptied.
        Entity target = server.getEntity(entityData.get(OFFER_TO));
        Player to = target instanceof Player p ? p : null;
        // Any lapse uses the shorter one-minute wait, the same as a taken offer.
        if (to == null || !to.isAlive() || distanceTo(to) > 12.0f
                || getInventory().getItem(offerSlot).isEmpty()) {
            clearOffer(OFFER_TAKEN_WAIT);
            return;
        }
        // Counting down from OFFER_TICKS, 300 ticks gives about 15 s at 20 ticks a second.
        if (--offerTicks <= 0) clearOffer(OFFER_TAKEN_WAIT);   // timed out: she puts it away
    }

    /** The player right-clicked the waiting hand: the item is theirs now. */
    public void acceptOffer(ServerPlayer player) {
        if (!hasOfferFor(player)) return;
        // Hand over a single item from the offered slot.
        ItemStack stack = getInventory().getItem(offerSlot);
        // The slot may have emptied since the offer began, so this closes the offer without
        // handing anything over.
        if (stack.isEmpty()) { clearOffer(OFFER_TAKEN_WAIT); return; }
        // split(1) takes one item off the stack in the slot. If that was the last one, the slot is
        // set to EMPTY.
        ItemStack given = stack.split(1);
        getInventory().setItem(offerSlot, stack.isEmpty() ? ItemStack.EMPTY : stack);
        // If the player's inventory is full, the item is dropped at their feet.
        if (!player.getInventory().add(given)) player.drop(given, false);
        String acceptLine = GiftLines
                .forOfferAnswer(ResourceLocation.parse(getProfileId()), true);
        clearOffer(OFFER_TAKEN_WAIT);
        addAffinity(2);
        addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 4, 8, "Made herself useful"));
        playActionAnim(ANIM_INTERACT);
        if (acceptLine != null) speak(acceptLine);
    }

    /** She puts it away and waits longer before offering again. */
    public void refuseOffer(Player player) {
        if (!hasOfferFor(player)) return;
        String refuseLine = GiftLines
                .forOfferAnswer(ResourceLocation.parse(getProfileId()), false);
        clearOffer(OFFER_REFUSED_WAIT);
        if (refuseLine != null) speak(refuseLine);
    }

    /**
     * Clearing OFFER_TO makes hasOfferFor false for everyone. Starting at game time 1000, a taken
     * wait makes her ready at 2200 and a refused wait at 7000.
     */
    private void clearOffer(long waitTicks) {
        entityData.set(OFFER_TO, -1);
        offerSlot = -1;
        offerTicks = 0;
        offerReadyAt = level().getGameTime() + waitTicks;
        entityData.set(OFFER_ITEM, ItemStack.EMPTY);
    }

    /** Start the eat/drink action for a chosen item. */
    public void beginConsuming(CompanionConsumables.Decision decision) {
        this.consuming = decision;
        this.consumeTick = 0;
        // The synced one-item copy is only for display. The item in the pack is left to finish.
        entityData.set(USE_ITEM, getInventory().getItem(decision.slot()).copyWithCount(1));
        // Throwing plays the drink clip too.
        playActionAnim(decision.use() == CompanionConsumables.Use.DRINK
                || decision.use() == CompanionConsumables.Use.THROW ? "drink" : "eat");
    }

    private void tickConsuming(ServerLevel server) {
        if (consumeTick >= 0) {
            consumeTick++;
            // Being downed or asleep cancels the action without calling finish, so nothing is
            // consumed.
            if (isDowned() || isSleeping()) { consumeTick = -1; consuming = null; entityData.set(USE_ITEM, ItemStack.EMPTY); return; }
            // consumeTick is raised before this check, so finish runs on the 45th tick after
            // beginConsuming, about 2.25 s at 20 ticks a second.
            if (consumeTick >= 45) {
                // The state is cleared before finish runs, so while finish is running she no
                // longer counts as consuming.
                CompanionConsumables.Decision decision = consuming;
                consumeTick = -1;
                consuming = null;
                entityData.set(USE_ITEM, ItemStack.EMPTY);
                if (decision != null) CompanionConsumables.finish(this, server, decision);
                return;
            }
            // These effects run on every tick of the action except the finishing one.
            useItemEffects(server);
            return;
        }
        // A new decision every 10 ticks.
        if (tickCount % 10 != 0 || !isRecruited()) return;
        CompanionConsumables.Decision decision = CompanionConsumables.decide(this, server);
        if (decision != null) beginConsuming(decision);
        return;
    }

    /** Guarding for 20 ticks after the last guard tick. */
    public boolean isGuarding() {
        // A stamp ahead of the clock gives a negative gap, which counts as not guarding. With a
        // stamp at 100 she guards on ticks 100 to 119 and not from 120.
        int since = animClock() - entityData.get(GUARD_TICK);
        return since >= 0 && since < 20;
    }

    public boolean isWarding(int spawnTick, int returnTick) {
        if (!hasGuard()) return false;
        // a strong hit overrides the ward for 13 ticks
        int strong = animClock() - entityData.get(STRONG_TICK);
        // For 13 ticks after a strong hit, this rule replaces the normal one. With returnTick 8
        // she wards on ticks 0 to 7 after the hit and not on 8 to 12.
        if (strong >= 0 && strong < 13) return strong < returnTick;
        int since = animClock() - entityData.get(GUARD_START);
        // She must have been guarding for at least spawnTick ticks and still be inside the guard
        // window.
        return since >= spawnTick && isGuarding();
    }

    // --- Stagger ---

    private int staggerTick = -1;
    private Vec3 staggerFrom;

    public static final int NEW_ARMOR_CLIP_TICKS = 160;   // 8 s

    public boolean isStaggered() { return staggerTick >= 0; }

}

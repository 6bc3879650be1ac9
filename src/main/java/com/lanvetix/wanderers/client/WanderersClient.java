/*
 * Client-side wiring for the mod. Registration events reach the nested mod-bus class, which
 * forwards each one to a package-private static method here; those methods register entity
 * renderers, key mappings, the companion menu screen, particle providers, an item model property
 * and a companion resource-pack source. The outer class handles game events. Right-clicks on
 * companions are routed, in a fixed order of precedence, to server payloads or client screens.
 * Each client tick turns party-order key presses into one order per fresh press, using shared
 * static state: the previous key states, the stance counter and the dismiss timestamp. Login and
 * logout open and close the terrain map's per-world store and clear client-side caches.
 */
package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.boss.hypostasis.HypostasisRenderer;
import com.lanvetix.wanderers.boss.hypostasis.TrounceBlossomRenderer;
import com.lanvetix.wanderers.boss.hypostasis.WindBulletRenderer;
import com.lanvetix.wanderers.boss.hypostasis.WindFxRenderers;
import com.lanvetix.wanderers.boss.hypostasis.WindTornadoRenderer;
import com.lanvetix.wanderers.client.map.TerrainMap;
import com.lanvetix.wanderers.client.pack.CompanionPackSource;
import com.lanvetix.wanderers.client.particle.DendroLeafParticle;
import com.lanvetix.wanderers.client.particle.DreamEmberParticle;
import com.lanvetix.wanderers.client.render.BakeKurageRenderer;
import com.lanvetix.wanderers.client.render.CompanionRenderer;
import com.lanvetix.wanderers.client.render.CorruptedBossRenderer;
import com.lanvetix.wanderers.client.render.CorruptedTeardropRenderer;
import com.lanvetix.wanderers.client.render.HydroProjectileRenderer;
import com.lanvetix.wanderers.client.render.IceShardRenderer;
import com.lanvetix.wanderers.client.render.MoonFlowerRenderer;
import com.lanvetix.wanderers.client.render.MoonOrbRenderer;
import com.lanvetix.wanderers.client.render.MoonbeamRenderer;
import com.lanvetix.wanderers.client.render.TeardropRenderer;
import com.lanvetix.wanderers.client.render.UltimateHaloRenderer;
import com.lanvetix.wanderers.client.render.WindBladeRenderer;
import com.lanvetix.wanderers.registry.ModEntities;
import com.lanvetix.wanderers.registry.ModItems;
import com.lanvetix.wanderers.registry.ModMenus;
import com.lanvetix.wanderers.registry.ModParticles;

import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Without a bus argument NeoForge's annotation subscribes to the game bus, so only methods marked
 * with SubscribeEvent here receive game events. The unannotated static registration methods are
 * reached through ModBusEvents below.
 */
@EventBusSubscriber(modid = "wanderers", value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class WanderersClient {

    /** Already told, or no companion packs installed: keep quiet. Otherwise,
     *  say once where the hub is. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onClientLogin(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingIn event) {
        // Fight preferences are sent on every login, before either early return, so the hint logic
        // never skips them.
        WanderersSettings.sendFightPrefs();
        if (WanderersSettings.toldAboutHub()) return;
        // With no packs installed the told flag stays false, so a later login with packs installed
        // still shows the hint.
        if (com.lanvetix.wanderers.companion.CompanionStorage.installedPackPaths().isEmpty()) return;
        // The flag is set before the message is shown, so the hint appears at most once for as
        // long as the setting holds.
        WanderersSettings.setToldAboutHub(true);
        // The false argument puts the message in chat rather than the action bar.
        event.getPlayer().displayClientMessage(net.minecraft.network.chat.Component
                        .literal("Press H for the Wanderers hub. Your companions are out there somewhere \u2014 an Astrolabe will point you at one.")
                        .withStyle(net.minecraft.ChatFormatting.GRAY,
                                net.minecraft.ChatFormatting.ITALIC),
                false);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onClientLogout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        // Both caches are cleared on logout, so nothing cached for this connection is seen after
        // joining another world.
        ChronicleCache.clear();
        com.lanvetix.wanderers.client.render.ForeignSpeech.clear();
    }

    private WanderersClient() {
    }

    /**
     * Maps each entity type to a renderer factory. Two types share CorruptedBossRenderer, one uses
     * the vanilla zombie renderer, and one uses a renderer that draws nothing.
     */
    static void onRegisterRenderers(net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.COMPANION.get(), CompanionRenderer::new);
        event.registerEntityRenderer(ModEntities.BAKE_KURAGE.get(), BakeKurageRenderer::new);
        event.registerEntityRenderer(ModEntities.ULTIMATE_HALO.get(), UltimateHaloRenderer::new);
        event.registerEntityRenderer(ModEntities.HYDRO_PROJECTILE.get(), HydroProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.MOON_ORB.get(), MoonOrbRenderer::new);
        event.registerEntityRenderer(ModEntities.MOON_FLOWER.get(), MoonFlowerRenderer::new);
        event.registerEntityRenderer(ModEntities.ICE_SHARD.get(), IceShardRenderer::new);
        event.registerEntityRenderer(ModEntities.WIND_BLADE.get(), WindBladeRenderer::new);
        event.registerEntityRenderer(ModEntities.TEARDROP.get(), TeardropRenderer::new);
        event.registerEntityRenderer(ModEntities.CORRUPTED_TEARDROP_ENTITY.get(), CorruptedTeardropRenderer::new);
        event.registerEntityRenderer(ModEntities.MOONBEAM.get(), MoonbeamRenderer::new);
        event.registerEntityRenderer(ModEntities.CORRUPT_ZOMBIE.get(),
                net.minecraft.client.renderer.entity.ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.HYPOSTASIS_ANEMO.get(), HypostasisRenderer::new);
        event.registerEntityRenderer(ModEntities.WIND_BULLET.get(), WindBulletRenderer::new);
        event.registerEntityRenderer(ModEntities.WIND_TORNADO.get(), WindTornadoRenderer::new);
        event.registerEntityRenderer(ModEntities.TROUNCE_BLOSSOM.get(), TrounceBlossomRenderer::new);
        event.registerEntityRenderer(ModEntities.WIND_ORB.get(), WindFxRenderers.Orb::new);
        event.registerEntityRenderer(ModEntities.WIND_UPDRAFT.get(), WindFxRenderers.Updraft::new);
        event.registerEntityRenderer(ModEntities.CORRUPTED_BOSS.get(), CorruptedBossRenderer::new);
        // NoopRenderer draws nothing, so this entity is never visible on the client.
        event.registerEntityRenderer(ModEntities.CORRUPT_ORB.get(), net.minecraft.client.renderer.entity.NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.DREAM_SHADE.get(), CorruptedBossRenderer::new);
    }

    /** Keys re-bindable in vanilla Controls; the hub defaults to H. */
    public static final net.minecraft.client.KeyMapping OPEN_HUB = new net.minecraft.client.KeyMapping(
            "key.wanderers.open_hub",
            com.mojang.blaze3d.platform.InputConstants.KEY_H, "key.categories.wanderers");
    /** Unbound by default: the player opts in by binding them. */
    public static final net.minecraft.client.KeyMapping PARTY_STANCE = new net.minecraft.client.KeyMapping(
            "key.wanderers.party_stance",
            com.mojang.blaze3d.platform.InputConstants.UNKNOWN.getValue(), "key.categories.wanderers");
    /**
     * Pressing regroup also resets the stance cycle in onClientTick.
     */
    public static final net.minecraft.client.KeyMapping PARTY_REGROUP = new net.minecraft.client.KeyMapping(
            "key.wanderers.party_regroup",
            com.mojang.blaze3d.platform.InputConstants.UNKNOWN.getValue(), "key.categories.wanderers");
    /**
     * Dismissing needs a second press within DISMISS_CONFIRM_MS of the first; see onClientTick.
     */
    public static final net.minecraft.client.KeyMapping PARTY_DISMISS = new net.minecraft.client.KeyMapping(
            "key.wanderers.party_dismiss",
            com.mojang.blaze3d.platform.InputConstants.UNKNOWN.getValue(), "key.categories.wanderers");
    /** Unbound by default, like the others: sends the party's next-policy order. */
    public static final net.minecraft.client.KeyMapping PARTY_POLICY = new net.minecraft.client.KeyMapping(
            "key.wanderers.party_policy",
            com.mojang.blaze3d.platform.InputConstants.UNKNOWN.getValue(), "key.categories.wanderers");
    /**
     * Position in the stance cycle WAIT (0), RELAX (1), FOLLOW (2), kept in 0..2 by the modulo in
     * onClientTick. It lives only on the client and is reset to 0 by regroup.
     */
    private static int stanceStep = 0;
    /**
     * Wall-clock time of the first dismiss press, or 0 when not armed. Because now minus 0 is far
     * above 3000, a press while unarmed always arms instead of sending.
     */
    private static long dismissArmedAt = 0L;
    /**
     * Confirmation window in milliseconds between the arming press and the confirming press.
     */
    private static final long DISMISS_CONFIRM_MS = 3000L;

    /**
     * All five mappings are registered here; this is what makes them appear in the vanilla
     * Controls screen.
     */
    static void onRegisterKeyMappings(net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent event) {
        event.register(OPEN_HUB);
        event.register(PARTY_STANCE);
        event.register(PARTY_REGROUP);
        event.register(PARTY_DISMISS);
        event.register(PARTY_POLICY);
    }

    /**
     * The factory builds a fresh CompanionInventoryScreen each time a companion menu is opened.
     */
    static void onRegisterMenuScreens(net.neoforged.neoforge.client.event.RegisterMenuScreensEvent event) {
        event.register(ModMenus.COMPANION.get(), (menu, inventory, title) ->
                new CompanionInventoryScreen(menu, inventory, title));
    }

    /**
     * registerSpriteSet hands each provider the sprite set loaded for its particle type.
     */
    static void onRegisterParticleProviders(net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.DREAM_EMBER.get(), DreamEmberParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DENDRO_LEAF.get(), DendroLeafParticle.Provider::new);
    }

    /** The relic's model state: 0 = not bound to rose quartz,
     *  1 = rose quartz bound, 2 = rose quartz bound in her pink diamond form. */
    private static final net.minecraft.resources.ResourceLocation RELIC_PROPERTY =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("wanderers", "relic");

    /**
     * Returns the value the relic's model overrides compare against. Only the path of the bound id
     * is checked, so any namespace with path rose_quartz counts. For example, bound rose_quartz
     * with form pink_diamond gives 2, rose_quartz with any other form gives 1, and another or no
     * companion gives 0.
     */
    private static float relicVariant(net.minecraft.world.item.ItemStack stack) {
        var bound = com.lanvetix.wanderers.item.ResurrectionTotemItem.boundCompanion(stack);
        if (bound == null || !"rose_quartz".equals(bound.getPath())) return 0f;
        return "pink_diamond".equals(
                com.lanvetix.wanderers.item.ResurrectionTotemItem.boundForm(stack)) ? 2f : 1f;
    }

    static void onClientSetup(net.neoforged.fml.event.lifecycle.FMLClientSetupEvent event) {
        // Runs directly on the setup thread, outside enqueueWork.
        YsmVariables.register();
        // Client setup runs in parallel with other mods; enqueueWork defers the ItemProperties
        // registration to the main thread, since vanilla's property map is not built for
        // concurrent writes.
        event.enqueueWork(() -> {
            net.minecraft.client.renderer.item.ItemProperties.register(
                    ModItems.RESURRECTION_TOTEM.get(), RELIC_PROPERTY,
                    (stack, level, entity, seed) -> relicVariant(stack));
        });
        // Refreshing the catalogue on startup is opt-in through the settings.
        if (com.lanvetix.wanderers.client.WanderersSettings.refreshCatalogueOnStartup()) {
            // Runs on the setup thread, not inside enqueueWork.
            com.lanvetix.wanderers.client.catalog.CompanionCatalog.refresh();
        }
    }

    /**
     * Client resource packs get the companion pack source; data packs are left untouched.
     */
    static void onAddPackFinders(net.neoforged.neoforge.event.AddPackFindersEvent event) {
        if (event.getPackType() == net.minecraft.server.packs.PackType.CLIENT_RESOURCES) {
            event.addRepositorySource(new CompanionPackSource());
        }
    }

    /**
     * Registration events fire on the mod bus, so this class subscribes there. Each handler only
     * forwards to the matching static method of the outer class.
     */
    @EventBusSubscriber(modid = "wanderers", value = net.neoforged.api.distmarker.Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    static final class ModBusEvents {
        @net.neoforged.bus.api.SubscribeEvent
        static void onRegisterRenderers(net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers event) {
            WanderersClient.onRegisterRenderers(event);
        }

        @net.neoforged.bus.api.SubscribeEvent
        static void onRegisterKeyMappings(net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent event) {
            WanderersClient.onRegisterKeyMappings(event);
        }

        @net.neoforged.bus.api.SubscribeEvent
        static void onRegisterMenuScreens(net.neoforged.neoforge.client.event.RegisterMenuScreensEvent event) {
            WanderersClient.onRegisterMenuScreens(event);
        }

        @net.neoforged.bus.api.SubscribeEvent
        static void onRegisterParticleProviders(net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent event) {
            WanderersClient.onRegisterParticleProviders(event);
        }

        @net.neoforged.bus.api.SubscribeEvent
        static void onClientSetup(net.neoforged.fml.event.lifecycle.FMLClientSetupEvent event) {
            WanderersClient.onClientSetup(event);
        }

        @net.neoforged.bus.api.SubscribeEvent
        static void onAddPackFinders(net.neoforged.neoforge.event.AddPackFindersEvent event) {
            WanderersClient.onAddPackFinders(event);
        }
    }

    /** The name of the companion's last recorded owner, if that player is in
     *  the connection's player list; otherwise "someone else". */
    private static String ownerNameOf(com.lanvetix.wanderers.companion.CompanionEntity companion) {
        // May be null when the companion has no recorded owner, which leads straight to the
        // fallback.
        java.util.UUID owner = companion.getLastOwnerUUID();
        // getConnection is null when not connected to a server.
        if (owner != null && net.minecraft.client.Minecraft.getInstance().getConnection() != null) {
            var info = net.minecraft.client.Minecraft.getInstance().getConnection().getPlayerInfo(owner);
            // getPlayerInfo yields null for a player missing from the player list, for example one
            // who is offline.
            if (info != null) return info.getProfile().getName();
        }
        // Fallback text used in the persuasion dialogue.
        return "someone else";
    }

    /**
     * Interact events can fire on both logical sides. The checks below therefore cancel and set
     * CONSUME on whichever side they run, but send payloads and open screens only when
     * isClientSide holds. Precedence is: someone else's companion, Columbina as a stranger,
     * downed, revealing, offer, follow-up, then the framework screen or a dialogue.
     */
    @net.neoforged.bus.api.SubscribeEvent
    static void onEntityInteract(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        // Only main-hand clicks on companions are handled here.
        if (event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;
        if (!(event.getTarget() instanceof com.lanvetix.wanderers.companion.CompanionEntity companion)) return;
        // Euthymia's figures are not interacted with.
        if (companion.isEuthymiaFigure()) {
            event.setCanceled(true);
            return;
        }
        // ResourceLocation.parse throws on a malformed id, so this runs before any of the branches
        // below.
        var companionProfile = net.minecraft.resources.ResourceLocation.parse(companion.getProfileId());
        // Computed once and reused both for travelling and for choosing between the framework
        // screen and a dialogue.
        boolean recruitedHere = companion.getStage() == com.lanvetix.wanderers.companion.RecruitStage.RECRUITED;
        if (!companion.answersTo(event.getEntity())) {
            // Someone else's companion only says whom it travels with.
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
            // With no loaded owner the click is still consumed, just without a message. The true
            // argument shows the text on the action bar.
            if (event.getLevel().isClientSide() && companion.getOwner() != null) {
                event.getEntity().displayClientMessage(net.minecraft.network.chat.Component
                        .literal(com.lanvetix.wanderers.companion.CompanionNames.familiar(companionProfile)
                                + " travels with " + companion.getOwner().getName().getString() + ".")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            }
            return;
        }
        // Columbina, still a stranger, is approached through the server.
        if ("wanderers:columbina".equals(companion.getProfileId())
                && companion.getStage() == com.lanvetix.wanderers.companion.RecruitStage.STRANGER) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
            if (event.getLevel().isClientSide()) {
                // The payload carries the entity's network id; the server decides what approaching
                // means.
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.lanvetix.wanderers.network.ApproachColumbinaPayload(companion.getId()));
            }
            return;
        }
        // A downed companion is rescued rather than talked to.
        if (companion.isDowned()) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
            if (event.getLevel().isClientSide()) {
                // The action is sent as the enum ordinal, so client and server must share
                // DialogueAction's declaration order. The trailing 0 is the payload's third
                // argument.
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.lanvetix.wanderers.network.CompanionActionPayload(
                                companion.getId(),
                                com.lanvetix.wanderers.dialogue.DialogueAction.RESCUE.ordinal(), 0));
            }
            return;
        }
        // A revealing companion's click toggles clairvoyance.
        if (companion.isRevealing()) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
            if (event.getLevel().isClientSide()) {
                // Same payload shape as the rescue action, with the TOGGLE_CLAIRVOYANCE ordinal.
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.lanvetix.wanderers.network.CompanionActionPayload(companion.getId(),
                                com.lanvetix.wanderers.dialogue.DialogueAction.TOGGLE_CLAIRVOYANCE.ordinal(), 0));
            }
            return;
        }
        // A standing offer for this player is accepted with a plain click.
        if (companion.hasOfferFor(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
            if (event.getLevel().isClientSide()) {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.lanvetix.wanderers.network.CompanionOfferPayload(companion.getId(), true));
            }
            return;
        }
        // A companion who travels with the player and has a follow-up pending
        // delivers it on a plain (non-sneaking) click.
        boolean travelling = recruitedHere || companion.hasTravelledWith(event.getEntity());
        // Sneaking skips the pending follow-up and falls through to the framework screen or a
        // dialogue.
        if (travelling && !event.getEntity().isShiftKeyDown() && companion.getPendingFollowup() != null) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
            if (event.getLevel().isClientSide()) {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.lanvetix.wanderers.network.FollowupRequestPayload(companion.getId()));
            }
            return;
        }
        // Recruited companions open their framework screen; everyone else gets a
        // dialogue: homecoming, persuasion for a foreign companion, a spirit's
        // reunion, or the tree for the current stage.
        com.lanvetix.wanderers.dialogue.DialogueTree tree;
        // A null tree together with recruitedHere selects the framework screen below.
        if (recruitedHere) {
            tree = null;
        } else if (companion.getStage() == com.lanvetix.wanderers.companion.RecruitStage.READY
                && companion.hasTravelledWith(event.getEntity())) {
            // Reached only when not recruited, the stage is READY and the player has travelled
            // with the companion.
            tree = com.lanvetix.wanderers.dialogue.HomecomingDialogue.build(companion,
                    event.getEntity().getName().getString());
        } else if (com.lanvetix.wanderers.companion.social.Persuasion.isForeign(
                companion, event.getEntity())) {
            // The owner name, or "someone else", is woven into the persuasion lines.
            tree = com.lanvetix.wanderers.dialogue.PersuasionDialogue.build(companion, ownerNameOf(companion));
        } else if (companion.isSpirit()
                && companion.findReunionPartner(event.getEntity()) != null) {
            // A spirit with a reunion partner gets the reunion tree when one exists for its
            // profile; otherwise it falls back to the stage tree.
            tree = com.lanvetix.wanderers.dialogue.CompanionDialogues.reunionTree(companionProfile);
            if (tree == null) {
                tree = com.lanvetix.wanderers.dialogue.CompanionDialogues.treeFor(
                        companionProfile, companion.getStage());
            }
        } else {
            tree = com.lanvetix.wanderers.dialogue.CompanionDialogues.treeFor(
                    companionProfile, companion.getStage());
        }
        // A companion with nothing scripted for him opens nothing and the click
        // is left to vanilla.
        if (recruitedHere || tree != null) {
            // When this branch is skipped the event stays uncancelled and vanilla handles the
            // click.
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.CONSUME);
            if (event.getLevel().isClientSide()) {
                // Exactly one screen is chosen: the framework screen for recruited companions,
                // otherwise the dialogue for the tree found above.
                net.minecraft.client.Minecraft.getInstance().setScreen(recruitedHere
                        ? new CompanionFrameworkScreen(companion)
                        : new DialogueScreen(companion, tree));
            }
        }
    }

    /**
     * Post-tick handler. The null player check skips title screens and loading, when no world is
     * joined.
     */
    @net.neoforged.bus.api.SubscribeEvent
    static void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;
        // The terrain map advances each tick before key handling.
        TerrainMap.tick(mc);
        com.lanvetix.wanderers.client.render.ForeignSpeech.tick();

        // Party orders are sent once per fresh press; queued clicks are drained.
        boolean stanceDown = PARTY_STANCE.isDown();
        boolean regroupDown = PARTY_REGROUP.isDown();
        boolean dismissDown = PARTY_DISMISS.isDown();
        // Queued clicks are thrown away, because orders are driven by comparing isDown with last
        // tick's state. Holding a key therefore sends once, and undrained clicks would pile up.
        while (PARTY_STANCE.consumeClick()) { /* drain */ }
        while (PARTY_REGROUP.consumeClick()) { /* drain */ }
        while (PARTY_DISMISS.consumeClick()) { /* drain */ }
        boolean policyDown = PARTY_POLICY.isDown();
        while (PARTY_POLICY.consumeClick()) { /* drain */ }
        // Rising edge only: sent on the first tick the key is down.
        if (policyDown && !policyWasDown) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.lanvetix.wanderers.network.PartyOrderPayload(
                            com.lanvetix.wanderers.network.PartyOrderPayload.Order.POLICY_NEXT.ordinal()));
        }
        // Updated right away here; the other three flags are updated together after their checks.
        policyWasDown = policyDown;

        if (stanceDown && !stanceWasDown) {
            // The order follows from stanceStep, which then advances: step 0 sends WAIT and
            // becomes 1, the next press sends RELAX and the one after sends FOLLOW, after which it
            // wraps back to WAIT.
            var order = switch (stanceStep % 3) {
                case 1 -> com.lanvetix.wanderers.network.PartyOrderPayload.Order.RELAX;
                case 2 -> com.lanvetix.wanderers.network.PartyOrderPayload.Order.FOLLOW;
                default -> com.lanvetix.wanderers.network.PartyOrderPayload.Order.WAIT;
            };
            stanceStep = (stanceStep + 1) % 3;
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.lanvetix.wanderers.network.PartyOrderPayload(order.ordinal()));
        }
        if (regroupDown && !regroupWasDown) {
            stanceStep = 0; // the next stance tap starts over at WAIT
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.lanvetix.wanderers.network.PartyOrderPayload(
                            com.lanvetix.wanderers.network.PartyOrderPayload.Order.REGROUP.ordinal()));
        }
        // The first press arms and warns; a second press within 3000 ms sends DISMISS. For
        // example, a press at 10000 arms because 10000 − 0 > 3000, and a press at 12000 sends
        // because 2000 ≤ 3000. A press at 13500 instead would re-arm, since 3500 > 3000.
        if (dismissDown && !dismissWasDown) {
            long now = System.currentTimeMillis();
            if (now - dismissArmedAt > DISMISS_CONFIRM_MS) {
                dismissArmedAt = now;
                mc.player.displayClientMessage(net.minecraft.network.chat.Component
                        .literal("Press again to dismiss everyone.")
                        .withStyle(net.minecraft.ChatFormatting.RED), true);
            } else {
                // Disarming means the next press starts the two-step confirmation over again.
                dismissArmedAt = 0L;
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.lanvetix.wanderers.network.PartyOrderPayload(
                                com.lanvetix.wanderers.network.PartyOrderPayload.Order.DISMISS.ordinal()));
            }
        }
        // Saved after the checks above, so the next tick compares against this tick's states.
        stanceWasDown = stanceDown;
        regroupWasDown = regroupDown;
        dismissWasDown = dismissDown;

        // Each queued hub click opens a new hub screen, and the loop drains the whole queue in the
        // same tick.
        while (OPEN_HUB.consumeClick()) {
            mc.setScreen(new com.lanvetix.wanderers.client.hub.WanderersHubScreen());
        }
    }

    /**
     * Last tick's key states. They start false, so a key already held on the first tick counts as
     * a fresh press.
     */
    private static boolean stanceWasDown;
    private static boolean policyWasDown;
    private static boolean regroupWasDown;
    private static boolean dismissWasDown;

    /**
     * Shares the LoggingIn event with onClientLogin. It opens the terrain map's store under the
     * key from worldKey.
     */
    @net.neoforged.bus.api.SubscribeEvent
    static void onLoggedIn(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingIn event) {
        TerrainMap.openWorld(worldKey());
    }

    @net.neoforged.bus.api.SubscribeEvent
    static void onLoggedOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        // Closes the store opened at login.
        TerrainMap.closeWorld();
    }

    /**
     * Builds the terrain map key: "sp-" plus the level name in singleplayer, "mp-" plus the server
     * entry's ip string in multiplayer, otherwise "unknown". For example, a singleplayer level
     * named World gives "sp-World".
     */
    private static String worldKey() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.getSingleplayerServer() != null)
            return "sp-" + mc.getSingleplayerServer().getWorldData().getLevelName();
        var server = mc.getCurrentServer();
        return server != null ? "mp-" + server.ip : "unknown";
    }

    /** Draws foreign speech above any talking entity that is not one of our
     *  companions; companions are skipped here. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onRenderLiving(net.neoforged.neoforge.client.event.RenderLivingEvent.Post<?, ?> event) {
        // Cheap early exit on every living-entity render while no foreign speech is stored.
        if (com.lanvetix.wanderers.client.render.ForeignSpeech.isEmpty()) return;
        net.minecraft.world.entity.LivingEntity entity = event.getEntity();
        // Companions are excluded from this path.
        if (entity instanceof com.lanvetix.wanderers.companion.CompanionEntity) return;
        // Looked up by network entity id; null means this entity has no current line.
        var line = com.lanvetix.wanderers.client.render.ForeignSpeech.get(entity.getId());
        if (line == null) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // The level is needed for the game time passed to the bubble, so rendering stops without
        // one.
        if (mc.level == null) return;
        com.lanvetix.wanderers.client.render.SpeechBubble.renderForeign(entity, line,
                event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(),
                mc.getEntityRenderDispatcher(), mc.font, event.getPartialTick(), mc.level.getGameTime());
    }
}

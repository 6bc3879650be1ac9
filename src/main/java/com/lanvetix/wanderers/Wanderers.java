/*
 * Mod entry point: the constructor runs once at load with the mod event bus, attaches every
 * DeferredRegister holder to it, installs the bundled companions and hooks two listeners. Those
 * listeners fire later in the lifecycle: common setup bootstraps the content registries, and
 * attribute creation gives each living entity type its attribute set. Registration has to happen
 * here in the constructor, before the bus posts its registry events, or the deferred entries are
 * never created.
 */
package com.lanvetix.wanderers;

import com.mojang.logging.LogUtils;
import com.lanvetix.wanderers.boss.hypostasis.HypostasisEntity;
import com.lanvetix.wanderers.companion.BakeKurageEntity;
import com.lanvetix.wanderers.companion.BundledCompanions;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.companion.GiftLines;
import com.lanvetix.wanderers.companion.UltimateHaloEntity;
import com.lanvetix.wanderers.companion.VoiceRegistry;
import com.lanvetix.wanderers.companion.conversation.ConversationRegistry;
import com.lanvetix.wanderers.companion.memory.MemoryRegistry;
import com.lanvetix.wanderers.companion.skilltree.SkillTreeRegistry;
import com.lanvetix.wanderers.companion.social.BanterRegistry;
import com.lanvetix.wanderers.companion.social.CommentRegistry;
import com.lanvetix.wanderers.companion.social.DiscordRegistry;
import com.lanvetix.wanderers.companion.social.PactRegistry;
import com.lanvetix.wanderers.companion.social.PeacemakerRegistry;
import com.lanvetix.wanderers.companion.social.ThreadRegistry;
import com.lanvetix.wanderers.companion.social.village.VillageTalkRegistry;
import com.lanvetix.wanderers.companion.topic.TopicRegistry;
import com.lanvetix.wanderers.entity.CorruptedBossEntity;
import com.lanvetix.wanderers.entity.CorruptedTeardropEntity;
import com.lanvetix.wanderers.entity.DreamShadeEntity;
import com.lanvetix.wanderers.entity.MoonbeamEntity;
import com.lanvetix.wanderers.entity.TeardropEntity;
import com.lanvetix.wanderers.lib.geckolib.GeckoLib;
import com.lanvetix.wanderers.registry.ModAttachments;
import com.lanvetix.wanderers.registry.ModBlocks;
import com.lanvetix.wanderers.registry.ModConditions;
import com.lanvetix.wanderers.registry.ModEntities;
import com.lanvetix.wanderers.registry.ModItems;
import com.lanvetix.wanderers.registry.ModMenus;
import com.lanvetix.wanderers.registry.ModParticles;
import com.lanvetix.wanderers.registry.ModSounds;
import com.lanvetix.wanderers.world.EuthymiaChunkGenerator;
import com.lanvetix.wanderers.world.harley.HarleyRoomBlocks;
import com.lanvetix.wanderers.world.harley.HarleyRoomChunkGenerator;

import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

import org.slf4j.Logger;

@Mod(Wanderers.MODID)
public class Wanderers {
    /**
     * Namespace for the mod's resource locations, such as the Hypostasis model and the Trounce
     * Blossom loot table; HypostasisCommands repeats it as a literal in its subscriber annotation,
     * so the two must change together.
     */
    public static final String MODID = "wanderers";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Wanderers(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("[Wanderers Across Worlds] Booting the companion engine...");

        // Initialise the bundled GeckoLib on the mod bus.
        new GeckoLib(modEventBus);

        // Register our DeferredRegister-backed content.
        ModBlocks.BLOCKS.register(modEventBus);
        // Each call only attaches the holder to the bus; its entries are created later, when the
        // registry event for that registry type fires.
        EuthymiaChunkGenerator.GENERATORS.register(modEventBus);
        HarleyRoomChunkGenerator.GENERATORS.register(modEventBus);
        HarleyRoomBlocks.BLOCKS.register(modEventBus);
        HarleyRoomBlocks.ITEMS.register(modEventBus);
        ModEntities.ENTITY_TYPES.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModConditions.CONDITIONS.register(modEventBus);
        ModMenus.MENUS.register(modEventBus);
        ModAttachments.ATTACHMENT_TYPES.register(modEventBus);
        ModSounds.SOUNDS.register(modEventBus);
        ModParticles.PARTICLE_TYPES.register(modEventBus);

        // Install the companions bundled with the mod.
        BundledCompanions.install();

        // Register listeners for the mod bus.
        modEventBus.addListener(this::commonSetup);
        // Attribute sets can only be supplied through this mod-bus event; a living entity type
        // given none here cannot be created.
        modEventBus.addListener(this::registerEntityAttributes);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the block to the main thread after the parallel setup phase, so the
        // bootstraps run one after another in the listed order rather than alongside other mods'
        // setup work.
        event.enqueueWork(() -> {
            // Bootstrap the content registries.
            CompanionRegistry.bootstrap();
            SkillTreeRegistry.bootstrap();
            BanterRegistry.bootstrap();
            ThreadRegistry.bootstrap();
            CommentRegistry.bootstrap();
            MemoryRegistry.bootstrap();
            PeacemakerRegistry.bootstrap();
            PactRegistry.bootstrap();
            DiscordRegistry.bootstrap();
            VoiceRegistry.bootstrap();
            GiftLines.bootstrap();
            TopicRegistry.bootstrap();
            ConversationRegistry.bootstrap();
            VillageTalkRegistry.bootstrap();
        });
    }

    private void registerEntityAttributes(EntityAttributeCreationEvent event) {
        // The put method only accepts living entity types; each one added to ModEntities needs its
        // own line here, built from its own class's attribute builder.
        event.put(ModEntities.COMPANION.get(), CompanionEntity.createAttributes().build());
        event.put(ModEntities.BAKE_KURAGE.get(), BakeKurageEntity.createAttributes().build());
        event.put(ModEntities.ULTIMATE_HALO.get(), UltimateHaloEntity.createAttributes().build());
        event.put(ModEntities.TEARDROP.get(), TeardropEntity.createAttributes().build());
        event.put(ModEntities.CORRUPTED_TEARDROP_ENTITY.get(), CorruptedTeardropEntity.attributes().build());
        event.put(ModEntities.MOONBEAM.get(), MoonbeamEntity.attributes().build());
        // The corrupt zombie takes the vanilla Zombie attribute builder rather than one of its
        // own.
        event.put(ModEntities.CORRUPT_ZOMBIE.get(), Zombie.createAttributes().build());
        event.put(ModEntities.HYPOSTASIS_ANEMO.get(),
                HypostasisEntity.createAttributes().build());
        event.put(ModEntities.CORRUPTED_BOSS.get(), CorruptedBossEntity.createAttributes().build());
        event.put(ModEntities.DREAM_SHADE.get(), DreamShadeEntity.createAttributes().build());
    }

}

// Stand-in for NeoForge's mod loader (FML), written from the mod's calls and HOST.md "The loader".
package net.neoforged.fml;

import com.mojang.brigadier.CommandDispatcher;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stand-in loader. Public static API, in the host's order:
 * 1. construct(): scans the classpath for classes under com.lanvetix.wanderers, constructs the @Mod class with
 *    the mod bus and its ModContainer, and registers every @EventBusSubscriber whose Dist fits FMLEnvironment.dist:
 *    each static @SubscribeEvent method goes to the mod bus when its event is an IModBusEvent, else to
 *    NeoForge.EVENT_BUS. Classes that fail to load are skipped with a log line.
 * 2. registerContent(): RegisterEvent per registry that has DeferredRegisters (blocks, items, then the rest).
 * 3. createAttributes() -> entityAttributes(); registerSpawnPlacements() (into the game's SpawnPlacements);
 *    registerPayloads(); commonSetup() (enqueueWork jobs run after the listeners).
 *    startCommon() runs 1 to 3.
 * 4. clientSetup(events...): FMLClientSetupEvent, then each client registration event the client area hands in.
 * 5. buildCreativeTabs(keys) -> items per tab; registerCommands(dispatcher); post(event) for any other event
 *    (e.g. RegisterClientCommandsEvent): routed to the mod bus or the game bus by type.
 * Data: resourceRoots() lists the classpath roots holding data/ or assets/ (the mod's pack); DataPacks reads them.
 */
public final class ModLoader {
    private static final Logger LOG = LoggerFactory.getLogger("ModLoader");
    private static final String MOD_PACKAGE = "com.lanvetix.wanderers";
    private static final String DEFAULT_MOD_ID = "wanderers";

    private static IEventBus modBus;
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> ATTRIBUTES = new LinkedHashMap<>();
    private static final Map<EntityType<?>, RegisterSpawnPlacementsEvent.Placement<?>> PLACEMENTS = new LinkedHashMap<>();

    private ModLoader() {}

    /** Attributes per living entity type, filled by createAttributes(). */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> entityAttributes() { return ATTRIBUTES; }

    /** Steps 1 to 3: construct, registries, attributes, spawn placements, payloads, common setup. */
    public static void startCommon() {
        construct();
        registerContent();
        createAttributes();
        registerSpawnPlacements();
        registerPayloads();
        commonSetup();
    }

    public static void construct() {
        if (modBus != null) throw new IllegalStateException("The mod is already constructed");
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        List<Class<?>> classes = scan();
        Class<?> modClass = null;
        for (Class<?> c : classes) if (c.isAnnotationPresent(Mod.class)) modClass = c;
        // while the mod is partly built its @Mod class may be missing: then only the subscribers load
        String modId = modClass != null ? modClass.getAnnotation(Mod.class).value() : DEFAULT_MOD_ID;
        ModContainer container = new ModContainer(modId);
        ModList.get().add(container);
        if (modClass == null) {
            LOG.warn("No loadable @Mod class under {}; loading the event subscribers of {} only", MOD_PACKAGE, modId);
        } else {
            LOG.info("Constructing mod {} ({})", modId, modClass.getName());
            try {
                modClass.getDeclaredConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Mod " + modId + " failed to construct", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Mod " + modId + " has no (IEventBus, ModContainer) constructor", e);
            }
        }
        int subs = 0, listeners = 0;
        for (Class<?> c : classes) {
            EventBusSubscriber ann = c.getAnnotation(EventBusSubscriber.class);
            if (ann == null) continue;
            if (!ann.modid().isEmpty() && !ann.modid().equals(modId)) continue;
            if (!Arrays.asList(ann.value()).contains(FMLEnvironment.dist)) continue;
            subs++;
            listeners += subscribe(c);
        }
        LOG.info("Registered {} event subscriber classes with {} listeners", subs, listeners);
    }

    /** Adds every static @SubscribeEvent method of the class to the bus its event type belongs to. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int subscribe(Class<?> c) {
        int n = 0;
        Method[] methods;
        try {
            methods = c.getDeclaredMethods();
        } catch (Throwable t) {
            LOG.warn("Skipping subscriber {}: {}", c.getName(), t.toString());
            return 0;
        }
        for (Method m : methods) {
            SubscribeEvent se = m.getAnnotation(SubscribeEvent.class);
            if (se == null) continue;
            if (!Modifier.isStatic(m.getModifiers()))
                throw new IllegalArgumentException("Expected @SubscribeEvent method " + m + " to be static");
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but takes an argument that is not an Event subtype");
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            m.setAccessible(true);
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            try {
                bus.addListener(se.priority(), se.receiveCanceled(), (Class) type, e -> invoke(m, e));
                n++;
            } catch (IllegalArgumentException e) { // the bus refuses the event type (e.g. abstract)
                LOG.error("Cannot subscribe {}.{}: {}", c.getName(), m.getName(), e.getMessage());
            }
        }
        return n;
    }

    private static final Set<Method> BROKEN = ConcurrentHashMap.newKeySet();

    private static void invoke(Method m, Object event) {
        if (BROKEN.contains(m)) return;
        try {
            m.invoke(null, event);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof NoClassDefFoundError) { // a class the listener needs is not in the build: drop the listener
                BROKEN.add(m);
                LOG.error("Listener {}.{} disabled: {}", m.getDeclaringClass().getName(), m.getName(), t.toString());
                return;
            }
            if (t instanceof RuntimeException r) throw r;
            if (t instanceof Error err) throw err;
            throw new RuntimeException(t);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Step 2: one RegisterEvent per registry that DeferredRegisters target; blocks first, then items. */
    public static void registerContent() {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>();
        keys.add(Registries.BLOCK);
        keys.add(Registries.ITEM);
        for (DeferredRegister<?> dr : DeferredRegister.all())
            if (!keys.contains(dr.getRegistryKey())) keys.add(dr.getRegistryKey());
        for (ResourceKey<? extends Registry<?>> key : keys) modBus.post(new RegisterEvent(key, registryFor(key)));
        int entries = 0;
        for (DeferredRegister<?> dr : DeferredRegister.all()) if (dr.isAttached()) entries += dr.getEntries().size();
        LOG.info("Registered {} entries into {} registries", entries, keys.size());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Registry<?> registryFor(ResourceKey<? extends Registry<?>> key) {
        Registry<?> r = NeoForgeRegistries.byKey((ResourceKey) key);
        if (r == null) r = BuiltInRegistries.REGISTRY.get(key.location());
        if (r == null) {
            LOG.info("No built-in registry {}; making it", key.location());
            r = Registry.of((ResourceKey) key); // kept in the root registry, so the game finds it by key
        }
        return r;
    }

    public static void createAttributes() {
        modBus.post(new EntityAttributeCreationEvent(ATTRIBUTES));
        LOG.info("Attributes for {} entity types", ATTRIBUTES.size());
    }

    /** Fires the event and hands each rule to the game's SpawnPlacements (used by the natural spawner). */
    public static void registerSpawnPlacements() {
        modBus.post(new RegisterSpawnPlacementsEvent(PLACEMENTS));
        PLACEMENTS.forEach(ModLoader::applyPlacement);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity> void applyPlacement(EntityType<?> type, RegisterSpawnPlacementsEvent.Placement<?> p) {
        RegisterSpawnPlacementsEvent.Placement<T> pl = (RegisterSpawnPlacementsEvent.Placement<T>) p;
        SpawnPlacements.register((EntityType<T>) type, pl.placementType(), pl.heightmap(), pl.predicate());
    }

    public static void registerPayloads() { modBus.post(new RegisterPayloadHandlersEvent()); }

    public static void commonSetup() { post(new FMLCommonSetupEvent()); }

    /** Step 4: client setup, then each client registration event (built by the client/render areas). */
    public static void clientSetup(Event... clientEvents) {
        post(new FMLClientSetupEvent());
        for (Event e : clientEvents) post(e);
    }

    /** Step 5: fills each tab's contents; returns the accepted stacks per tab. */
    public static Map<ResourceKey<CreativeModeTab>, List<ItemStack>> buildCreativeTabs(Collection<ResourceKey<CreativeModeTab>> tabs) {
        Map<ResourceKey<CreativeModeTab>, List<ItemStack>> out = new LinkedHashMap<>();
        for (ResourceKey<CreativeModeTab> tab : tabs) out.put(tab, post(new BuildCreativeModeTabContentsEvent(tab)).getEntries());
        return out;
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /** Posts to the mod bus (IModBusEvent) or the game bus; runs enqueueWork jobs of setup events. */
    public static <T extends Event> T post(T event) {
        if (event instanceof IModBusEvent) {
            if (modBus == null) throw new IllegalStateException("The mod is not constructed yet");
            modBus.post(event);
        } else {
            NeoForge.EVENT_BUS.post(event);
        }
        if (event instanceof ParallelDispatchEvent p) p.runEnqueuedWork();
        return event;
    }

    // ---- data packs ----

    /** Classpath roots (folders or jars) that hold a data/ or assets/ tree: the mod's own pack, lowest priority first. */
    public static List<Path> resourceRoots() {
        List<Path> out = rootsOf("data/" + DEFAULT_MOD_ID + "/");
        for (Path p : rootsOf("assets/" + DEFAULT_MOD_ID + "/")) if (!out.contains(p)) out.add(p);
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) { // fallback
            if (entry.isEmpty()) continue;
            Path p = Path.of(entry).toAbsolutePath().normalize();
            if (out.contains(p)) continue;
            if (Files.isDirectory(p) && (Files.isDirectory(p.resolve("data")) || Files.isDirectory(p.resolve("assets")))) out.add(p);
            else if (entry.endsWith(".jar") && Files.isRegularFile(p) && jarHasPack(p)) out.add(p);
        }
        return out;
    }

    /**
     * The folders or jars that hold this resource folder, found through the class loader (so it works when the
     * game runs inside another JVM's class loader, e.g. Maven's exec:java, where java.class.path is not the mod's).
     */
    private static List<Path> rootsOf(String folder) {
        List<Path> out = new ArrayList<>();
        try {
            for (Enumeration<java.net.URL> en = ModLoader.class.getClassLoader().getResources(folder); en.hasMoreElements(); ) {
                java.net.URL url = en.nextElement();
                Path root = null;
                if (url.getProtocol().equals("file")) {
                    Path dir = Path.of(url.toURI());
                    root = dir;
                    for (int i = folder.split("/").length; i > 0; i--) root = root.getParent();
                } else if (url.getProtocol().equals("jar")) {
                    String spec = url.getPath(); // file:/x.jar!/folder
                    root = Path.of(new java.net.URI(spec.substring(0, spec.indexOf("!/"))));
                }
                if (root != null) {
                    root = root.toAbsolutePath().normalize();
                    if (!out.contains(root)) out.add(root);
                }
            }
        } catch (IOException | java.net.URISyntaxException | RuntimeException e) {
            LOG.warn("Cannot list {} through the class loader: {}", folder, e.toString());
        }
        return out;
    }

    private static boolean jarHasPack(Path jar) {
        try (JarFile j = new JarFile(jar.toFile())) {
            return j.getEntry("data/" + DEFAULT_MOD_ID + "/") != null || j.getEntry("assets/" + DEFAULT_MOD_ID + "/") != null;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- classpath scan ----

    private static List<Class<?>> scan() {
        List<String> names = new ArrayList<>();
        String prefix = MOD_PACKAGE.replace('.', '/') + "/";
        List<Path> roots = rootsOf(prefix);
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) { // fallback
            Path p = entry.isEmpty() ? null : Path.of(entry).toAbsolutePath().normalize();
            if (p != null && !roots.contains(p)) roots.add(p);
        }
        for (Path p : roots) {
            if (Files.isDirectory(p)) {
                Path root = p.resolve(prefix);
                if (!Files.isDirectory(root)) continue;
                try (Stream<Path> s = Files.walk(root)) {
                    s.filter(f -> f.toString().endsWith(".class")).forEach(f -> names.add(className(p.relativize(f).toString().replace(File.separatorChar, '/'))));
                } catch (IOException e) {
                    LOG.warn("Cannot scan {}: {}", p, e.toString());
                }
            } else if (p.toString().endsWith(".jar") && Files.isRegularFile(p)) {
                try (JarFile jar = new JarFile(p.toFile())) {
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                        String n = en.nextElement().getName();
                        if (n.startsWith(prefix) && n.endsWith(".class")) names.add(className(n));
                    }
                } catch (IOException e) {
                    LOG.warn("Cannot scan {}: {}", p, e.toString());
                }
            }
        }
        List<Class<?>> out = new ArrayList<>();
        ClassLoader cl = ModLoader.class.getClassLoader();
        for (String n : new TreeSet<>(names)) {
            if (n.endsWith("module-info") || n.endsWith("package-info")) continue;
            try {
                Class<?> c = Class.forName(n, false, cl);
                c.getAnnotations(); // resolves annotation types now, so a broken class is skipped here
                out.add(c);
            } catch (Throwable t) {
                LOG.warn("Skipping class {}: {}", n, t.toString());
            }
        }
        LOG.info("Scanned {} mod classes ({} loadable)", names.size(), out.size());
        return out;
    }

    private static String className(String path) { return path.substring(0, path.length() - 6).replace('/', '.'); }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/**
 * A draw state plus vertex layout. The stand-in keeps the recording counters here:
 * vertices drawn per render type name, for the current frame and in total.
 */
public abstract class RenderType extends RenderStateShard {
    /**
     * These counters, the active tracking and the record methods below exist only in this stub and
     * have no match in the game's class.
     */
    private static final Map<String, Integer> FRAME = new TreeMap<>();
    private static final Map<String, Long> TOTAL = new TreeMap<>();
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private static RenderType active;

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }
    public boolean affectsCrumbling() { return affectsCrumbling; }
    public boolean sortOnUpload() { return sortOnUpload; }

    @Override
    public void setupRenderState() {
        super.setupRenderState();
        active = this;
    }

    @Override
    public void clearRenderState() {
        super.clearRenderState();
        if (active == this) active = null;
    }

    // ---- recording (stand-in) ----

    /** Count vertices drawn under a render type name. */
    public static synchronized void recordVertices(String name, int vertices) {
        FRAME.merge(name, vertices, Integer::sum);
        TOTAL.merge(name, (long) vertices, Long::sum);
    }

    /** The render type whose state is set up, if any (immediate draws are counted under it). */
    public static RenderType activeRenderType() {
        return active;
    }

    /** Vertices per render type name since the last frame ended; clears the frame. */
    public static synchronized Map<String, Integer> endRecordedFrame() {
        Map<String, Integer> out = new LinkedHashMap<>(FRAME);
        FRAME.clear();
        return out;
    }

    /** Vertices per render type name since start. */
    public static synchronized Map<String, Long> recordedTotals() {
        return new LinkedHashMap<>(TOTAL);
    }

    // ---- factories ----

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType cached(String name, ResourceLocation tex, Supplier<RenderType> make) {
        return CACHE.computeIfAbsent(tex == null ? name : name + "[" + tex + "]", k -> make.get());
    }

    private static RenderType entity(String name, ResourceLocation tex, TransparencyStateShard t, CullStateShard cull,
                                     ShaderStateShard shader, WriteMaskStateShard mask) {
        // Entity types here get NO_SHADER unless a shader is passed, so only eyes and
        // entityTranslucentEmissive set one, whereas the game gives each entity type its own
        // rendertype shader.
        return cached(name, tex, () -> create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true,
                t != NO_TRANSPARENCY, CompositeState.builder().setShaderState(shader)
                        .setTextureState(new TextureStateShard(tex, false, false)).setTransparencyState(t)
                        .setCullState(cull).setLightmapState(LIGHTMAP).setOverlayState(OVERLAY)
                        .setWriteMaskState(mask).createCompositeState(true)));
    }

    public static RenderType entitySolid(ResourceLocation tex) {
        return entity("entity_solid", tex, NO_TRANSPARENCY, CULL, NO_SHADER, COLOR_DEPTH_WRITE);
    }

    public static RenderType entityCutout(ResourceLocation tex) {
        return entity("entity_cutout", tex, NO_TRANSPARENCY, CULL, NO_SHADER, COLOR_DEPTH_WRITE);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation tex) {
        return entity("entity_cutout_no_cull", tex, NO_TRANSPARENCY, NO_CULL, NO_SHADER, COLOR_DEPTH_WRITE);
    }

    public static RenderType entityTranslucent(ResourceLocation tex) {
        return entity("entity_translucent", tex, TRANSLUCENT_TRANSPARENCY, NO_CULL, NO_SHADER, COLOR_DEPTH_WRITE);
    }

    public static RenderType entityTranslucentCull(ResourceLocation tex) {
        return entity("entity_translucent_cull", tex, TRANSLUCENT_TRANSPARENCY, CULL, NO_SHADER, COLOR_DEPTH_WRITE);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation tex) {
        return entity("entity_translucent_emissive", tex, TRANSLUCENT_TRANSPARENCY, NO_CULL,
                RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER, COLOR_WRITE);
    }

    public static RenderType eyes(ResourceLocation tex) {
        // Unlike the game's eyes type, this one also sets cull, lightmap and overlay and builds
        // its state with the outline flag set.
        return entity("eyes", tex, ADDITIVE_TRANSPARENCY, CULL, RENDERTYPE_EYES_SHADER, COLOR_WRITE);
    }

    /**
     * The u and v offsets are ignored here, while the game adds a texturing state that scrolls the
     * texture by them.
     */
    public static RenderType energySwirl(ResourceLocation tex, float u, float v) {
        return create("energy_swirl", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
                CompositeState.builder().setTextureState(new TextureStateShard(tex, false, false))
                        .setTransparencyState(ADDITIVE_TRANSPARENCY).setCullState(NO_CULL)
                        .setOverlayState(OVERLAY).createCompositeState(false));
    }

    public static RenderType dragonRays() {
        return cached("dragon_rays", null, () -> create("dragon_rays", DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.TRIANGLES, 1536, false, false, CompositeState.builder()
                        .setWriteMaskState(COLOR_WRITE).setTransparencyState(ADDITIVE_TRANSPARENCY).createCompositeState(false)));
    }

    public static RenderType dragonRaysDepth() {
        return cached("dragon_rays_depth", null, () -> create("dragon_rays_depth", DefaultVertexFormat.POSITION,
                VertexFormat.Mode.TRIANGLES, 1536, false, false, CompositeState.builder()
                        .setWriteMaskState(new WriteMaskStateShard(false, true)).createCompositeState(false)));
    }

    public static RenderType guiOverlay() {
        return cached("gui_overlay", null, () -> create("gui_overlay", DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS, 1536, false, false, CompositeState.builder()
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setWriteMaskState(COLOR_WRITE).createCompositeState(false)));
    }

    /** A render type built from a composite state: sets up every shard in order. */
    static final class CompositeRenderType extends RenderType {
        final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean crumbling, boolean sort, CompositeState state) {
            super(name, format, mode, bufferSize, crumbling, sort,
                    () -> state.shards.forEach(RenderStateShard::setupRenderState),
                    () -> state.shards.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override
        public String toString() {
            // The game prints the type as RenderType[name:state]; this stub shows the name plus
            // the first texture instead.
            for (RenderStateShard s : state.shards)
                if (s instanceof EmptyTextureStateShard t && t.cutoutTexture().isPresent())
                    return name + "[" + t.cutoutTexture().get() + "]";
            return name;
        }
    }

    public static final class CompositeState {
        final List<RenderStateShard> shards;
        final boolean outline;

        CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }
    }

    public static final class CompositeStateBuilder {
        /**
         * Only the slots that were set end up in the state, in the order they were set, whereas
         * the game fills every unset slot with a default shard and applies the slots in a fixed
         * order.
         */
        private final Map<String, RenderStateShard> shards = new LinkedHashMap<>();

        private CompositeStateBuilder put(String slot, RenderStateShard s) {
            shards.put(slot, s);
            return this;
        }

        public CompositeStateBuilder setShaderState(ShaderStateShard s) { return put("shader", s); }
        public CompositeStateBuilder setTextureState(EmptyTextureStateShard s) { return put("texture", s); }
        public CompositeStateBuilder setTexturingState(TexturingStateShard s) { return put("texturing", s); }
        public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) { return put("transparency", s); }
        public CompositeStateBuilder setCullState(CullStateShard s) { return put("cull", s); }
        public CompositeStateBuilder setDepthTestState(DepthTestStateShard s) { return put("depth", s); }
        public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) { return put("write_mask", s); }
        public CompositeStateBuilder setOverlayState(OverlayStateShard s) { return put("overlay", s); }
        public CompositeStateBuilder setLightmapState(LightmapStateShard s) { return put("lightmap", s); }

        public CompositeState createCompositeState(boolean outline) {
            return new CompositeState(new ArrayList<>(shards.values()), outline);
        }
    }
}

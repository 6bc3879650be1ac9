// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.Camera;
import net.minecraft.world.item.ItemStack;

/** The frame renderer: its camera and the core shaders (never compiled here). */
public class GameRenderer {
    private static final ShaderInstance POSITION = new ShaderInstance("position", DefaultVertexFormat.POSITION);
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex", DefaultVertexFormat.POSITION_TEX);
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);
    private static final ShaderInstance EYES = new ShaderInstance("rendertype_eyes", DefaultVertexFormat.NEW_ENTITY);
    private static final ShaderInstance ENTITY_TRANSLUCENT_EMISSIVE = new ShaderInstance("rendertype_entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY);

    private final Camera mainCamera = new Camera();
    /** The last item shown by displayItemActivation (totem animation), for the console. */
    public ItemStack itemActivation;

    public GameRenderer() {
    }

    public Camera getMainCamera() { return mainCamera; }

    public void displayItemActivation(ItemStack stack) {
        // Only stores the item and prints a line; the game starts the item animation drawn over
        // the screen.
        itemActivation = stack;
        System.out.println("[client] item activation (totem animation) " + stack);
    }

    public static ShaderInstance getPositionShader() { return POSITION; }
    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }
    public static ShaderInstance getPositionTexShader() { return POSITION_TEX; }
    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }
    public static ShaderInstance getRendertypeEyesShader() { return EYES; }
    public static ShaderInstance getRendertypeEntityTranslucentEmissiveShader() { return ENTITY_TRANSLUCENT_EMISSIVE; }
}

// Stand-in for Mojang's com.mojang.blaze3d.vertex.DefaultVertexFormat, written from the mod's calls.
package com.mojang.blaze3d.vertex;

/**
 * These formats carry only a name and have no vertex elements or sizes.
 */
public class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("position");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
    public static final VertexFormat BLOCK = new VertexFormat("block");
}

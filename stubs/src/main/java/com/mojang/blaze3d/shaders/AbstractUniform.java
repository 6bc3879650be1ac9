// Stand-in for Mojang's com.mojang.blaze3d.shaders.AbstractUniform, written from the mod's calls.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** A shader uniform; stores the last values set so they can be read back (no GPU upload). */
public class AbstractUniform {
    private final String name;
    private float[] values = new float[0];

    public AbstractUniform(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public float[] values() { return values.clone(); }

    public void set(float a) { values = new float[]{a}; }
    public void set(float a, float b) { values = new float[]{a, b}; }
    public void set(float a, float b, float c) { values = new float[]{a, b, c}; }
    public void set(float a, float b, float c, float d) { values = new float[]{a, b, c, d}; }
    public void set(int a) { values = new float[]{a}; }
    public void set(Vector3f v) { set(v.x, v.y, v.z); }

    public void set(Matrix4f m) {
        values = new float[16];
        m.get(values);
    }
}

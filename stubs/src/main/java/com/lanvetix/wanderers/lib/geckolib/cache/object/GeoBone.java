// Stand-in for GeckoLib's cache.object.GeoBone, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.cache.object;

import com.lanvetix.wanderers.lib.geckolib.animation.state.BoneSnapshot;
import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector4f;

/**
 * A bone: pivot (model units), rotation (radians), position offset and scale that animations change,
 * hidden flags, cubes and children. Matrices are tracked when asked to (world position for effects).
 */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private final Boolean mirror;
    private final Double inflate;
    private final Boolean dontRender;
    private BoneSnapshot initialSnapshot;
    private boolean hidden;
    private boolean childrenHidden;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private float positionX, positionY, positionZ;
    private float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;
    private boolean positionChanged, rotationChanged, scaleChanged;
    private boolean trackingMatrices;
    private final Matrix4f modelSpaceMatrix = new Matrix4f();
    private final Matrix4f localSpaceMatrix = new Matrix4f();
    private final Matrix4f worldSpaceMatrix = new Matrix4f();

    /**
     * The reset argument is ignored and never stored in this stub, while GeckoLib's GeoBone keeps
     * the value it is given.
     */
    public GeoBone(GeoBone parent, String name, Boolean mirror, Double inflate, Boolean dontRender, Integer reset) {
        this.parent = parent;
        this.name = name;
        this.mirror = mirror;
        this.inflate = inflate;
        this.dontRender = dontRender;
        this.hidden = dontRender != null && dontRender;
    }

    public String getName() { return name; }
    public GeoBone getParent() { return parent; }
    public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }
    public Boolean getMirror() { return mirror; }
    public Double getInflate() { return inflate; }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getPosX() { return positionX; }
    public float getPosY() { return positionY; }
    public float getPosZ() { return positionZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }

    public void setRotX(float v) { rotX = v; markRotationAsChanged(); }
    public void setRotY(float v) { rotY = v; markRotationAsChanged(); }
    public void setRotZ(float v) { rotZ = v; markRotationAsChanged(); }
    public void setPosX(float v) { positionX = v; markPositionAsChanged(); }
    public void setPosY(float v) { positionY = v; markPositionAsChanged(); }
    public void setPosZ(float v) { positionZ = v; markPositionAsChanged(); }
    public void setScaleX(float v) { scaleX = v; markScaleAsChanged(); }
    public void setScaleY(float v) { scaleY = v; markScaleAsChanged(); }
    public void setScaleZ(float v) { scaleZ = v; markScaleAsChanged(); }
    public void setPivotX(float v) { pivotX = v; }
    public void setPivotY(float v) { pivotY = v; }
    public void setPivotZ(float v) { pivotZ = v; }

    public void updateRotation(float x, float y, float z) { setRotX(x); setRotY(y); setRotZ(z); }

    public void markRotationAsChanged() { rotationChanged = true; }
    public void markPositionAsChanged() { positionChanged = true; }
    public void markScaleAsChanged() { scaleChanged = true; }

    public void resetStateChanges() {
        rotationChanged = positionChanged = scaleChanged = false;
    }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; setChildrenHidden(hidden); }
    public boolean isHidingChildren() { return childrenHidden; }
    public void setChildrenHidden(boolean hide) { childrenHidden = hide; }

    /** The rest pose, taken once when the model's bones are registered. */
    public void saveInitialSnapshot() {
        if (initialSnapshot == null) initialSnapshot = new BoneSnapshot(this);
    }

    public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }

    public boolean isTrackingMatrices() { return trackingMatrices; }
    public void setTrackingMatrices(boolean track) { trackingMatrices = track; }

    public Matrix4f getLocalSpaceMatrix() { setTrackingMatrices(true); return localSpaceMatrix; }
    public Matrix4f getWorldSpaceMatrix() { setTrackingMatrices(true); return worldSpaceMatrix; }
    public void setModelSpaceMatrix(Matrix4f m) { modelSpaceMatrix.set(m); }
    public void setLocalSpaceMatrix(Matrix4f m) { localSpaceMatrix.set(m); }
    public void setWorldSpaceMatrix(Matrix4f m) { worldSpaceMatrix.set(m); }

    /** The bone's pivot in world coordinates, from the last rendered frame. */
    public Vector3d getWorldPosition() {
        Vector4f p = getWorldSpaceMatrix().transform(new Vector4f(0, 0, 0, 1));
        return new Vector3d(p.x, p.y, p.z);
    }

    @Override
    public String toString() {
        return "GeoBone[" + name + "]";
    }
}

// Stand-in for Minecraft's net.minecraft.client.Options, written from the mod's calls.
package net.minecraft.client;

/** The client's settings: the few the mod reads. */
public class Options {
    public boolean hideGui;
    public int renderDistance = 12;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>("fov", 70);

    public OptionInstance<Integer> fov() { return fov; }

    /** The view distance the server sends chunks for (0: none set); the effective distance is the smaller one. */
    public int serverRenderDistance;

    public int getEffectiveRenderDistance() { return serverRenderDistance > 0 ? Math.min(renderDistance, serverRenderDistance) : renderDistance; }

    public CameraType getCameraType() { return cameraType; }
}

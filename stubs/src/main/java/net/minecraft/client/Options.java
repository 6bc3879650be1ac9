// Stand-in for Minecraft's net.minecraft.client.Options, written from the mod's calls.
package net.minecraft.client;

/** The client's settings: the few the mod reads. */
public class Options {
    public boolean hideGui;
    public int renderDistance = 12;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>("fov", 70);

    public OptionInstance<Integer> fov() { return fov; }

    public int getEffectiveRenderDistance() { return renderDistance; }

    public CameraType getCameraType() { return cameraType; }
}

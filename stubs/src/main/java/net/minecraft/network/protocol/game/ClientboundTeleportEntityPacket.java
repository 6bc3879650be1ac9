// Stand-in for Minecraft's ClientboundTeleportEntityPacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Tells clients an entity's exact new position and rotation. */
public class ClientboundTeleportEntityPacket implements Packet<Object> {
    private final int id;
    private final double x, y, z;
    private final float yRot, xRot;

    public ClientboundTeleportEntityPacket(Entity e) {
        this.id = e.getId();
        this.x = e.getX();
        this.y = e.getY();
        this.z = e.getZ();
        this.yRot = e.getYRot();
        this.xRot = e.getXRot();
    }

    @Override public String toString() { return "TeleportEntity[#" + id + " " + x + " " + y + " " + z + " " + yRot + " " + xRot + "]"; }
}

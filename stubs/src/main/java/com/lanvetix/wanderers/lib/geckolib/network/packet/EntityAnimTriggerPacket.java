// Stand-in for com.lanvetix.wanderers.lib.geckolib.network.packet.EntityAnimTriggerPacket, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.network.packet;

public class EntityAnimTriggerPacket {
}

// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer, written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The client's own player: its connection to the server and its movement input; chat it receives shows in the chat box. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public Input input = new Input();
    private boolean spectator;
    private int mirroredMessages;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    /** Takes the server player's state: position, rotation, health, food, experience, abilities and inventory. */
    public void copyFrom(Player server) {
        setOldPosAndRot();
        setPos(server.getX(), server.getY(), server.getZ());
        setYRot(server.getYRot());
        setXRot(server.getXRot());
        setYHeadRot(server.getYHeadRot());
        yBodyRot = server.yBodyRot;
        setDeltaMovement(server.getDeltaMovement());
        setOnGround(server.onGround());
        setShiftKeyDown(server.isShiftKeyDown());
        spectator = server.isSpectator();
        ClientLevel.copyData(server, this);
        getAttributes().assignAllValues(server.getAttributes());
        setHealth(server.getHealth());
        setAbsorptionAmount(server.getAbsorptionAmount());
        experienceLevel = server.experienceLevel;
        totalExperience = server.totalExperience;
        experienceProgress = server.experienceProgress;
        getAbilities().instabuild = server.getAbilities().instabuild;
        getAbilities().flying = server.getAbilities().flying;
        getAbilities().mayfly = server.getAbilities().mayfly;
        Inventory inv = getInventory(), from = server.getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) {
            if (!ItemStack.matches(inv.getItem(i), from.getItem(i))) inv.setItem(i, from.getItem(i).copy());
        }
        inv.selected = from.selected;
        // Chat lines the server sent show in the chat box (the server player already printed them).
        for (; mirroredMessages < server.receivedMessages.size(); mirroredMessages++) {
            String line = server.receivedMessages.get(mirroredMessages);
            if (line.startsWith("[chat] ")) Minecraft.getInstance().chat.addMessage(Component.literal(line.substring(7)));
        }
        // The open container's slots follow the server's copy (as the container content packets do).
        AbstractContainerMenu mine = containerMenu, theirs = server.containerMenu;
        if (mine != null && theirs != null && mine != inventoryMenu && mine.containerId == theirs.containerId) {
            for (int i = 0; i < Math.min(mine.slots.size(), theirs.slots.size()); i++) {
                ItemStack want = theirs.slots.get(i).getItem();
                if (!ItemStack.matches(mine.slots.get(i).getItem(), want)) mine.slots.get(i).set(want.copy());
            }
            mine.setCarried(theirs.getCarried().copy());
        }
    }

    /** Closes the open container here and on the server. */
    @Override
    public void closeContainer() {
        if (containerMenu != null && containerMenu != inventoryMenu) connection.containerClosed.accept(containerMenu.containerId);
        super.closeContainer();
    }

    @Override
    public boolean isSpectator() { return spectator; }

    public void setSpectator(boolean spectator) { this.spectator = spectator; }

    @Override
    public boolean isCreative() { return getAbilities().instabuild; }

    @Override
    public void receiveMessage(String kind, Component message) {
        super.receiveMessage(kind, message);
        if (kind.equals("chat")) Minecraft.getInstance().chat.addMessage(message);
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.npc.Villager, written from the mod's calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A villager driven by its brain: walks to its WALK_TARGET memory and looks at its LOOK_TARGET. */
public class Villager extends AbstractVillager {
    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    /**
     * Follow range is left at the default here; Minecraft gives villagers 48.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5);
    }

    /**
     * Only walk and look memories act here; Minecraft's villager ticks its full brain in this
     * step.
     */
    @Override
    protected void customServerAiStep() {
        getBrain().getMemory(MemoryModuleType.WALK_TARGET).ifPresent(this::walkTo);
        getBrain().getMemory(MemoryModuleType.LOOK_TARGET).ifPresent(t -> {
            Vec3 p = t.currentPosition();
            getLookControl().setLookAt(p.x, p.y, p.z);
        });
    }

    private void walkTo(WalkTarget target) {
        PositionTracker t = target.getTarget();
        Vec3 p = t.currentPosition();
        double close = target.getCloseEnoughDist();
        if (distanceToSqr(p.x, getY(), p.z) <= close * close) {
            getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            getNavigation().stop();
        } else if (getNavigation().isDone() || tickCount % 20 == 0) {
            getNavigation().moveTo(p.x, p.y, p.z, target.getSpeedModifier());
        }
    }
}

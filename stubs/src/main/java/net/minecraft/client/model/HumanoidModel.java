// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel, written from the mod's calls.
package net.minecraft.client.model;

import java.util.List;
import net.minecraft.world.entity.LivingEntity;

/** Head, body, two arms and two legs (model pixels, y down from the neck). */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    private static final List<float[]> BOXES = List.of(
            new float[]{-4, -8, -4, 4, 0, 4},
            new float[]{-4, 0, -2, 4, 12, 2},
            new float[]{-8, 0, -2, -4, 12, 2},
            new float[]{4, 0, -2, 8, 12, 2},
            new float[]{-4, 12, -2, 0, 24, 2},
            new float[]{0, 12, -2, 4, 24, 2});

    @Override
    protected List<float[]> boxes() {
        return BOXES;
    }
}

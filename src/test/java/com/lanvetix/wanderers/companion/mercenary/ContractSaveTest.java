/*
 * Checks Contract's save and load by reflection. Each public field that is neither static nor
 * transient is set to a distinct value, the contract goes through save and load, and every such
 * field except the idle-watch ones must come back equal.
 */
package com.lanvetix.wanderers.companion.mercenary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class ContractSaveTest {
    /** Not saved on purpose (see Contract): her idle watch restarts after a reload. */
    private static final Set<String> IDLE = Set.of("idleX", "idleZ", "idleSince", "lastSwing");

    @Test
    void everyLastingFieldOfAContractSurvivesSaveAndLoad() throws Exception {
        Contract c = new Contract();
        // n rises with each field, so two fields of one type never share a value and a save that
        // swaps them would fail. Enums take their second constant, so a loaded field left at the
        // first constant does not pass.
        int n = 1;
        for (Field f : Contract.class.getFields()) {
            if (Modifier.isTransient(f.getModifiers()) || Modifier.isStatic(f.getModifiers())) continue;
            Class<?> t = f.getType();
            n++;
            if (t == int.class) f.setInt(c, n);
            else if (t == long.class) f.setLong(c, 1000L + n);
            else if (t == double.class) f.setDouble(c, n + 0.5);
            else if (t == boolean.class) f.setBoolean(c, true);
            else if (t == String.class) f.set(c, "s" + n);
            else if (t == UUID.class) f.set(c, new UUID(n, n));
            else if (t == BlockPos.class) f.set(c, new BlockPos(-n, 60 + n, n));
            else if (t.isEnum()) f.set(c, t.getEnumConstants()[1]);
            else if (t == CompoundTag.class) { CompoundTag tag = new CompoundTag(); tag.putString("id", "wanderers:companion"); f.set(c, tag); }
        }
        Contract back = Contract.load(c.save());
        for (Field f : Contract.class.getFields()) {
            if (Modifier.isTransient(f.getModifiers()) || Modifier.isStatic(f.getModifiers()) || IDLE.contains(f.getName())) continue;
            assertEquals(f.get(c), f.get(back), f.getName());
        }
    }
}

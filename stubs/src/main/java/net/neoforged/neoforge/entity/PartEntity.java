// Stand-in for net.neoforged.neoforge.entity.PartEntity, written from the mod's calls.
package net.neoforged.neoforge.entity;

public class PartEntity {
}

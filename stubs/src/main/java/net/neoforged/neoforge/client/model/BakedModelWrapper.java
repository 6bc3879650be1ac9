// Stand-in for net.neoforged.neoforge.client.model.BakedModelWrapper, written from the mod's calls.
package net.neoforged.neoforge.client.model;

public class BakedModelWrapper {
}

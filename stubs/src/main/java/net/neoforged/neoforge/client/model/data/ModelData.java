// Stand-in for net.neoforged.neoforge.client.model.data.ModelData, written from the mod's calls.
package net.neoforged.neoforge.client.model.data;

public class ModelData {
}

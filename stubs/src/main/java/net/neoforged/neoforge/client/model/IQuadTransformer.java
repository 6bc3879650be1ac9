// Stand-in for NeoForge's net.neoforged.neoforge.client.model.IQuadTransformer, written from the mod's calls.
package net.neoforged.neoforge.client.model;

/** Offsets (in ints) of each element inside one packed block vertex. */
public interface IQuadTransformer {
    int STRIDE = 8;
    int POSITION = 0;
    int COLOR = 3;
    int UV0 = 4;
    int UV2 = 6;
    int NORMAL = 7;
}

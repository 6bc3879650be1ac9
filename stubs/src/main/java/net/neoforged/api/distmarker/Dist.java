// Stand-in for net.neoforged.api.distmarker.Dist, written from the mod's calls.
package net.neoforged.api.distmarker;

public class Dist {
}

// Stand-in for net.neoforged.api.distmarker.OnlyIn, written from the mod's calls.
package net.neoforged.api.distmarker;

public class OnlyIn {
}

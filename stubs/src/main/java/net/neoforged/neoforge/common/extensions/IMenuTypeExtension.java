// Stand-in for net.neoforged.neoforge.common.extensions.IMenuTypeExtension, written from the mod's calls.
package net.neoforged.neoforge.common.extensions;

public class IMenuTypeExtension {
}

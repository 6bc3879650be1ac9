// Stand-in for net.neoforged.neoforge.common.Tags, written from the mod's calls.
package net.neoforged.neoforge.common;

public class Tags {
}

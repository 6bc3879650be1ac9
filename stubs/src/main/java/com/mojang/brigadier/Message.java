// Stand-in for Mojang's brigadier Message, written from the mod's calls.
package com.mojang.brigadier;

/** A text message (error messages, tooltips). */
public interface Message {
    String getString();
}

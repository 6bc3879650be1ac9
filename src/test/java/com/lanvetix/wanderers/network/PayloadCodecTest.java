/*
 * Round-trips the hand-written stream codecs for the home base list, chronicle and mercenary
 * dialogue payloads through an in-memory buffer. Each decoded object must equal the original, and
 * no bytes may be left unread.
 */
package com.lanvetix.wanderers.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.lanvetix.wanderers.companion.mercenary.MercDialoguePayload;
import com.lanvetix.wanderers.dialogue.DialogueAction;
import com.lanvetix.wanderers.dialogue.DialogueChoice;
import com.lanvetix.wanderers.dialogue.DialogueNode;
import com.lanvetix.wanderers.dialogue.DialogueTree;
import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class PayloadCodecTest {
    /** Writes the payload with its codec, reads it back, and checks nothing is left over. */
    private static <T> void roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        codec.encode(buf, payload);
        assertEquals(payload, codec.decode(buf));
        // Bytes left over mean decode read less than encode wrote.
        assertEquals(0, buf.readableBytes(), "the reader stops where the writer did");
    }

    @Test
    void handWrittenCodecsGiveBackWhatTheyWrite() {
        // The two rows cover both ends: negative coordinates, a true flag and two ids, then an
        // empty name with a false flag and an empty list, so empty strings and lists are exercised
        // as well.
        roundTrip(HomeBaseListPayload.STREAM_CODEC, new HomeBaseListPayload(true, List.of(
                new HomeBaseListPayload.Row(3, "Nest", "wanderers:moon", -120, -40, 77, 16, 9, true, List.of("wanderers:rem", "wanderers:ram")),
                new HomeBaseListPayload.Row(4, "", "minecraft:overworld", 0, 64, 0, 4, 4, false, List.of()))));
        roundTrip(ChroniclePayload.STREAM_CODEC, new ChroniclePayload(List.of(
                new ChroniclePayload.Row("wanderers:rem", 3, "Nest", 0, 12, -60,
                        List.of(new ChroniclePayload.Mem("fight", 2, "minecraft:plains", "a zombie"))))));
        // The tree holds both kinds of choice, one delivering an item and one carrying an action,
        // plus an end node, so each of these shapes is written and read back.
        DialogueTree tree = new DialogueTree("start", Map.of(
                "start", new DialogueNode("Whatcha need?", List.of(
                        DialogueChoice.deliver("Here, gold.", "paid", Items.GOLD_INGOT),
                        DialogueChoice.act("Deal.", "paid", DialogueAction.RECRUIT))),
                "paid", DialogueNode.end("Pleasure doin' business.")));
        roundTrip(MercDialoguePayload.STREAM_CODEC, new MercDialoguePayload(42, tree));
    }
}

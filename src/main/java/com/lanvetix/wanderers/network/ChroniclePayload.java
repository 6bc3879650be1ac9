package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.client.ChronicleCache;
import com.lanvetix.wanderers.companion.CompanionProfile;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.companion.CompanionRegistry;
import com.lanvetix.wanderers.companion.home.HomeBase;
import com.lanvetix.wanderers.companion.home.HomeBaseStore;
import com.lanvetix.wanderers.companion.memory.Episode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the full chronicle snapshot for one player.
 *
 * <p>Sent on request via {@link ChronicleRequestPayload}. One payload carries every
 * known companion at once.
 */
public record ChroniclePayload(List<Row> rows) implements CustomPacketPayload {

	/** How many of a companion's most recent memories are sent. */
	public static final int MEMORY_LIMIT = 6;

	public record Row(
			String companionId,
			int stage,
			String homeName,
			int daysDead,
			int level,
			int affinity,
			List<Mem> memories
	) {}

	/**
	 * One recollection as the book prints it.
	 *
	 * @param kind    the name of the episode's kind
	 * @param daysAgo days gone by since the episode
	 * @param where   the episode's biome, or its dimension when it has no biome
	 * @param subject the episode's subject
	 */
	public record Mem(String kind, int daysAgo, String where, String subject) {}

	public static final Type<ChroniclePayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("wanderers", "chronicle"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ChroniclePayload> STREAM_CODEC =
			StreamCodec.of(
					(buf, payload) -> {
						// Writer and reader must stay field-for-field in the same order and with
						// the same encodings; affinity uses a fixed int because it may be
						// negative, where VarInt is costly.
						buf.writeVarInt(payload.rows().size());
						for (Row r : payload.rows()) {
							buf.writeUtf(r.companionId());
							buf.writeVarInt(r.stage());
							buf.writeUtf(r.homeName());
							buf.writeVarInt(r.daysDead());
							buf.writeVarInt(r.level());
							// A plain int, unlike the VarInts around it.
							buf.writeInt(r.affinity());
							buf.writeVarInt(r.memories().size());
							for (Mem m : r.memories()) {
								buf.writeUtf(m.kind());
								buf.writeVarInt(m.daysAgo());
								buf.writeUtf(m.where());
								buf.writeUtf(m.subject());
							}
						}
					},
					buf -> {
						int count = buf.readVarInt();
						List<Row> rows = new ArrayList<>(count);
						for (int i = 0; i < count; i++) {
							String id = buf.readUtf();
							int stage = buf.readVarInt();
							String home = buf.readUtf();
							int daysDead = buf.readVarInt();
							int level = buf.readVarInt();
							int affinity = buf.readInt();
							int mems = buf.readVarInt();
							List<Mem> memories = new ArrayList<>(mems);
							for (int m = 0; m < mems; m++) {
								memories.add(new Mem(buf.readUtf(), buf.readVarInt(), buf.readUtf(), buf.readUtf()));
							}
							rows.add(new Row(id, stage, home, daysDead, level, affinity, memories));
						}
						return new ChroniclePayload(rows);
					}
			);

	@Override
	public Type<ChroniclePayload> type() {
		return TYPE;
	}

	/** Build a snapshot of the player's chronicle and send it to them. */
	public static void sendTo(ServerPlayer player) {
		// A client without this channel is skipped, so it is never sent a payload it cannot
		// decode.
		if (player.connection == null || !player.connection.hasChannel(TYPE)) {
			return;
		}

		CompanionProgress store = CompanionProgress.get(player.serverLevel());
		HomeBaseStore homes = HomeBaseStore.get(player.serverLevel());
		// 24000 ticks make one day. The cast truncates, so a day time of 50000 is day 2.
		int today = (int) (player.serverLevel().getDayTime() / 24000L);
		long gameTime = player.serverLevel().getGameTime();
		List<Row> rows = new ArrayList<>();
		for (CompanionProfile profile : CompanionRegistry.all()) {
			ResourceLocation id = profile.id();
			// Registry order decides the row order, and companions this player has not met are
			// left out.
			if (!store.knownCompanions().contains(id)) {
				continue;
			}

			int baseId = store.homeBaseId(id);
			// A home base id of 0 means no home; the row then carries an empty name.
			HomeBase home = baseId == 0 ? null : homes.get(baseId);
			long deadFor = store.deadFor(id, player.serverLevel().getDayTime(), gameTime);
			List<Mem> memories = new ArrayList<>();
			// Newest first, oldest dropped.
			List<Episode> log = new ArrayList<>(store.memories(id));
			log.sort(Comparator.comparingInt(Episode::gameDay).reversed());
			for (Episode e : log) {
				if (memories.size() >= MEMORY_LIMIT) {
					break;
				}

				String where = e.biome().isEmpty() ? e.dimension() : e.biome();
				memories.add(new Mem(e.kind().name(), Episode.daysSince(today, e.gameDay()), where, e.subject()));
			}

			rows.add(new Row(
					id.toString(),
					store.stage(id).ordinal(),
					home == null ? "" : home.name(),
					// -1 while she lives, so a death today reads as day 0.
					store.isAwaitingRevival(id) ? (int) Math.min(Integer.MAX_VALUE, deadFor / 24000L) : -1,
					store.level(id),
					store.affinity(id),
					memories
			));
		}

		PacketDistributor.sendToPlayer(player, new ChroniclePayload(rows));
	}

	public static void handle(ChroniclePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> ChronicleCache.update(payload.rows()));
	}
}

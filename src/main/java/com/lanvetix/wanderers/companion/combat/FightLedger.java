package com.lanvetix.wanderers.companion.combat;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The fight's own account book. Every {@link Lesson} is something read off the field, counted up to
 * a per-kind ceiling; {@link #rawTotal()} sums what was earned.
 *
 * One ledger per fight: {@link #open()} resets it, {@link #close()} stops it taking further notes.
 */
public final class FightLedger {
	/** A fight pays at most this much whatever the squad did. */
	public static final float CAP_PER_FIGHT = 3.0f;

	public enum Lesson {
		/** 0.6. */
		REACTION(0.6f, "reaction"),
		/** 0.4. */
		PRIMED(0.4f, "primed a mate's reaction"),
		/** 0.8. */
		RIGHT_KILL(0.8f, "killed the right foe"),
		/** 0.2. */
		KILL(0.2f, "kill"),
		/** 0.5. */
		MULTI_HIT(0.5f, "hit several foes at once"),
		/** 1.0. */
		CLOSE_CALL(1.0f, "survived by a hair"),
		/** 1.0. */
		DOWNED(1.0f, "was downed"),
		/** 0.5. */
		WON(0.5f, "won the fight");

		public final float worth;
		public final String label;

		Lesson(float worth, String label) {
			this.worth = worth;
			this.label = label;
		}
	}

	/** Per-kind ceilings on a single fight. */
	private static int maxPerFight(Lesson lesson) {
		return switch (lesson) {
			case REACTION, PRIMED -> 3;
			case RIGHT_KILL, KILL -> 3;
			case MULTI_HIT -> 2;
			case CLOSE_CALL, DOWNED, WON -> 1;
		};
	}

	private final EnumMap<Lesson, Integer> counts = new EnumMap<>(Lesson.class);
	private final Map<UUID, Float> foes = new HashMap<>();
	private float lowestHealthFrac = 1f;
	// Same tick, several of the squad's blows: the multi-hit lesson's bookkeeping.
	private long hitTick = -1L;
	private final Set<UUID> hitThisTick = new HashSet<>();
	private boolean multiCountedThisTick;
	private boolean open;

	public boolean isOpen() {
		return open;
	}

	public void open() {
		// Opening an already open ledger does nothing, so a stray second open() mid-fight keeps
		// the counts.
		if (open) return;
		open = true;
		counts.clear();
		foes.clear();
		lowestHealthFrac = 1f;
		hitTick = -1L;
		hitThisTick.clear();
		multiCountedThisTick = false;
	}

	/**
	 * Closing keeps every count and foe readable; only the next open() clears them.
	 */
	public void close() {
		open = false;
	}

	/** Record a lesson if the fight still owes it a payment. Returns whether it counted. */
	public boolean note(Lesson lesson) {
		if (!open) return false;
		int n = counts.getOrDefault(lesson, 0);
		// Each kind has a ceiling, and notes past it return false and earn nothing. Even at every
		// ceiling, rawTotal() reaches 9.5; it is never clamped to CAP_PER_FIGHT here.
		if (n >= maxPerFight(lesson)) return false;
		counts.put(lesson, n + 1);
		return true;
	}

	public int count(Lesson lesson) {
		return counts.getOrDefault(lesson, 0);
	}

	/** A foe of the fight and its max health at sighting. */
	public void noteFoe(UUID id, float maxHealth) {
		// Re-noting the same id overwrites its health, so foesMaxHealth() sums each foe once.
		if (open) foes.put(id, maxHealth);
	}

	/**
	 * This is a live view of the map: later noteFoe() calls show through it, and open() empties
	 * it.
	 */
	public Set<UUID> foes() {
		return foes.keySet();
	}

	public float foesMaxHealth() {
		float sum = 0f;
		for (float hp : foes.values()) sum += hp;
		return sum;
	}

	public void noteHealth(float frac) {
		if (open) lowestHealthFrac = Math.min(lowestHealthFrac, frac);
	}

	public float lowestHealthFrac() {
		return lowestHealthFrac;
	}

	/** A squad blow at {@code victim} on {@code tick}. True exactly once per tick, when that blow is
	 * the one that makes two distinct victims. */
	public boolean noteHit(UUID victim, long tick) {
		// Any tick value other than the stored one starts a fresh set. The -1 start means the
		// first real tick always resets. The same victim hit twice in one tick still makes only
		// one.
		if (tick != hitTick) {
			hitTick = tick;
			hitThisTick.clear();
			multiCountedThisTick = false;
		}
		hitThisTick.add(victim);
		if (hitThisTick.size() >= 2 && !multiCountedThisTick) {
			multiCountedThisTick = true;
			return true;
		}
		return false;
	}

	/** The sum of what was earned, however many lessons carried it. */
	public float rawTotal() {
		float sum = 0f;
		for (var e : counts.entrySet()) sum += e.getKey().worth * e.getValue();
		return sum;
	}

	public String describe() {
		StringBuilder sb = new StringBuilder();
		for (var e : counts.entrySet()) {
			// An EnumMap iterates in declaration order, so the text reads like "2×reaction,
			// 1×kill".
			sb.append(sb.isEmpty() ? "" : ", ").append(e.getValue()).append('×').append(e.getKey().label);
		}
		return sb.isEmpty() ? "nothing" : sb.toString();
	}
}

package com.quarovex.profile;

import java.util.Arrays;
import java.util.Locale;

/** All observed values of one zone, summarised in the report. */
public final class Samples {
	/**
	 * Each zone keeps at most 65_536 longs, that is 512 KiB. Values past the cap are left out of
	 * totals and percentiles.
	 */
	private static final int CAPACITY = 65_536;

	private final String name;
	/**
	 * Starting at 256 and doubling reaches exactly 65_536 after 8 growths, so the array never
	 * grows past the cap.
	 */
	private long[] values = new long[256];
	private int size;
	private int dropped;

	public Samples(String name) {
		this.name = name;
	}

	public synchronized void add(long nanos) {
		if (size == CAPACITY) {
			// Capped so that a long recording does not grow without bound; extra values are only counted.
			dropped++;
			return;
		}
		if (size == values.length) {
			values = Arrays.copyOf(values, values.length * 2);
		}
		values[size++] = nanos;
	}

	public synchronized void reset() {
		// The grown array is kept; only the live size and the dropped count go back to zero.
		size = 0;
		dropped = 0;
	}

	public synchronized int count() {
		return size;
	}

	public String name() {
		return name;
	}

	/** Total time spent in all hits, milliseconds. */
	public synchronized double totalMillis() {
		long total = 0L;
		for (int i = 0; i < size; i++) {
			total += values[i];
		}
		return total / 1e6;
	}

	/** A full summary line in milliseconds. Null if there were no hits. */
	public synchronized String report() {
		if (size == 0) {
			return null;
		}
		// Only the live prefix is copied, since slots past size hold stale values from before a
		// reset.
		long[] sorted = Arrays.copyOf(values, size);
		Arrays.sort(sorted);
		long total = 0L;
		for (long value : sorted) {
			total += value;
		}
		return String.format(Locale.ROOT,
				"  %-26s %7d %10.1f %7.2f %7.2f %7.2f %8.2f%s",
				name, size, total / 1e6, total / 1e6 / size,
				percentile(sorted, 0.5) / 1e6, percentile(sorted, 0.95) / 1e6,
				sorted[size - 1] / 1e6,
				dropped > 0 ? "  (+" + dropped + " не записано)" : "");
	}

	public static String header() {
		return String.format(Locale.ROOT,
				"  %-26s %7s %10s %7s %7s %7s %8s",
				"что", "шт", "всего мс", "сред.", "p50", "p95", "макс");
	}

	private static long percentile(long[] sorted, double fraction) {
		// Nearest rank: with 20 values, p95 gives index ceil(19) - 1 = 18, the 19th smallest. The
		// clamp keeps the index inside the array for any fraction.
		int index = (int) Math.ceil(fraction * sorted.length) - 1;
		return sorted[Math.max(0, Math.min(sorted.length - 1, index))];
	}
}

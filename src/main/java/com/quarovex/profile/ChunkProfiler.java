package com.quarovex.profile;

import com.quarovex.Quarovex;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_156;

/**
 * Profiler of the entire chunk-loading path. It captures how server workers obtain chunks and how
 * the client then spends its time on them.
 *
 * <p>It takes no part in the work: the hot paths only check the {@code recording} flag (one volatile
 * read) and un-instrumented runs therefore pay nothing.</p>
 *
 * <p>Three kinds of data are collected:</p>
 * <ul>
 *   <li><b>server</b> – how long workers take to bring a cell to readiness, split by the status it
 *       stopped at, together with the time spent reading already-generated chunks from disk;</li>
 *   <li><b>pool</b> – the utilisation of the pool that processes chunks (active threads, queue
 *       length);</li>
 *   <li><b>client</b> – section mesh build time, frame time and the length of the build and upload
 *       queues.</li>
 * </ul>
 */
public final class ChunkProfiler {
	private ChunkProfiler() {}

	private static volatile boolean recording;
	private static long startedAt;
	private static long stopAt;

	public static boolean isRecording() {
		return recording;
	}

	// --- result storage ---------------------------------------------------

	/** Time to bring a cell to readiness, keyed by the final status. */
	private static final Map<String, Samples> GENERATION = new ConcurrentHashMap<>();
	/** Time to read an already-generated chunk from disk, keyed by the resulting status. */
	private static final Map<String, Samples> LOADING = new ConcurrentHashMap<>();
	/** Building one section model, ready to upload to the video memory. */
	private static final Samples MESH_BUILD = new Samples("сборка меша секции");
	/** Interval between consecutive client frames. */
	private static final Samples FRAME_TIME = new Samples("кадр");

	/** Breakdown of the noise world generator stage. */
	private static final Samples NOISE_TOTAL = new Samples("noise целиком");
	private static final Samples NOISE_SETUP = new Samples("создание сэмплера");
	private static final Samples NOISE_FILL = new Samples("заполнение плотностей");
	/** Number of calls to {@code sampleBlockState}. */
	private static final LongAdder BLOCK_STATE_CALLS = new LongAdder();

	// Section timers, kept per thread: one slot per zone in each thread.
	private static final ThreadLocal<long[]> TIMERS = ThreadLocal.withInitial(() -> new long[3]);
	private static final int TIMER_TOTAL = 0;
	private static final int TIMER_SETUP = 1;
	private static final int TIMER_FILL = 2;

	/** Pool utilisation. The denominator of the averages is {@link #POOL_SAMPLES}. */
	private static final AtomicLong POOL_SAMPLES = new AtomicLong();
	private static final AtomicLong POOL_ACTIVE_SUM = new AtomicLong();
	private static final AtomicLong POOL_QUEUED_SUM = new AtomicLong();
	private static final AtomicLong POOL_IDLE_SAMPLES = new AtomicLong();

	// Server backlog: how many chunks should be ready and how many of them are not yet.
	private static final AtomicLong BACKLOG_SAMPLES = new AtomicLong();
	private static final AtomicLong BACKLOG_WANTED_SUM = new AtomicLong();
	private static final AtomicLong BACKLOG_PENDING_SUM = new AtomicLong();
	private static final AtomicLong BACKLOG_PENDING_MAX = new AtomicLong();

	private static final AtomicLong CLIENT_SAMPLES = new AtomicLong();
	private static final AtomicLong CLIENT_PENDING_SUM = new AtomicLong();
	private static final AtomicLong CLIENT_UPLOAD_SUM = new AtomicLong();

	private static long lastFrameNanos;

	// --- lifecycle --------------------------------------------------------

	public static synchronized void start(int seconds) {
		// Every run starts from empty storage. Calling start while already recording discards the
		// current data without a report.
		GENERATION.clear();
		LOADING.clear();
		MESH_BUILD.reset();
		FRAME_TIME.reset();

		NOISE_TOTAL.reset();
		NOISE_SETUP.reset();
		NOISE_FILL.reset();
		BLOCK_STATE_CALLS.reset();
		POOL_SAMPLES.set(0);
		POOL_ACTIVE_SUM.set(0);
		POOL_QUEUED_SUM.set(0);
		POOL_IDLE_SAMPLES.set(0);
		BACKLOG_SAMPLES.set(0);
		BACKLOG_WANTED_SUM.set(0);
		BACKLOG_PENDING_SUM.set(0);
		BACKLOG_PENDING_MAX.set(0);
		CLIENT_SAMPLES.set(0);
		CLIENT_PENDING_SUM.set(0);
		CLIENT_UPLOAD_SUM.set(0);
		lastFrameNanos = 0;

		startedAt = System.nanoTime();
		// The int seconds is widened by the long literal before multiplying, so 60 s becomes
		// 60_000_000_000 ns without int overflow.
		stopAt = startedAt + seconds * 1_000_000_000L;
		// The flag is written last. Because it is volatile, a thread that reads true also sees the
		// cleared counters and the new deadline.
		recording = true;
		Quarovex.LOGGER.info("Профилирование загрузки чанков включено на {} с", seconds);
	}

	/** Stops the recording and prints the report. Returns {@code false} if it was not recording. */
	public static synchronized boolean stop() {
		if (!recording) {
			return false;
		}
		// The flag is cleared under the lock before reporting, so hot paths stop adding. A second
		// stop, from the other tick or the deadline, then returns false and never prints twice.
		recording = false;
		report();
		return true;
	}

	/** Finalises and prints the recording once the deadline has passed. */
	public static void checkDeadline() {
		// This check is unlocked and may pass on the server and client threads at once. stop
		// re-checks under the lock, so only one report is printed.
		if (recording && System.nanoTime() >= stopAt) {
			stop();
		}
	}

	// --- sampling ---------------------------------------------------------

	public static void recordGeneration(String status, long nanos) {
		if (recording) {
			// The first time a status is seen, it gets its own Samples named after that status.
			GENERATION.computeIfAbsent(status, Samples::new).add(nanos);
		}
	}

	public static void recordLoad(String status, long nanos) {
		if (recording) {
			LOADING.computeIfAbsent(status, Samples::new).add(nanos);
		}
	}

	public static void recordMeshBuild(long nanos) {
		if (recording) {
			MESH_BUILD.add(nanos);
		}
	}

	public static void beginNoiseTotal() { begin(TIMER_TOTAL); }
	public static void endNoiseTotal() { end(TIMER_TOTAL, NOISE_TOTAL); }

	public static void beginNoiseSetup() { begin(TIMER_SETUP); }
	public static void endNoiseSetup() { end(TIMER_SETUP, NOISE_SETUP); }

	public static void beginNoiseFill() { begin(TIMER_FILL); }
	public static void endNoiseFill() { end(TIMER_FILL, NOISE_FILL); }

	/** Each call to {@code sampleBlockState} goes through here. */
	public static void countBlockState() {
		if (recording) {
			BLOCK_STATE_CALLS.increment();
		}
	}

	/**
	 * Slots are per thread, so concurrent workers never overwrite each other's start times. Each
	 * zone has its own slot, so the total zone can enclose the setup and fill zones.
	 */
	private static void begin(int timer) {
		if (recording) {
			TIMERS.get()[timer] = System.nanoTime();
		}
	}

	private static void end(int timer, Samples samples) {
		if (!recording) {
			return;
		}
		long[] timers = TIMERS.get();
		long start = timers[timer];
		// A zero start means there was no begin on this thread since the last end, or the begin
		// ran before recording started; that end is skipped. Zeroing the slot afterwards keeps an
		// unmatched end from counting again.
		if (start != 0L) {
			samples.add(System.nanoTime() - start);
			timers[timer] = 0L;
		}
	}

	public static void recordBacklog(int wanted, int pending) {
		if (!recording) {
			return;
		}
		BACKLOG_SAMPLES.incrementAndGet();
		BACKLOG_WANTED_SUM.addAndGet(wanted);
		BACKLOG_PENDING_SUM.addAndGet(pending);
		// accumulateAndGet keeps the maximum correct under concurrent updates, where a separate
		// read and then set could lose a larger value.
		BACKLOG_PENDING_MAX.accumulateAndGet(pending, Math::max);
	}

	/** Server tick: a sample of the pool utilisation. */
	public static void sampleServer() {
		checkDeadline();
		if (!recording) {
			return;
		}
		ExecutorService executor = class_156.method_18349();
		// With any other executor, POOL_SAMPLES stays 0 and the report prints its no-samples line.
		if (executor instanceof ForkJoinPool pool) {
			int active = pool.getActiveThreadCount();
			POOL_SAMPLES.incrementAndGet();
			POOL_ACTIVE_SUM.addAndGet(active);
			// The queue length counts both external submissions and tasks already in the workers'
			// own queues.
			POOL_QUEUED_SUM.addAndGet(pool.getQueuedSubmissionCount() + pool.getQueuedTaskCount());
			if (active == 0) {
				POOL_IDLE_SAMPLES.incrementAndGet();
			}
		}
		// Any other executor type is not sampled.
	}

	/** Client frame: the time between frames plus the length of the queues. */
	public static void sampleClient(int pendingBuilds, int pendingUploads) {
		checkDeadline();
		if (!recording) {
			return;
		}
		long now = System.nanoTime();
		// The first frame after start has no predecessor, so it only sets the baseline. start
		// resets that baseline to 0.
		if (lastFrameNanos != 0L) {
			FRAME_TIME.add(now - lastFrameNanos);
		}
		lastFrameNanos = now;

		CLIENT_SAMPLES.incrementAndGet();
		CLIENT_PENDING_SUM.addAndGet(pendingBuilds);
		CLIENT_UPLOAD_SUM.addAndGet(pendingUploads);
	}

	// --- report -----------------------------------------------------------

	private static void report() {
		// Duration runs up to the report itself, so an early stop reports less than the requested
		// seconds.
		double seconds = (System.nanoTime() - startedAt) / 1e9;
		StringBuilder out = new StringBuilder(2048);
		out.append("\n=== Quarovex: профиль загрузки чанков, ").append(String.format(Locale.ROOT, "%.1f", seconds)).append(" с ===\n");

		out.append("\nГенерация нового рельефа по статусам (задержка, включая ожидание в очереди)\n");
		appendTable(out, GENERATION);

		out.append("\nЧтение уже сгенерированных чанков с диска\n");
		appendTable(out, LOADING);

		appendNoiseBreakdown(out);

		out.append("\nКлиент\n").append(Samples.header()).append('\n');
		appendLine(out, MESH_BUILD);
		appendLine(out, FRAME_TIME);
		appendPool(out);
		appendBacklog(out);
		appendClientQueues(out);

		Quarovex.LOGGER.info(out.toString());
	}

	private static void appendNoiseBreakdown(StringBuilder out) {
		out.append("\nВнутри noise\n");
		// The number of total-zone samples serves as the chunk count for the per-chunk call ratio.
		// The early return keeps the divisions below off an empty recording.
		int chunks = NOISE_TOTAL.count();
		if (chunks == 0) {
			out.append("  (нового рельефа не генерировалось)\n");
			return;
		}
		out.append(Samples.header()).append('\n');
		appendLine(out, NOISE_TOTAL);
		appendLine(out, NOISE_SETUP);
		appendLine(out, NOISE_FILL);

		double total = NOISE_TOTAL.totalMillis();
		double setup = NOISE_SETUP.totalMillis();
		double fill = NOISE_FILL.totalMillis();
		// Example: total 100 ms, setup 10 ms and fill 60 ms leave rest = 30 ms, printed as 30%.
		double rest = total - setup - fill;
		long blockStates = BLOCK_STATE_CALLS.sum();
		out.append(String.format(Locale.ROOT,
				"%n  доли: создание сэмплера %.0f%%, заполнение плотностей %.0f%%, остальное %.0f%%%n"
						+ "  «остальное» — это в основном sampleBlockState: %d вызовов, %.0f на чанк.%n"
						+ "  Его время получено вычитанием, а не секундомером: замерять вызов, который%n"
						+ "  случается сто тысяч раз на чанк, дороже, чем сам вызов.%n",
				100.0 * setup / total, 100.0 * fill / total, 100.0 * rest / total,
				blockStates, (double) blockStates / chunks));
	}

	private static void appendTable(StringBuilder out, Map<String, Samples> samples) {
		if (samples.isEmpty()) {
			out.append("  (ничего не происходило)\n");
			return;
		}
		out.append(Samples.header()).append('\n');
		// Sorted by status name, because ConcurrentHashMap iteration order is unspecified.
		samples.entrySet().stream()
				.sorted(Map.Entry.comparingByKey())
				.forEach(entry -> appendLine(out, entry.getValue()));
	}

	private static void appendLine(StringBuilder out, Samples samples) {
		String line = samples.report();
		if (line != null) {
			out.append(line).append('\n');
		}
	}

	private static void appendPool(StringBuilder out) {
		long count = POOL_SAMPLES.get();
		out.append("\nПул мирогенерации (Util.getMainWorkerExecutor)\n");
		if (count == 0L) {
			out.append("  (нет выборок — сервер не тикал)\n");
			return;
		}
		ExecutorService executor = class_156.method_18349();
		// Parallelism is -1 when the executor is not a ForkJoinPool. The busy share is then
		// printed as 0.
		int parallelism = executor instanceof ForkJoinPool pool ? pool.getParallelism() : -1;
		double active = (double) POOL_ACTIVE_SUM.get() / count;
		double queued = (double) POOL_QUEUED_SUM.get() / count;
		// Example: 200 samples, 50 of them with no active thread, give 25%.
		double idleShare = 100.0 * POOL_IDLE_SAMPLES.get() / count;
		out.append(String.format(Locale.ROOT,
				"  потоков в пуле: %d%n  занято в среднем: %.2f (%.0f%% пула)%n"
						+ "  в очереди в среднем: %.1f задач%n  пул стоял пустым: %.0f%% выборок%n",
				parallelism, active, parallelism > 0 ? 100.0 * active / parallelism : 0.0,
				queued, idleShare));
	}

	private static void appendBacklog(StringBuilder out) {
		long count = BACKLOG_SAMPLES.get();
		out.append("\nОтставание сервера (чанки, обязанные быть готовыми)\n");
		if (count == 0L) {
			out.append("  (нет выборок)\n");
			return;
		}
		// The wanted > 0 guard keeps the percentage at 0 instead of dividing by zero.
		double wanted = (double) BACKLOG_WANTED_SUM.get() / count;
		double pending = (double) BACKLOG_PENDING_SUM.get() / count;
		out.append(String.format(Locale.ROOT,
				"  должны быть готовы: %.0f чанков%n  из них не готовы в среднем: %.1f (%.1f%%)%n"
						+ "  максимум не готовых: %d%n",
				wanted, pending, wanted > 0 ? 100.0 * pending / wanted : 0.0,
				BACKLOG_PENDING_MAX.get()));
	}

	private static void appendClientQueues(StringBuilder out) {
		long count = CLIENT_SAMPLES.get();
		out.append("\nОчереди клиента\n");
		if (count == 0L) {
			out.append("  (нет выборок — мир не отрисовывался)\n");
			return;
		}
		out.append(String.format(Locale.ROOT,
				"  ждут сборки меша в среднем: %.1f секций%n  ждут загрузки в видеопамять в среднем: %.1f секций%n",
				(double) CLIENT_PENDING_SUM.get() / count,
				(double) CLIENT_UPLOAD_SUM.get() / count));
	}
}

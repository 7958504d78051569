package com.zalralix.metrics;

import com.codahale.metrics.Clock;
import com.codahale.metrics.Counter;
import com.codahale.metrics.CsvReporter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Timer;
import com.zalralix.util.McIdentifier;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class contains metrics for the current application instance which can be
 * registered under a name, and later be retrieved/viewed via JMX.
 * <P>
 * Use one of the static methods to add a metric.
 */

public final class McMetrics {
	// Logger:
	private static Logger logger = LoggerFactory.getLogger(McMetrics.class);

	// Singleton instance:
	private static McMetrics INSTANCE = new McMetrics();

	private final Clock clock;
	private final MetricRegistry registry;

	private ReporterId jmxReporterId;
	private final Map<ReporterId, Closeable> reporters = new HashMap<>();

	/**
	 * Runs on JVM exit so every reporter still registered is closed, and scheduled ones emit one
	 * final report, before the process ends.
	 */
	private final Thread shutdownHook = new Thread() {
		@Override
		public void run() {
			stopAllReporters();
		}
	};

	/**
	 * Private constructor for the singleton instance, use {@link McMetrics#get() get()} to gain access to the
	 * singleton instance.
	 * <P>
	 * Creates the metric registry, starts the JMX reporter and adds a shutdown hook.
	 */
	private McMetrics() {
		this.clock = new Clock.UserTimeClock();
		this.registry = new MetricRegistry();
		// The registry must exist before this, since the reporter is built for it.
		startJmxReporter();
		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}

	private void startJmxReporter() {
		// Stops any running JMX reporter first so at most one is registered with JMX at a time.
		if (jmxReporterId != null) {
			stopReporter(jmxReporterId);
		}
		JmxReporter jmxReporter = JmxReporter.forRegistry(registry).build();
		jmxReporter.start();
		jmxReporterId = addReporter(jmxReporter);
	}

	private ReporterId addReporter(Closeable reporter) {
		ReporterId reporterId = new ReporterId();
		reporters.put(reporterId, reporter);
		return reporterId;
	}

	/**
	 * The private constructor means only this class can issue ids.
	 */
	public static final class ReporterId extends McIdentifier {
		private static final long serialVersionUID = 1L;

		private ReporterId() {
			// private scope
		}
	}

	/**
	 * Writes CSV files to location once per period; keep the returned id to stop it.
	 */
	public ReporterId startCsvReporter(File location, long period, TimeUnit unit) {
		ReporterId reporterId = new ReporterId();
		CsvReporter csvReporter = CsvReporter.forRegistry(registry).build(location);
		csvReporter.start(period, unit);
		reporters.put(reporterId, csvReporter);
		return reporterId;
	}

	/**
	 * An unknown or already stopped id does nothing; the final report runs even when close throws.
	 */
	public void stopReporter(ReporterId reporterId) {
		Closeable reporter = reporters.remove(reporterId);
		if (reporter != null) {
			try {
				reporter.close();
			} catch (IOException e) {
				if (logger.isErrorEnabled()) {
					logger.error(String.format("Failed to stop reporter with id=%s: %s", reporterId.asString(), reporter), e);
				}
			} finally {
				// Emit a final report so the latest values are not lost
				if (reporter instanceof ScheduledReporter) {
					((ScheduledReporter) reporter).report();
				}
			}
			// Clears the field so a later startJmxReporter does not try to stop a reporter that is
			// already gone.
			if (reporterId == jmxReporterId) {
				jmxReporterId = null;
			}
		}
	}

	public void stopAllReporters() {
		// Copies the keys first because stopReporter removes entries from the map, and removing
		// while iterating the live key set would throw ConcurrentModificationException.
		List<ReporterId> keys = new ArrayList<>(reporters.keySet());
		for (ReporterId reporterId : keys) {
			stopReporter(reporterId);
		}
	}

	/**
	 * Get the singleton instance.
	 *
	 * @return the singleton instance.
	 */
	public static McMetrics get() {
		return INSTANCE;
	}

	/**
	 * Returns the clock to use for timing, which is the user time clock
	 *
	 * @return the clock
	 */
	public static Clock clock() {
		return INSTANCE.clock;
	}

	/**
	 * Returns the current metric registry of the singleton instance.
	 *
	 * @return the registry.
	 */
	public static MetricRegistry registry() {
		return INSTANCE.registry;
	}

	/**
	 * Removes existing metrics from the registry.
	 */
	public static void removeAllMetrics() {
		for (String name : registry().getMetrics().keySet()) {
			registry().remove(name);
		}
	}

	/**
	 * Creates a name from a class with an arbitrary number of names.
	 *
	 * @param clazz
	 *            : the class that the metrics is added for.
	 * @param names
	 *            : the names to add.
	 * @return the name with the class followed by names separated by '.'
	 */
	public static String metricName(Class<?> clazz, String... names) {
		// Uses the simple class name, so Foo.class with "bar" and "baz" gives "Foo.bar.baz"; null
		// or empty names are skipped, so a null scope gives "Foo.bar".
		return MetricRegistry.name(clazz.getSimpleName(), names);
	}

	/**
	 * Adds a metrics to registry.
	 *
	 * @param clazz
	 *            : the class that the metrics is added for.
	 * @param name
	 *            : the name of the metrics.
	 * @param metric
	 *            : the metrics.
	 * @return the added metrics.
	 */
	public static <Type extends Metric> Type register(Class<?> clazz, String name, Type metric) {
		// Unlike the scoped overload, this one does not replace: registering a name that already
		// exists makes the registry throw IllegalArgumentException.
		return registry().register(metricName(clazz, name), metric);
	}

	/**
	 * Adds a metrics to registry, replacing any metrics already registered under the same name.
	 *
	 * @param clazz
	 *            : the class that the metrics is added for.
	 * @param name
	 *            : the name of the metrics.
	 * @param scope
	 *            : the scope of the metrics.
	 * @param metric
	 *            : the metrics.
	 * @return the added metrics.
	 */
	public static <Type extends Metric> Type register(Class<?> clazz, String name, String scope, Type metric) {
		String metricName = metricName(clazz, name, scope);
		// The registry rejects a second metric under an existing name, so the old one is removed
		// first; callers holding the old metric keep updating an object no longer registered.
		if (registry().getNames().contains(metricName)) {
			registry().remove(metricName);
		}
		return registry().register(metricName, metric);
	}

	/**
	 * Creates and adds a counter to registry.
	 *
	 * @param clazz
	 *            : the class that the metrics is added for.
	 * @param name
	 *            : the name of the metrics.
	 * @return the added metrics.
	 */
	public static Counter counter(Class<?> clazz, String name) {
		// Returns the counter already registered under this name if there is one, so repeated
		// calls share one counter; the same holds for timer, meter and histogram, and a name
		// holding another metric type makes the registry throw.
		return registry().counter(metricName(clazz, name));
	}

	/**
	 * Creates and adds a counter to registry.
	 *
	 * @param clazz
	 *            : the class that the metrics is added for.
	 * @param name
	 *            : the name of the metrics.
	 * @param scope
	 *            : the scope of the metrics.
	 *
	 * @return the added metrics.
	 */
	public static Counter counter(Class<?> clazz, String name, String scope) {
		return registry().counter(metricName(clazz, name, scope));
	}

	/**
	 * Creates and adds a timer to registry.
	 *
	 * @param clazz
	 *            : the class that the metrics is added for.
	 * @param name
	 *            : the name of the metrics.
	 * @return the added metrics.
	 */
	public static Timer timer(Class<?> clazz, String name) {
		return registry().timer(metricName(clazz, name));
	}

	/**
	 * Creates and adds a timer to registry.
	 *
	 * @param clazz
	 *            : the class that the metrics is added for.
	 * @param name
	 *            : the name of the metrics.
	 * @param scope
	 *            : the scope of the metrics.
	 *
	 * @return the added metrics.
	 */
	public static Timer timer(Class<?> clazz, String name, String scope) {
		return registry().timer(metricName(clazz, name, scope));
	}

	/**
	 * Creates and adds a meter to registry.
	 *
	 * @param clazz
	 *            : the class that the metrics is added for.
	 * @param name
	 *            : the name of the metrics.
	 * @return the added metrics.
	 */
	public static Meter meter(Class<?> clazz, String name) {
		return registry().meter(metricName(clazz, name));
	}

	/**
	 * Creates and adds a meter to registry.
	 *
	 * @param clazz
	 *            : the class that the metrics is added for.
	 * @param name
	 *            : the name of the metrics.
	 * @param scope
	 *            : the scope of the metrics.
	 *
	 * @return the added metrics.
	 */
	public static Meter meter(Class<?> clazz, String name, String scope) {
		return registry().meter(metricName(clazz, name, scope));
	}

	/**
	 * Creates and adds a histogram to registry.
	 *
	 * @param clazz
	 *            : the class that the metrics is added for.
	 * @param name
	 *            : the name of the metrics.
	 * @return the added metrics.
	 */
	public static final Histogram histogram(Class<?> clazz, String name) {
		return registry().histogram(metricName(clazz, name));
	}

	/**
	 * Creates and adds a histogram to registry.
	 *
	 * @param clazz
	 *            : the class that the metrics is added for.
	 * @param name
	 *            : the name of the metrics.
	 * @param scope
	 *            : the scope of the metrics.
	 *
	 * @return the added metrics.
	 */
	public static final Histogram histogram(Class<?> clazz, String name, String scope) {
		return registry().histogram(metricName(clazz, name, scope));
	}
}

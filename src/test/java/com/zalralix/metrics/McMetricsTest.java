/*
 * Tests the shared metrics registry through the static McMetrics API: naming, typing,
 * registration, JMX visibility and CSV reporting. All tests share one static registry, so the
 * After method empties it to keep names from clashing between tests. The CSV tests read the
 * reporter's files through lines(). They either poll until a row appears or count lines right
 * after a stop.
 */
package com.zalralix.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.Clock;
import com.codahale.metrics.Counter;
import com.zalralix.metrics.McMetrics.ReporterId;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class McMetricsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Without this, a name left by one test would make a later register call throw or would change
	 * what another test reads.
	 */
	@After
	public void clear() {
		McMetrics.removeAllMetrics();
	}

	static List<String> lines(File file) throws Exception {
		// A missing file reads as zero lines, so polling loops and size checks before the first
		// report do not throw.
		return file.exists() ? Files.readAllLines(file.toPath()) : List.of();
	}

	@Test
	public void namedMetricsAreSharedAndTyped() {
		// The key is the simple class name followed by each name, joined with dots, here
		// "McMetricsTest.hits.web".
		Counter counter = McMetrics.counter(McMetricsTest.class, "hits", "web");
		assertSame(counter, McMetrics.counter(McMetricsTest.class, "hits", "web"));
		assertSame(counter, McMetrics.registry().getCounters().get("McMetricsTest.hits.web"));
		// The name already holds a Counter, so asking for a Timer under it is expected to fail
		// rather than return a different type.
		assertThrows(IllegalArgumentException.class, () -> McMetrics.timer(McMetricsTest.class, "hits", "web"));
	}

	@Test
	public void oneInstanceWithUserTimeClock() {
		assertSame(McMetrics.get(), McMetrics.get());
		assertTrue(McMetrics.clock() instanceof Clock.UserTimeClock);
	}

	@Test
	public void metricNameSkipsNullAndEmptyNames() {
		assertEquals("McMetricsTest.bar.baz", McMetrics.metricName(McMetricsTest.class, "bar", "baz"));
		// Null and empty parts are dropped, so no empty segments or doubled dots appear in the
		// name.
		assertEquals("McMetricsTest.bar", McMetrics.metricName(McMetricsTest.class, "bar", null, ""));
	}

	@Test
	public void registerRefusesASecondMetricButScopedRegisterReplaces() {
		Counter first = McMetrics.register(McMetricsTest.class, "own", new Counter());
		assertSame(first, McMetrics.registry().getCounters().get("McMetricsTest.own"));
		assertThrows(IllegalArgumentException.class, () -> McMetrics.register(McMetricsTest.class, "own", new Counter()));

		// The form with the extra name part replaces an existing metric instead of refusing it.
		Counter old = McMetrics.register(McMetricsTest.class, "own", "s", new Counter());
		Counter replacement = McMetrics.register(McMetricsTest.class, "own", "s", new Counter());
		assertNotSame(old, replacement);
		assertSame(replacement, McMetrics.registry().getCounters().get("McMetricsTest.own.s"));
	}

	@Test
	public void metricsAreSeenOverJmxUntilRemoved() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("metrics", "name", "McMetricsTest.jmx");
		McMetrics.meter(McMetricsTest.class, "jmx").mark(3);
		// The meter's count is read back from JMX as a Long attribute named "Count".
		assertEquals(3L, server.getAttribute(name, "Count"));

		McMetrics.removeAllMetrics();
		assertTrue(McMetrics.registry().getMetrics().isEmpty());
		assertFalse(server.isRegistered(name));
	}

	@Test
	public void csvReporterWritesEachPeriod() throws Exception {
		McMetrics.counter(McMetricsTest.class, "csv").inc(7);
		File file = new File(folder.getRoot(), "McMetricsTest.csv.csv");
		ReporterId id = McMetrics.get().startCsvReporter(folder.getRoot(), 50, TimeUnit.MILLISECONDS);
		try {
			// The ten-second deadline keeps a reporter that never writes from hanging the test;
			// the assert then fails instead.
			long end = System.currentTimeMillis() + 10_000;
			// Two lines mean the header plus the first data row.
			while (lines(file).size() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertTrue(lines(file).get(1).endsWith(",7"));
		} finally {
			// Stopping in finally keeps the 50 ms reporter from running on into later tests if the
			// assert fails.
			McMetrics.get().stopReporter(id);
		}
	}

	@Test
	public void stopReporterWritesOneFinalReportOnce() throws Exception {
		McMetrics.histogram(McMetricsTest.class, "stop").update(5);
		File file = new File(folder.getRoot(), "McMetricsTest.stop.csv");
		// A one-hour period means no scheduled report runs during the test, so any output comes
		// from the stop.
		ReporterId id = McMetrics.get().startCsvReporter(folder.getRoot(), 1, TimeUnit.HOURS);
		assertEquals(0, lines(file).size());

		McMetrics.get().stopReporter(id);
		// The stop writes the header and one data row.
		assertEquals(2, lines(file).size());
		McMetrics.get().stopReporter(id);
		// A second stop of the same id adds nothing.
		assertEquals(2, lines(file).size());
	}
}

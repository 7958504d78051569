/*
 * Tests how stopping reporters ends both the JMX exposure and the CSV output, inside one JVM and
 * across a child JVM. The stop test checks that a metric is visible over JMX and then is not after
 * the stop. It also checks that stopping writes a final CSV row. The exit test starts this class's
 * main in a separate java process and reads the file that process leaves behind.
 */
package com.zalralix.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs in a JVM of its own: once every reporter is stopped, nothing public starts JMX again.
 */
public class McMetricsStopAllTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A caller that starts a CSV reporter and exits without stopping it.
	 *
	 * @param args
	 *            : the folder to write to.
	 */
	public static void main(String[] args) {
		McMetrics.counter(McMetricsStopAllTest.class, "exit").inc(4);
		McMetrics.get().startCsvReporter(new File(args[0]), 1, TimeUnit.HOURS);
	}

	@Test
	public void stopAllReportersStopsJmxAndCsv() throws Exception {
		ObjectName name = new ObjectName("metrics", "name", "McMetricsStopAllTest.all");
		McMetrics.counter(McMetricsStopAllTest.class, "all").inc(2);
		McMetrics.get().startCsvReporter(folder.getRoot(), 1, TimeUnit.HOURS);
		// The counter is expected to be visible over JMX before any stop.
		assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(name));

		McMetrics.get().stopAllReporters();
		assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
		// Index 0 is the CSV header, so index 1 is the row written when the reporter stopped,
		// holding the count 2.
		assertTrue(McMetricsTest.lines(new File(folder.getRoot(), "McMetricsStopAllTest.all.csv")).get(1).endsWith(",2"));
	}

	@Test
	public void reportersAreStoppedAtJvmExit() throws Exception {
		// The child process uses the same java binary and classpath, so it can load this class as
		// its main.
		String java = System.getProperty("java.home") + "/bin/java";
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				McMetricsStopAllTest.class.getName(), folder.getRoot().getPath()).inheritIO().start();
		// Exit code 0 means main returned and the JVM shut down normally.
		assertEquals(0, process.waitFor());
		// With a one-hour period no scheduled report could run in the short child process, so a
		// row ending in ",4" must have been written as the JVM exited.
		assertTrue(McMetricsTest.lines(new File(folder.getRoot(), "McMetricsStopAllTest.exit.csv")).get(1).endsWith(",4"));
	}
}

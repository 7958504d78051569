import com.codahale.metrics.Counter;
import com.codahale.metrics.Timer;
import com.zalralix.metrics.McMetrics;
import com.zalralix.metrics.McMetrics.ReporterId;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * What a caller writes: updates a counter and a timer, writes them to CSV files in the folder
 * named on the command line, stops the reporter by its id and prints each file.
 */
public class CsvExample {
	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		dir.mkdirs();
		Counter jobs = McMetrics.counter(CsvExample.class, "jobs");
		Timer work = McMetrics.timer(CsvExample.class, "work");
		ReporterId id = McMetrics.get().startCsvReporter(dir, 1, TimeUnit.MINUTES);
		for (int i = 0; i < 3; i++) {
			try (Timer.Context context = work.time()) {
				jobs.inc();
				Thread.sleep(10);
			}
		}
		// Stopping writes one final report.
		McMetrics.get().stopReporter(id);
		for (File file : dir.listFiles()) {
			System.out.println("== " + file);
			System.out.print(Files.readString(file.toPath()));
		}
	}
}

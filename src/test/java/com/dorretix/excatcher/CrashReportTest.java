package com.dorretix.excatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppHost;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void uncaughtExceptionIsStoredAndUploadedAtTheNextStart() {
		AppHost.launch(null);
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof OnlineStacktraceExceptionHandler);
		handler.uncaughtException(new Thread("worker"), new IllegalStateException("crash for the report"));

		AppHost.launch(null);
		assertTrue(AppHost.idleUntil(() -> report() != null, 10000));
		Map<String, String> report = report();
		assertEquals("true", report.get("uncaught"));
		assertEquals("com.dorretix.mgc", report.get("package_name"));
		assertEquals("1.34.1315", report.get("package_version"));
		assertTrue(report.get("stacktrace").startsWith("java.lang.IllegalStateException: crash for the report"));
	}

	private static Map<String, String> report() {
		for (Map<String, String> report : StandIns.crashReports()) {
			if (String.valueOf(report.get("stacktrace")).contains("crash for the report")) {
				return report;
			}
		}
		return null;
	}
}

/*
 * Stands in for the Android system that hosts the app (it is not rebuilt): under Robolectric it
 * starts the stand-in servers, starts the manifest's launcher activity, creates ConnectionService
 * and binds it the way Android binds an in-process service, delivers the service starts, and
 * prints what the screen shows. It is the start command (README) and the tests' way in.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorretix.mgc.service.ConnectionService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	private static ServiceController<ConnectionService> service;

	/** The start command: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false */
	@Test
	public void run() {
		Activity activity = launch(null).get();
		idleFor(3000);
		System.out.println(String.join("\n", screen(activity)));
	}

	/**
	 * Starts the launcher activity of the manifest (with the given intent's data, if any) and the
	 * service it starts and binds.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> launch(Intent data) {
		StandIns.restartBalancer(); // every stand-in with its default settings
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (data != null) {
			launcher.setAction(data.getAction()).setData(data.getData());
		}
		service = Robolectric.buildService(ConnectionService.class);
		ComponentName name = new ComponentName(app, ConnectionService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent(app, ConnectionService.class)));
		try {
			Class<T> type = (Class<T>) Class.forName(launcher.getComponent().getClassName());
			// as on Android, the service the launcher starts is created after the launch, before the binding arrives
			ActivityController<T> controller = Robolectric.buildActivity(type, launcher).create().start().postCreate(null).resume();
			service.create();
			controller.visible().topActivityResumed(true);
			deliverServiceStarts();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static ConnectionService service() {
		return service.get();
	}

	/** Hands the startService calls made so far to the running service, as Android does. */
	public static void deliverServiceStarts() {
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (started.getComponent() != null && started.getComponent().getClassName().equals(ConnectionService.class.getName())) {
				service.withIntent(started).startCommand(0, 1);
			}
		}
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	public static void idleFor(long millis) {
		idleUntil(() -> false, millis);
	}

	/** The texts shown: the activity's views, then the latest dialog's, if one is showing. */
	public static List<String> screen(Activity activity) {
		List<String> lines = new ArrayList<>();
		lines.add("[" + activity.getTitle() + "]");
		collect(activity.getWindow().getDecorView(), lines);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			lines.add("[dialog]");
			collect(dialog.getWindow().getDecorView(), lines);
		}
		return lines;
	}

	private static void collect(View view, List<String> lines) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			lines.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), lines);
			}
		}
	}
}

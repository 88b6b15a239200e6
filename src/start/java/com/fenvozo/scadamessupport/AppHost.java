/*
 * Keeps its own back stack of activity controllers and drives their lifecycle by hand. settle
 * idles the main looper, closes finishing activities and delivers their results, builds whatever
 * the top activity asked to start, and runs one queued service. It repeats until a pass changes
 * nothing. launch, rotate and back each end with settle, and waitFor keeps settling until a
 * condition holds. The constructor clears the app's static singletons, so build one AppHost per
 * run before launching anything.
 */
package com.fenvozo.scadamessupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric the way a phone's system would: it launches the launcher
 * activity, builds each activity the app starts and hands results back to the one that asked for
 * them, runs each started service, and idles the main looper so posted work and broadcasts are
 * delivered.
 */
public class AppHost {

	/**
	 * One back-stack entry: the controller driving the activity, the intent that started it, and
	 * its request code. A request code of -1 means no result is sent back when the activity
	 * finishes.
	 */
	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	private final List<Screen> stack = new ArrayList<Screen>();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every activity instance built, in order; a rotation adds the recreated instance as a new
	 * entry.
	 */
	private final List<Activity> shown = new ArrayList<Activity>();

	/** A new phone runs the app in a new process: static state starts afresh. */
	public AppHost() {
		// Static fields survive between runs in one JVM, so each one is reset by reflection to its
		// starting value. A renamed or removed field makes construction throw
		// IllegalStateException.
		setStatic("com.fenvozo.scadamessupport.api.CaseManagerAPI", "_sharedInstance", null);
		setStatic("com.fenvozo.scadamessupport.data.DatabaseHelper", "mInstance", null);
		setStatic("com.fenvozo.scadamessupport.utilities.CaseManagerHelper", "imageManager", null);
		setStatic("com.fenvozo.scadamessupport.utilities.CaseManagerHelper", "mIsUserLoggedIn", false);
		setStatic("com.fenvozo.scadamessupport.utilities.CaseManagerHelper", "mIsUserInSupport", true);
		setStatic("com.fenvozo.scadamessupport.utilities.CaseManagerHelper", "_storedBundle", null);
		setStatic("com.fenvozo.scadamessupport.services.SyncService", "DAYS", null);
		setStatic("com.fenvozo.scadamessupport.services.SyncService", "isComplete", false);
		setStatic("android.support.v4.content.LocalBroadcastManager", "mInstance", null);
	}

	private static void setStatic(String className, String fieldName, Object value) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Launches the app from its launcher intent and settles. */
	public Activity launch() {
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts an activity from outside the app (a launcher or a notification) and settles. */
	public Activity launch(Intent intent) {
		// A request code of -1 marks a start from outside the app, so no result is delivered when
		// that activity finishes.
		open(intent, -1);
		settle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Every activity shown so far, in order. */
	public List<Activity> shown() {
		return shown;
	}

	/** Turns the phone: the top activity is made anew from its saved state, and settles. */
	public Activity rotate() {
		ActivityController<? extends Activity> controller = stack.get(stack.size() - 1).controller;
		// recreate builds a new instance from the saved state; the controller then yields that new
		// instance, and it is recorded in shown.
		controller.recreate();
		shown.add(controller.get());
		settle();
		return top();
	}

	/** Presses the device's Back key on the top activity and settles. */
	public void back() {
		// A key-down and a key-up are both sent because an activity acts on Back when the key is
		// released after it saw the press.
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** Idles the main looper and runs started activities and services until nothing is left. */
	public void settle() {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			// The non-short-circuit | runs all three steps on every pass. The loop ends only after
			// a pass in which none of them changed anything.
			busy = finishActivities() | startActivities() | startServices();
		}
	}

	/** Settles repeatedly until the condition holds (work from other threads arrives late). */
	public void waitFor(Callable<Boolean> condition) {
		// Twenty seconds of real time; after that the wait fails with an AssertionError naming the
		// top activity.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				settle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting on " + top());
				}
				// the phone's clock goes on while the app waits
				Thread.sleep(20);
				// The real sleep gives background threads time to finish. The looper's clock is
				// paused, so it is moved on 50 ms each round to fire delayed posts.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
		} catch (AssertionError e) {
			// Assertion failures pass through unwrapped so the caller sees its own message;
			// anything else the condition throws is wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for the top activity to be of the given class and returns it. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitForScreen(final Class<T> type) {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return type.isInstance(top());
			}
		});
		return (T) top();
	}

	/** Draws the activity's window into a PNG file. */
	public static void snapshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		// A window that was never laid out reports 0, so 480 by 800 is used. In either case the
		// view tree is measured and laid out at exactly that size before drawing.
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		if (!stack.isEmpty()) {
			// The current top is paused and stopped before the next activity is created, the same
			// order the system uses when one activity covers another.
			stack.get(stack.size() - 1).controller.pause().stop();
		}
		try {
			// The intent must name its component class explicitly, because that name is the only
			// way the class is found.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			// The entry goes on the stack before setup, so the new activity is already top if its
			// creation starts or finishes anything.
			stack.add(new Screen(controller, intent, requestCode));
			controller.setup();
			shown.add(controller.get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no activity for " + intent, e);
		}
	}

	private boolean startActivities() {
		if (stack.isEmpty()) {
			return false;
		}
		// Only the top activity's starts are read. A plain startActivity arrives here with request
		// code -1.
		IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
		if (started == null) {
			return false;
		}
		// The same start is also taken off the application's record, so that record does not keep
		// it.
		shadowOf(app).getNextStartedActivity();
		if (started.intent.getComponent() == null) {
			// an outside app's screen (a browser, a mail client): nothing of this app runs
			return true;
		}
		open(started.intent, started.requestCode);
		return true;
	}

	private boolean finishActivities() {
		boolean changed = false;
		// Walking from the top down keeps the lower indexes valid after a removal.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen screen = stack.get(i);
			Activity activity = screen.controller.get();
			if (!activity.isFinishing()) {
				continue;
			}
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			screen.controller.pause().stop().destroy();
			changed = true;
			if (wasTop && !stack.isEmpty()) {
				Screen below = stack.get(stack.size() - 1);
				// Only a start that asked for a result (code 0 or more) gets one. The finished
				// activity's starting intent lets the shadow match the result to the request code
				// it was started with.
				if (screen.requestCode >= 0) {
					shadowOf(below.controller.get()).receiveResult(screen.intent,
							shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				}
				// If the activity below is finishing too, it is not resumed; the loop reaches it
				// next and removes it as well.
				if (!below.controller.get().isFinishing()) {
					below.controller.restart().resume();
				}
			}
		}
		return changed;
	}

	private boolean startServices() {
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			return false;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
			Service service = controller.get();
			// An IntentService's handler is called directly on this thread, so its work is done
			// when this call returns. Any other service gets a single start command with flags 0
			// and start id 1.
			if (service instanceof IntentService) {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				controller.startCommand(0, 1);
			}
			// Each start builds, runs and destroys its own service instance, so no service stays
			// alive between starts.
			controller.destroy();
		} catch (Exception e) {
			throw new IllegalStateException("service failed: " + intent, e);
		}
		return true;
	}
}

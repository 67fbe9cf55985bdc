package com.belsarex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Test helper: reaches the stand-in server (one copy in the JVM, loaded by the system class
 * loader, not by Robolectric's sandbox) and waits for the app's background work.
 */
final class StandIn {

	/** Starts the stand-in server once and clears its state. */
	static void reset() {
		call("start");
		call("reset");
	}

	/** Calls a public static method of standin.StandInServer. */
	static Object call(String name, Object... args) {
		try {
			Class<?> server = ClassLoader.getSystemClassLoader().loadClass("standin.StandInServer");
			for (Method m : server.getMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					return m.invoke(null, args);
				}
			}
			throw new IllegalArgumentException("no method " + name);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}

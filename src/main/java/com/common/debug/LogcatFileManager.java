package com.common.debug;

/**
 * Keeps the app's logcat capture to a file. Nothing in the app starts a capture, so stop() has
 * none to end; MyApp.onTerminate calls it.
 */
public class LogcatFileManager {
	private static LogcatFileManager INSTANCE;

	public static synchronized LogcatFileManager getInstance() {
		if (INSTANCE == null)
			INSTANCE = new LogcatFileManager();
		return INSTANCE;
	}

	public void stop() {
	}
}

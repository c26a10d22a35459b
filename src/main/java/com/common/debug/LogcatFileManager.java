package com.common.debug;

/**
 * Keeps the app's logcat capture to a file. Nothing in the app starts a capture, so stop() has
 * none to end; MyApp.onTerminate calls it.
 */
public class LogcatFileManager {
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final LogcatFileManager INSTANCE = new LogcatFileManager();

	public static LogcatFileManager getInstance() {
		return INSTANCE;
	}

	public void stop() {
	}
}

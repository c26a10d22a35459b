package com.common.debug;

/** skeleton */
public class LogcatFileManager {
	private static final LogcatFileManager INSTANCE = new LogcatFileManager();
	public static LogcatFileManager getInstance() { return INSTANCE; }
	public void stop() { }
}

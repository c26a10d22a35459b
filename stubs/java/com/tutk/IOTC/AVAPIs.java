// Replacement of the camera vendor SDK's AV API, written from the app's callers: only its version (1.0.0.0).
package com.tutk.IOTC;

public class AVAPIs {
	public static int avGetAVApiVer() {
		return 0x01000000;
	}
}

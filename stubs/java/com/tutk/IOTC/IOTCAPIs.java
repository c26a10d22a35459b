// Replacement of the camera vendor SDK's session API, written from the app's callers: only its version (1.0.0.0).
package com.tutk.IOTC;

public class IOTCAPIs {
	public static int IOTC_Get_Version(int[] version) {
		version[0] = 0x01000000;
		return 0;
	}
}

// Replacement of the camera vendor SDK's IOCTRL message layouts, written from the app's callers
// (little-endian; layouts as in the project's GAPS.md 2a).
package com.tutk.IOTC;

import java.util.Arrays;

public class AVIOCTRLDEFs {

	public static class STimeDay {
		public int year;
		public byte month, day, hour, minute, second;
		private final byte[] mBytes;

		public STimeDay(byte[] data) {
			mBytes = Arrays.copyOf(data, 8);
			year = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
			month = data[2];
			day = data[3];
			hour = data[5];
			minute = data[6];
			second = data[7];
		}

		public byte[] toByteArray() {
			return mBytes.clone();
		}

		public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second) {
			byte[] b = new byte[8];
			Packet.putShort(b, 0, year);
			b[2] = (byte) month;
			b[3] = (byte) day;
			b[4] = (byte) wday;
			b[5] = (byte) hour;
			b[6] = (byte) minute;
			b[7] = (byte) second;
			return b;
		}
	}

	public static class SMsgAVIoctrlGetSupportStreamReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SStreamDef {
		public int channel;

		public SStreamDef(byte[] data) {
			channel = (data[2] & 0xFF) | (data[3] & 0xFF) << 8;
		}
	}

	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlTimeZone {
		public int nGMTDiff;

		public SMsgAVIoctrlTimeZone(byte[] data) {
			nGMTDiff = Packet.byteArrayToInt_Little(data, 8);
		}

		public static byte[] parseContent() {
			byte[] b = new byte[268];
			Packet.putInt(b, 0, b.length);
			return b;
		}
	}

	public static class SMsgAVIoctrlGetMonthRecordReq {
		public static byte[] parseContent(int channel, short year, short month) {
			byte[] b = new byte[8];
			Packet.putInt(b, 0, channel);
			Packet.putShort(b, 4, year);
			Packet.putShort(b, 6, month);
			return b;
		}
	}

	public static class SMsgAVIoctrlGetMonthRecordResp {
		public int channel;
		public int month_record_info;

		public SMsgAVIoctrlGetMonthRecordResp(byte[] data) {
			channel = Packet.byteArrayToInt_Little(data, 0);
			month_record_info = Packet.byteArrayToInt_Little(data, 4);
		}
	}

	public static class SMsgAVIoctrlListRecordReq {
		public static byte[] parseContent(int channel, byte[] start, byte[] end) {
			byte[] b = new byte[24];
			Packet.putInt(b, 0, channel);
			System.arraycopy(start, 0, b, 4, 8);
			System.arraycopy(end, 0, b, 12, 8);
			return b;
		}
	}

	public static class SMsgAVIoctrlListRecordResp {
		public int endflag;
		public int count;

		public SMsgAVIoctrlListRecordResp(byte[] data) {
			endflag = data[9] & 0xFF;
			count = data[10] & 0xFF;
		}
	}

	public static class SMsgAVIoctrlRecordItem {
		public STimeDay begin_time;
		public STimeDay end_time;
		public int type;

		public SMsgAVIoctrlRecordItem(byte[] data, int offset) {
			begin_time = new STimeDay(Arrays.copyOfRange(data, offset, offset + 8));
			end_time = new STimeDay(Arrays.copyOfRange(data, offset + 8, offset + 16));
			type = Packet.byteArrayToInt_Little(data, offset + 16);
		}
	}

	public static class SMsgAVIoctrlPlayRecord {
		public static byte[] parseContent(int channel, int command, int param, byte[] time, byte endDay, byte endHour,
				byte endMinute, byte endSecond) {
			byte[] b = new byte[24];
			Packet.putInt(b, 0, channel);
			Packet.putInt(b, 4, command);
			Packet.putInt(b, 8, param);
			System.arraycopy(time, 0, b, 12, 8);
			b[20] = endDay;
			b[21] = endHour;
			b[22] = endMinute;
			b[23] = endSecond;
			return b;
		}
	}

	public static class SMsgAVIoctrlPtzCmd {
		public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
			return new byte[] { control, speed, point, limit, aux, channel, 0, 0 };
		}
	}
}

/*
 * Packs hours, minutes and seconds into four bytes, and back: hours take bytes 0 and 1 low byte
 * first, minutes byte 2 and seconds byte 3. Both directions also store the parts in the instance
 * fields, so an instance keeps the last converted time.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVTimeFormatter  extends AVFormatter {


	
	Integer hrs = 0;
	Integer mins = 0;
	Integer secs = 0;
	
	public AVTimeFormatter(){
		
	}
	
	public AVTimeFormatter(int h, int m, int s)
	{
		hrs = h; mins = m; secs = s;
	}
	
	@Override
	public AVFormatterData dataFromAV(byte[] value) {
		AVFormatterData result = new AVFormatterData();
		hrs = (value[0] & 255) + (value[1] & 255) * 256;
		mins = value[2] & 255;
		secs = value[3] & 255;
		// Hours are padded to four characters, e.g. bytes {0x2C, 0x01, 5, 9} give " 300:05:09".
		result.value = String.format("%4d:%02d:%02d", hrs, mins, secs);
		return result;
	}

	@Override
	public byte[] allocAVFromFormatterData(AVFormatterData value) {	
		byte[] byteArray = new byte[4];
		// The trim strips the padding that "%4d" adds, so text from dataFromAV parses back.
		String[] parts = value.value.trim().split(":");
		hrs = new Integer(parts[0]); mins = new Integer(parts[1]); secs = new Integer(parts[2]);
		byteArray[0] =  (byte)(hrs & 0xFF);
		byteArray[1] =  (byte)((hrs/256) & 0xFF);
		byteArray[2] =  (byte)(mins & 0xFF);
		byteArray[3] =  (byte)(secs & 0xFF);
		return byteArray;
	}
}

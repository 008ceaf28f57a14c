/*
 * Converts a two-byte record, an on/off byte followed by one unsigned value byte, to a numeric
 * string with an enabled or disabled flag, and back.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVTwoCharBooleanFormatter extends AVFormatter {

	@Override
	public AVFormatterData dataFromStrings2(String value, String bOn) {
        AVFormatterData result = new AVFormatterData();
        result.value = value;
        result.flags = bOn.equals("true") ? AVFlagEnabled : AVFlagDisabled;
        return result;
	}

	@Override
	public AVFormatterData dataFromAV(byte[] value) {
	  int lsb;
	  long msb;
	  AVFormatterData objAVData = new AVFormatterData();
	  lsb = 0;
	  msb = 0;
	  if(value != null){
		  // Any nonzero first byte, negative ones included, counts as enabled; a null array yields
		  // "0" and disabled.
		  lsb = value[0];
		  msb = value[1] & 0xFF;
	  }
	  objAVData.value = String.format("%d", msb);

	  objAVData.flags = lsb != 0 ? AVFlagEnabled : AVFlagDisabled;
	  return objAVData;
	}

	@Override
	public byte [] allocAVFromFormatterData(AVFormatterData value) {
		//Doesn't handle overflows in value field.
		byte[] resultArray = new byte[2];
		// Only flags exactly equal to AVFlagEnabled write 1.
		resultArray[0] = (byte)(value.flags == AVFlagEnabled ? 1 : 0);
		Integer result;
		try{
			result = new Integer(value.value);
		} catch (NumberFormatException e) {
			result = 0;
		}
		// Text that is not an integer is stored as 0, and only the low eight bits are kept, e.g.
		// 300 becomes 44.
		resultArray[1] = (byte)(result & 0xFF);

		return resultArray;
	}

}

/*
 * Maps a two-byte record, a gear index followed by one unsigned value byte, to a numeric string
 * and a flag code, and back. Gear 1 becomes flag 2, gear 2 becomes flag 4 and every other gear
 * becomes flag 1. allocAVFromFormatterData reverses this and writes 0 for flag 1 or any unknown
 * flag.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVTwoCharGearFormatter extends AVFormatter {

	
	@Override
	public AVFormatterData dataFromStrings2(String value, String gear) {
		AVFormatterData result = new AVFormatterData();
        result.value = value;
        // Integer.parseInt throws NumberFormatException on non-numeric gear text, and nothing here
        // catches it.
        switch(Integer.parseInt(gear)){
        case 1:
            result.flags = 2;
            break;
        case 2:
            result.flags = 4;
            break;
        default:
            result.flags = 1;
        }
        return result;
	}

	@Override
	public AVFormatterData dataFromAV(byte[] value) {
      int gear;
      long msb;
      AVFormatterData objAVData = new AVFormatterData();
      gear = 0;
      msb = 0;
      if(value != null){
    	  gear = value[0];
          msb = value[1] & 0xFF;
      }
      objAVData.value = String.format("%d", msb);
      
      // Same mapping as dataFromStrings2, e.g. a first byte of 2 gives flag 4; a null array gives
      // "0" and flag 1.
      objAVData.flags = gear != 0 ? (gear == 1 ? 2 : 4) : 1;
      
      return objAVData;
      
	}
	
	@Override
	public byte [] allocAVFromFormatterData(AVFormatterData value) {
		Integer intValue;
		byte[] byteArray = new byte[2];
		if(value.flags == 2)
			byteArray[0] =  1;
		else if(value.flags == 4)
			byteArray[0] =  2;
		else
			byteArray[0] =  0;
		intValue = new Integer(value.value);
		// Only the low eight bits of the value are stored, e.g. 260 is written as 4.
		byteArray[1] =  (byte)(intValue & 0xFF);
		return byteArray;
	}

}

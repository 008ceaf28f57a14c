/*
 * Converts a three-byte record to a numeric string plus two flags, and back. Byte 0 holds an
 * enable bit (bit 0) and a timer-versus-EGT mode bit (bit 1). Bytes 1 and 2 hold a 16-bit value,
 * low byte first. dataFromStrings3 builds the same flag pair from text, so its result can go
 * straight to allocAVFromFormatterData.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVThreeCharTurboFormatter extends AVFormatter {

  public AVFormatterData dataFromStrings3(String value, String bOn, String mode) {
    AVFormatterData result = new AVFormatterData();
    result.value = value;
    result.flags = bOn.equals("true") ? AVFlagEnabled : AVFlagDisabled;
    result.flags |= mode.equals("1") ? AVFlagTimerBased : AVFlagEGTBased;
    return result;
  }
	
  public AVFormatterData dataFromAV(byte[] value) {
	  long ulLongValue,ul1;
	  AVFormatterData objAVData = new AVFormatterData();
	  ulLongValue = 0;
	  ul1 = 1;
	  if(value != null){
		  // bytes 1..2 hold the value, least significant first
		  for( int i = 1; i < 3; i++ ){
			  // Example: bytes {3, 0x10, 0x02} give 16 + 2*256 = 528, enabled and timer-based.
			  ulLongValue =  ulLongValue + (ul1 * (long)(value[i] & 0xFF));
			  ul1 = ul1 * 256L;
		  }
	  }
	  objAVData.value = String.format("%d", ulLongValue);
	  objAVData.flags = (value != null && (value[0] & 1) == 1) ? AVFlagEnabled : AVFlagDisabled;
	  objAVData.flags |= (value != null && (value[0] & 2) == 2) ? AVFlagTimerBased : AVFlagEGTBased;
	  return objAVData;
  }
  
  public byte [] allocAVFromFormatterData(AVFormatterData value) {
	  byte[] byteArray = new byte[3];
	  
	  byteArray[0] = (byte) ((value.flags & AVFlagEnabled) == AVFlagEnabled ? 1 : 0);
	  byteArray[0] |= (byte) ((value.flags & AVFlagTimerBased) == AVFlagTimerBased ? 2 : 0 );
	  Integer iValue = new Integer(value.value);
	  for(int i = 0; i<2;i++){
		  // Writes the low byte first to match the decode loop, so 528 becomes 16 then 2; bits
		  // above 65535 are dropped.
		  byteArray[i+1] = (byte) (iValue % 256);
		  iValue = iValue.intValue()/256;
	  }
	  return byteArray;
  }
}

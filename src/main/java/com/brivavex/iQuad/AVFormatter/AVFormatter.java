/*
 * Base for converters between raw byte values and display data. Subclasses override only the
 * conversions they support, and the base versions return null, so callers must check for null.
 * offset, multiplyFactor and decimalDigits default to 0, 1 and 0.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVFormatter
{
    public Float offset;
    public Float multiplyFactor;
    public Integer decimalDigits;
    
    /**
     * Each flag is a separate bit.
     */
    public static final int AVFlagDisabled          = 0x01;
    public static final int AVFlagEnabled           = 0x02;
    public static final int AVFlagHalfEnabled       = 0x04;
    public static final int AVFlagEGTBased          = 0x08;
    public static final int AVFlagTimerBased        = 0x10;

    public AVFormatter()
    {
        offset = new Float(0.0f);
        multiplyFactor = new Float(1.0f);		
        decimalDigits = new Integer(0);		
    }
    
    public AVFormatterData dataFromAV (byte[] data)
    {
        return null;
    }

    public AVFormatterData dataFromStrings2 (String value1, String value2)
    {
        return null;
    }

    public AVFormatterData dataFromStrings3 (String value1, String value2, String value3)
    {
        return null;
    }

    public byte[] allocAVFromFormatterData(AVFormatterData data)
    {
        return null;
    }
}

/*
 * Pairs an AVFormatterType with scale, offset and digit settings; it overrides no conversion, so
 * its conversion methods return null.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVFormatterParameter extends AVFormatter
{
	public AVFormatterType type;
    
    public AVFormatterParameter(AVFormatterType type,  float multFactor, float offset, Integer decimalDigits)
    {
        this.type = type;
        this.multiplyFactor = multFactor;
        this.offset = offset;
        this.decimalDigits = decimalDigits;
    }
}

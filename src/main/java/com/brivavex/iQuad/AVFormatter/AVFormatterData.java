/*
 * Result passed between formatters and callers: value starts as "0", fValue as 0, flags as 0 and
 * additionalData as null.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVFormatterData
{
    public int flags;
    public String value;
    public Float fValue;
    public Object additionalData;

    public AVFormatterData()
    {
        value = "0";
        fValue = new Float(0.0f);
    }
}

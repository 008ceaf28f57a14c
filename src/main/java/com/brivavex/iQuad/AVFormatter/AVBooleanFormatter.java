/*
 * Reads the first four bytes as a little-endian unsigned number and reports only a flag: zero
 * gives AVFlagDisabled, and any other value gives AVFlagEnabled.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVBooleanFormatter extends AVFormatter
{
    public AVFormatterData dataFromAV (byte[] data)
    {
        AVFormatterData vdata = new AVFormatterData();
        
        int i;
        int b;
        long val;
        
        for (b = i = 0, val = 0; i < 4; i++, b += 8)
            val += (data[i] & 0xffL) << b;

        if (val == 0)
            vdata.flags = AVFlagDisabled;
        else
            vdata.flags = AVFlagEnabled;
        
        vdata.value = "Refer to flags.";
        
        return vdata;
    }
}

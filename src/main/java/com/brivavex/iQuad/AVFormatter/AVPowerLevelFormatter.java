/*
 * Reads a four-byte little-endian value: bit 0 sets the flag, and the whole number becomes both
 * value and fValue.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVPowerLevelFormatter extends AVFormatter
{
    public AVFormatterData dataFromAV (byte[] data)
    {
        AVFormatterData vdata = new AVFormatterData();

        int b;
        int i;
        long val;

        for (b = i = 0, val = 0; i < 4; i++, b += 8) {
            val += (data[i] & 0xffL) << b;
        }

        // 3 gives enabled and 2 gives disabled; both are printed as they are.
        if ((val & 0x01) == 1) {
            vdata.flags = AVFlagEnabled;
        } else {
            vdata.flags = AVFlagDisabled;
        }

        vdata.value = String.format("%d", val);
        vdata.fValue = new Float(val);

        return vdata;
    }
}

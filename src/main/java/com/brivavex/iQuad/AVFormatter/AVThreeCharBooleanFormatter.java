/*
 * Handles a three-byte record: byte 0 is a flag, with any nonzero value meaning enabled, and bytes
 * 1-2 are a little-endian value printed with decimalDigits. It decodes either bytes or two
 * strings, and encodes back to bytes.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVThreeCharBooleanFormatter extends AVFormatter
{
    public AVThreeCharBooleanFormatter(Integer decimalDigits)
    {
        this.decimalDigits = decimalDigits;
    }

    public AVThreeCharBooleanFormatter(int decimalDigits)
    {
        this.decimalDigits = decimalDigits;
    }

    public AVFormatterData dataFromStrings2 (String value1, String value2)
    {
        AVFormatterData vdata = new AVFormatterData();

        vdata.value = value1;
        // Only the exact text "true" enables; value2 must not be null.
        if (value2.equals("true"))
            vdata.flags = AVFlagEnabled;
        else
            vdata.flags = AVFlagDisabled;

        return vdata;
    }

    public AVFormatterData dataFromAV (byte[] data)
    {
        AVFormatterData vdata = new AVFormatterData();

        byte flags = 0;
        long val = 0;
        int b;
        int i;

        // Null data decodes as 0 and disabled.
        if (data != null) {
            flags = data[0];

            for (b = 0, i = 1, val = 0; i < 3; i++, b += 8) {
                val += (data[i] & 0xff) << b;
            }
        }

        // Bytes {1, 0x2C, 0x01} with one digit give "300.0", enabled.
        vdata.value = String.format(String.format("%%.%df", decimalDigits), (double) val);

        if (flags != 0) {
            vdata.flags = AVFlagEnabled;
        } else {
            vdata.flags = AVFlagDisabled;
        }

        return vdata;
    }

    public byte[] allocAVFromFormatterData(AVFormatterData data)
    {
        byte[] av = new byte[3];
        Integer val;
        int i;

        // Byte 0 is 1 only when flags equals AVFlagEnabled exactly; combined flags write 0.
        av[0] = (byte)((data.flags == AVFlagEnabled) ? 1 : 0);

        try {
            // Only whole-number text parses, so "300.0" or empty text encodes as 0; 300 then
            // splits into 44 and 1.
            val = new Integer(data.value);
        } catch(NumberFormatException e) {
            val = 0;
        }

        for (i = 0; i < 2; i++)
        {
            av[i + 1] = (byte) (val % 256);
            val /= 256;
        }

        return av;	
    }
}

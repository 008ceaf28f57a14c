/*
 * Turns a four-byte little-endian gear code into a display label; data must hold at least four
 * bytes.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVGearFormatter extends AVFormatter
{        
    public AVFormatterData dataFromAV(byte[] data)
    {
            AVFormatterData vdata = new AVFormatterData();
            String value = null;
            long val;
            int b;
            int i;
            
            for (b = i = 0, val = 0; i < 4; i++, b += 8)
            {
                val += (data[i] & 0xffL) << b;
            }

            // Codes 4 and 5 both show "4", and 6 to 10 show one less (7 gives "6"). 0x10, 0xf0,
            // 0xf1 and 0xf2 map to R, P, N and L, and any other code prints as its number.
            if (val == 4 || val == 5)
                value = "4";
            else if (val >= 6 && val <= 10)
                value = String.format("%d", val - 1);
            else if (val == 0x10)
                value = "R";
            else if (val == 0xf0)
                value = "P";
            else if (val == 0xf1)
                value = "N";
            else if (val == 0xf2)
                value = "L";
            else
                value = String.format("%d", val);

            vdata.value = value;

            return vdata;	
    }
}

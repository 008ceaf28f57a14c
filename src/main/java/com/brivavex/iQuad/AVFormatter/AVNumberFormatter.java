/*
 * Scales a four-byte little-endian unsigned value linearly for display and reverses that scaling
 * when encoding back to bytes.
 */
package com.brivavex.iQuad.AVFormatter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class AVNumberFormatter extends AVFormatter
{        
    /**
     * The boxed and primitive constructors set the same three fields.
     */
    public AVNumberFormatter(Float offset, Float multFactor, Integer decimalDigits)
    {
        this.offset = offset;
        this.multiplyFactor = multFactor;
        this.decimalDigits = decimalDigits;
    }

    public AVNumberFormatter(double offset, double multFactor, int decimalDigits)
    {
        this.offset = (float)offset;
        this.multiplyFactor = (float)multFactor;
        this.decimalDigits = decimalDigits;
    }

    public AVFormatterData dataFromAV (byte[] data)
    {
        AVFormatterData vdata = new AVFormatterData();

        int b;
        int i;
        double fval;
        double val;

        for (b = i = 0, fval = 0; i < 4; i++, b += 8)
            fval += (data[i] & 0xffL) << b;

        // Example: raw 1234 with factor 0.1, offset 0 and one digit gives "123.4". The format uses
        // the default locale, so the text may carry a decimal comma.
        val = fval * multiplyFactor + offset;
        vdata.fValue = new Float(val);

        // Builds the pattern first, so 2 digits gives "%.2f".
        vdata.value = String.format(String.format("%%.%df", decimalDigits), val);

        return vdata;	
    }
    
    public byte[] allocAVFromFormatterData(AVFormatterData data)
    {
        byte[] av = new byte[4];
        double val;
        long lval;
        int i;

        try {
            val = Double.parseDouble(data.value);
        } catch(NumberFormatException e) {
            try {
                // fall back to the device locale's form, e.g. a decimal comma
                val = NumberFormat.getNumberInstance(Locale.getDefault()).parse(data.value).doubleValue();
            } catch(ParseException ex) {
                val = 0.0;
            }
        }

        // Undoes the display scaling in reverse order: subtract the offset, then divide by the
        // factor.
        val -= offset;
        val /= multiplyFactor;

        // The cast drops any fraction toward zero; 1234 then splits low byte first into 0xD2,
        // 0x04, 0, 0.
        lval = (long) val;

        for (i = 0; i < 4; i++)
        {
            av[i] = (byte) (lval % 256);
            lval /= 256;
        }

        return av;	
    }		
}

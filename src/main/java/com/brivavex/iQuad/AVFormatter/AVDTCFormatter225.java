/*
 * Decodes up to six two-byte codes, starting at byte 1, into strings like "P0123" and stores the
 * plain list in additionalData. value stays "0", and null data yields an empty list.
 */
package com.brivavex.iQuad.AVFormatter;

import java.util.ArrayList;

public class AVDTCFormatter225 extends AVFormatter
{
    public AVFormatterData dataFromAV (byte[] data)
    {
        AVFormatterData vdata = new AVFormatterData();

        String dtcPrefix = "P";
        int dtcDig1;
        int dtcDig2;
        int dtcDig3;
        int dtcDig4;

        ArrayList<Object> theDTCData = new ArrayList<Object>();
        int i, len;

        if (data != null) {
            // Byte 0 minus one, halved, gives the pair count: 7 means 3 codes read from bytes 1 to
            // 6, and anything below 3 gives none.
            len = (data[0] - 1) / 2;

            if (len >= 6) {
                len = 6;
            }

            for (i = 0; i < len; i++) {
                // Uses the same bit layout as AVDTCFormatter224: the top two bits choose P, C, B
                // or U, and the remaining nibbles give the four digits.
                if ((data[1 + i * 2] & 0xC0) == 0x00) {
                    dtcPrefix = "P";
                } else if ((data[1 + i * 2] & 0xC0) == 0x40) {
                    dtcPrefix = "C";
                } else if ((data[1 + i * 2] & 0xC0) == 0x80) {
                    dtcPrefix = "B";
                } else if ((data[1 + i * 2] & 0xC0) == 0xC0) {
                    dtcPrefix = "U";
                }

                dtcDig1 = ((data[1 + i * 2] & 0x30) / 16);
                dtcDig2 = (data[1 + i * 2] & 0x0F);
                dtcDig3 = ((data[2 + i * 2] & 0xF0) / 16);
                dtcDig4 = (data[2 + i * 2] & 0x0F);
                theDTCData.add(i, String.format("%s%d%d%d%d", dtcPrefix, dtcDig1, dtcDig2, dtcDig3, dtcDig4));
            }

        }

        vdata.additionalData = theDTCData;
        return vdata;
    }
}

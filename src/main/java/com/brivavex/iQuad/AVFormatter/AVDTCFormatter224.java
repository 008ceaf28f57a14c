/*
 * Decodes a packed code record. Byte 1 becomes the value text and byte 2 the reported count. From
 * byte 3, each two-byte pair becomes a five-character code such as "P0123", with at most five per
 * call. The codes and the count are stored in an AVDTCData224 in additionalData.
 */
package com.brivavex.iQuad.AVFormatter;

import java.util.ArrayList;

public class AVDTCFormatter224 extends AVFormatter
{
    public AVFormatterData dataFromAV (byte[] data)
    {
        AVFormatterData vdata = new AVFormatterData();

        String valueString = "0";
        String numberOfDTCReported = "0";
        String dtcPrefix = "P";
        int dtcDig1;
        int dtcDig2;
        int dtcDig3;
        int dtcDig4;

        ArrayList<Object> theDTCData = new ArrayList<Object>();
        int i, len;

        if (data != null) {
            valueString = Integer.toString(data[1]);
            numberOfDTCReported = Integer.toString(data[2]);

            // The count byte is signed, so values of 128 and above read as negative and decode no
            // codes; with up to five pairs, the array needs 3 + 2 × len bytes.
            len = data[2];

            if (data[2] >= 5) {
                len = 5;
            }

            for (i = 0; i < len; i++) {
                // The top two bits pick the letter. For the pair 0x41 0x05, 0x41 & 0xC0 is 0x40,
                // giving "C"; bits 5-4 give 0 and the low nibble gives 1; the next byte gives 0
                // and 5; the result is "C0105".
                if ((data[3 + i * 2] & 0xC0) == 0x00) {
                    dtcPrefix = "P";
                } else if ((data[3 + i * 2] & 0xC0) == 0x40) {
                    dtcPrefix = "C";
                } else if ((data[3 + i * 2] & 0xC0) == 0x80) {
                    dtcPrefix = "B";
                } else if ((data[3 + i * 2] & 0xC0) == 0xC0) {
                    dtcPrefix = "U";
                }
                dtcDig1 = ((data[3 + i * 2] & 0x30) / 16);
                dtcDig2 = (data[3 + i * 2] & 0x0F);
                dtcDig3 = ((data[3 + 1 + i * 2] & 0xF0) / 16);
                dtcDig4 = (data[3 + 1 + i * 2] & 0x0F);
                theDTCData.add(i, String.format("%s%d%d%d%d", dtcPrefix, dtcDig1, dtcDig2, dtcDig3, dtcDig4));

            }

        }

        AVDTCData224 additionalData = new AVDTCData224();

        vdata.value = valueString;
        additionalData.setDTCData(theDTCData);
        additionalData.numberOfDTCReported = numberOfDTCReported;
        vdata.additionalData = additionalData;

        return vdata;
    }
}

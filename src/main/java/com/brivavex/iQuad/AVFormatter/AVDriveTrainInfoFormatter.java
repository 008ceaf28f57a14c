/*
 * Converts a six-byte record in both directions. Byte 0 is a length, and bytes 1, 2 and 5 are
 * single-byte fields carried in an AVDriveTrainInfoData. Bytes 3-4 hold a little-endian count in
 * tenths, shown as value with one decimal. dataFromAV decodes the record, and
 * allocAVFromFormatterData rebuilds the bytes from value and additionalData.
 */
package com.brivavex.iQuad.AVFormatter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class AVDriveTrainInfoFormatter extends AVFormatter
{        
    public AVFormatterData dataFromAV(byte[] data)
    {
        AVFormatterData vdata = new AVFormatterData();

        byte numberOfCharacters = 0;
        byte transmissionID = 0;
        byte rearEndRatio = 0;
        byte vehicleSelection = 0;
        long tcval = 0;

        if (data != null) {
            // These are signed byte reads, so 0xFF becomes -1 in the Integer fields.
            numberOfCharacters = data[0];
            transmissionID = data[1];
            rearEndRatio = data[2];
            vehicleSelection = data[5];

            int b = 0;
            int i;
            for (b = i = 0, tcval = 0; i < 2; i++, b += 8) {
                // Bytes 3 and 4 come low byte first: 0x2C, 0x01 gives 300, shown as "30.0".
                tcval += (data[3 + i] & 0xff) << b;
            }
        }

        AVDriveTrainInfoData additionalData = new AVDriveTrainInfoData();

        additionalData.numberOfCharacters = (int)numberOfCharacters;
        additionalData.transmissionID = (int)transmissionID;
        additionalData.rearEndRatio = (int)rearEndRatio;
        additionalData.vehicleSelection = (int)vehicleSelection;
        vdata.additionalData = additionalData;

        vdata.value = String.format("%.1f", (((float)tcval) / 10.0));

        return vdata;
    }

    public byte[] allocAVFromFormatterData(AVFormatterData data)
    {
        // additionalData must be an AVDriveTrainInfoData, or the cast throws; if it is null,
        // reading its fields below fails.
        AVDriveTrainInfoData additionalData = (AVDriveTrainInfoData)(data.additionalData);
        byte[] av = new byte[6];
        int i;
        Float fval = null;
        double val = 0;
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());

        // Tries Java float syntax first, then the default locale's form, such as a decimal comma;
        // text that neither accepts encodes as zero.
        try {
            fval = new Float(data.value);
        } catch(NumberFormatException e) {
            try {
                Number num = format.parse(data.value);
                fval = num.floatValue();
            } catch(ParseException ex) {
                fval = new Float(0);
            }
        }

        val = fval.floatValue();

        val *= 10;

        for (i = 0; i < 2; i++) {
            // "30.0" becomes 300, so av[3] = 44; 300/256 leaves 1.17, whose int part gives av[4] =
            // 1.
            av[3 + i] = (byte) ((int)val % 256);
            val /= 256;
        }

        // The length byte is fixed at 6, and numberOfCharacters is not written back.
        av[0] = 6;
        av[1] = (byte)(additionalData.transmissionID.intValue() & 0x00FF);
        av[2] = (byte)(additionalData.rearEndRatio.intValue() & 0x00FF);
        av[5] = (byte)(additionalData.vehicleSelection.intValue() & 0x00FF);

        return av;
    }	
}

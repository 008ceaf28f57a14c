/*
 * Holds formatted codes that setDTCData copies in six at a time.
 */
package com.brivavex.iQuad.AVFormatter;

import java.util.ArrayList;

public class AVDTCData225
{
    public ArrayList<Object> DTCData;

    public ArrayList<Object> getDTCData() {
        return DTCData;
    }

    /**
     * The argument needs at least six elements, and each call inserts at indexes 0 to 5, ahead of
     * any earlier entries.
     */
    public void setDTCData(ArrayList<Object> data) {
        int i;
        for (i = 0; i < 6; i++) {
            DTCData.add(i, data.get(i));
        }
    }

    public AVDTCData225() {
        DTCData = new ArrayList<Object>();
    }
}

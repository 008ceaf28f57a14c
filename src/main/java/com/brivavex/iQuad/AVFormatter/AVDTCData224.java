/*
 * Holds the formatted code list and the reported count as text, both filled in by
 * AVDTCFormatter224; the count can be larger than the list.
 */
package com.brivavex.iQuad.AVFormatter;

import java.util.ArrayList;

public class AVDTCData224
{
    public String numberOfDTCReported;
    public ArrayList<Object> DTCData;

    public ArrayList<Object> getDTCData()
    {
        return DTCData;
    }

    public void setDTCData(ArrayList<Object> data)
    {
        DTCData = data;
    }

    public AVDTCData224()
    {
        DTCData = new ArrayList<Object>();
    }
}

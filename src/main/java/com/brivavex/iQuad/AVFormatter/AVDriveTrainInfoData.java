/*
 * Plain holder for the fields AVDriveTrainInfoFormatter decodes and encodes; each starts at zero.
 */
package com.brivavex.iQuad.AVFormatter;

public class AVDriveTrainInfoData
{
    public Integer numberOfCharacters = new Integer(0);
    public Integer transmissionID = new Integer(0);
    public Integer rearEndRatio = new Integer(0);
    public Integer vehicleSelection = new Integer(0);
}

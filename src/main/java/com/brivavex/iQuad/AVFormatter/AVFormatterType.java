/*
 * Lists the formatter kinds. The trailing numbers match each constant's ordinal, so inserting or
 * reordering constants shifts every later ordinal.
 */
package com.brivavex.iQuad.AVFormatter;

public enum AVFormatterType
{
    AVFormatterTypeSimple           , //  0
    AVFormatterTypeBoolean          , //  1
    AVFormatterTypeGear             , //  2
    AVFormatterTypePowerLevelFormatter, //  3
    AVFormatterTypeTwoCharBoolean   , //  4
    AVFormatterTypeTwoCharGear      , //  5
    AVFormatterTypeThreeCharBoolean , //  6
    AVFormatterTypeThreeCharTurbo   , //  7
    AVFormatterTypeDriveTrainInfo   , //  8
    AVFormatterTypeVehicleSpeed     , //  9
    AVFormatterTypeTime             , // 10
};

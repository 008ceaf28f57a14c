/*
 * Rescales a speed decoded by the number formatter by the ratio of current to stock tire size.
 * Both sizes are class-wide strings that the static setters replace, so a change affects every
 * instance on its next dataFromAV call. Each of the three numbers is parsed first with Float, then
 * with the default locale's number format, and falls back to 0 if both fail.
 */
package com.brivavex.iQuad.AVFormatter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class AVVehicleSpeedFormatter extends AVNumberFormatter {

	/**
	 * Both sizes default to "1", which gives a ratio of 1 and leaves speeds unchanged until they
	 * are set.
	 */
	public static String CURRENT_TIRE_SIZE = "1";
	public static String STOCK_TIRE_SIZE = "1";
       
    public static void setCurrentTireSize(String value) {
    	CURRENT_TIRE_SIZE = value;
    }

    public static void setStockTireSize(String value) {
        STOCK_TIRE_SIZE = value;
    }
    
    public static String getCurrentTireSize() {
    	return CURRENT_TIRE_SIZE;
    }

    public static String getStockTireSize() {
        return STOCK_TIRE_SIZE;
    }


	public AVVehicleSpeedFormatter(Float offset, Float multiplyFactor, Integer decimalDigits) {
		super(offset, multiplyFactor, decimalDigits);
		this.offset = offset;
		this.multiplyFactor = multiplyFactor;
		this.decimalDigits = decimalDigits;
	}
	
	public AVVehicleSpeedFormatter(double offset, double multiplyFactor, int decimalDigits) {
		super(offset, multiplyFactor, decimalDigits);
		this.offset = (float)offset;
		this.multiplyFactor = (float)multiplyFactor;
		this.decimalDigits = decimalDigits;
	}
	
	@Override
	public AVFormatterData dataFromAV(byte[] value) {
		AVFormatterData result = super.dataFromAV(value);
		Float current_tire_size;
		Float stock_tire_size;
		NumberFormat numberFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
		
		try{
			current_tire_size = new Float(CURRENT_TIRE_SIZE);
		} catch (NumberFormatException e){
			try{
				// fall back to locale-aware parsing
				current_tire_size = (Float) numberFormatter.parse(CURRENT_TIRE_SIZE).floatValue();
			} catch (ParseException p){
				current_tire_size = (Float)0.0f;
			}
		}
		try {
			stock_tire_size = new Float(STOCK_TIRE_SIZE);
		} catch (NumberFormatException e){
			try {
				stock_tire_size = (Float) numberFormatter.parse(STOCK_TIRE_SIZE).floatValue();
			} catch (ParseException p){
				stock_tire_size = (Float)0.0f;
			}
		}
		Float fValue;
		try{
			fValue = new Float(result.value);
		} catch (NumberFormatException nf){
			try{
				fValue = (Float)numberFormatter.parse(result.value).floatValue();
			} catch (ParseException e) {
				fValue = (Float)0.0f;
			}
		}
		// scale the speed by the ratio of current to stock tire size
		fValue = fValue * ( current_tire_size / stock_tire_size ); 
		result.fValue = new Float(fValue);
		
		String localFormat  = "";
		// Builds a pattern such as "%.2f" from decimalDigits, so the example above prints 55.00,
		// using the default locale's decimal separator.
		localFormat = String.format("%%.%df", decimalDigits );
		result.value =	String.format(localFormat, fValue);
		return result;
	}
}

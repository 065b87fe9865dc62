/*
 * Converts broadcast-encoded date and time fields read from a BitStream into GregorianCalendar
 * values. It also formats calendars as text and shifts a date by another calendar's clock fields.
 * getDate reads a 16-bit Modified Julian Date and then calls getTime for the six 4-bit decimal
 * digits that follow, so the stream must be positioned on the date field.
 */
package com.motorola.dtv.util;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateUtil {

	/**
	 * Worked example: mjd 45218 gives year 82, month 10 and day 6. Month is not 14 or 15, so k is
	 * 0 and the result is year 1982, month 9, which is passed as 8 because Calendar months are
	 * zero-based: 6 September 1982.
	 */
	public static GregorianCalendar getDate(BitStream bitStream) throws BitStreamException {
		//Modified Julian Date to GregorianCalendar Format
		int mjd = bitStream.getBits(16);
		int year = (int)((mjd - 15078.2)/365.25);
		int month = (int)((mjd - 14956.2 - (int)((int)(year)*365.25))/30.6001);
		int day = mjd - 14956 - (int)((int)(year)*365.25) - (int)(month * 30.6001);

		int k=0;
		// Month values 14 and 15 belong to January and February of the following year, so k moves
		// the year forward by one and the month back by 12.
		if (month == 14 || month == 15) { k=1; }

		year = 1900 + year + (int)(k);
		month = month - 1 - k * 12;

		GregorianCalendar time = getTime(bitStream);
		return new GregorianCalendar(year, month-1, day, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND));
	}

	/**
	 * Reads six 4-bit decimal digits as hh mm ss, so digits 1,2,3,4,5,6 give 12:34:56. The date
	 * fields are fixed at year 0, month 0, day 0 and carry no information, so callers should read
	 * only the clock fields.
	 */
	public static GregorianCalendar getTime(BitStream bitStream) throws BitStreamException {
		int times[] = new int[6];
		int hour, minute, second;
		for(int i=0;i<6;i++) {
			times[i] = bitStream.getBits(4);
		}
		hour = times[0]*10 + times[1];
		minute = times[2]*10 + times[3];
		second = times[4]*10 + times[5];
		return new GregorianCalendar(0, 0, 0, hour, minute, second);
	}

	/**
	 * Uses the same digit scheme as getTime with four digits, hh mm, and leaves seconds at zero.
	 */
	public static GregorianCalendar getTime4Digit(BitStream bitStream) throws BitStreamException {
		int times[] = new int[4];
		int hour, minute;
		for(int i=0;i<4;i++) {
			times[i] = bitStream.getBits(4);  
		}
		hour = times[0]*10 + times[1];
		minute = times[2]*10 + times[3];
		return new GregorianCalendar(0, 0, 0, hour, minute);
	}

    /**
     * Produces "HH:MM:SS DD/MM/YYYY" with two-digit padding; MONTH is zero-based, hence the +1.
     */
    public static String getPrintableDate(GregorianCalendar date) {
		return getPrintableTime(date) + " "
		+ (date.get(Calendar.DAY_OF_MONTH) < 10?"0":"")
		+ date.get(Calendar.DAY_OF_MONTH)
		+ "/"
		+ ((date.get(Calendar.MONTH) + 1) < 10 ? "0":"")
		+ (date.get(Calendar.MONTH) + 1)
		+ "/"
		+ date.get(Calendar.YEAR);
    }

    public static String getPrintableTime(GregorianCalendar date) {
		return
		  (date.get(Calendar.HOUR_OF_DAY) < 10 ? "0":"")
		+ date.get(Calendar.HOUR_OF_DAY)
		+ ":" 
		+ (date.get(Calendar.MINUTE) < 10 ? "0":"")
		+ date.get(Calendar.MINUTE)
		+ ":"
		+ (date.get(Calendar.SECOND) < 10 ? "0":"")
		+ date.get(Calendar.SECOND);
    }

    /**
     * Treats date2 as a duration: only its hour, minute and second fields are added to a clone of
     * date1, so date1 is left unchanged and date2's date fields are ignored.
     */
    public static GregorianCalendar addDates(GregorianCalendar date1, GregorianCalendar date2){
    	GregorianCalendar tmp = (GregorianCalendar) date1.clone();
    	tmp.add(Calendar.HOUR, date2.get(Calendar.HOUR_OF_DAY));
    	tmp.add(Calendar.MINUTE, date2.get(Calendar.MINUTE));
    	tmp.add(Calendar.SECOND, date2.get(Calendar.SECOND));
    	return tmp;
    }

    /**
     * Mirrors addDates with negated fields; Calendar.add carries borrows across day boundaries.
     */
    public static GregorianCalendar subtractDates(GregorianCalendar date1, GregorianCalendar date2){
      	GregorianCalendar tmp = (GregorianCalendar) date1.clone();
      	tmp.add(Calendar.HOUR, (date2.get(Calendar.HOUR_OF_DAY) * -1));
      	tmp.add(Calendar.MINUTE, (date2.get(Calendar.MINUTE) * -1));
      	tmp.add(Calendar.SECOND, (date2.get(Calendar.SECOND) * -1));
      	return tmp;
    }
}

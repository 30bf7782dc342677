/*
 * Holds a calendar time or a timespan as separate year-to-millisecond fields, with an optional
 * time-zone offset. It converts to and from Date, Calendar, a display string and a packed 64-bit
 * word. get64 packs the fields and sets a format marker in the top bits. set64 reads that marker
 * to choose between two bit layouts, each with a time and a timespan variant. toBytes and
 * fromBytes carry the word as 8 little-endian bytes, and Java serialization writes only those
 * bytes.
 */
package it.renmeto.utility;

import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class Time implements Serializable, Comparable<Object> {
    static final long serialVersionUID = 11513775L;

    /**
     * Month is 1 to 12, not the zero-based Calendar value; constructors and setters do not
     * range-check any field.
     */
    public short nYear;
    public byte nMonth;
    public byte nDay;
    public short nMillisecond;
    public byte nSecond;
    public byte nMinute;
    public byte nHour;
    public static final int LENGTH = 9;
    boolean bIsTimespan;

    private short nTimeZone;
    private boolean bUsingZone;

    public static Time CurrentTime()
    {
      Calendar cal = Calendar.getInstance();
      return new Time(cal.getTime());
    }

    public Time(short lYear, byte nMo, byte nDate, short nMilliSec, byte nSecond, byte nMinute, byte nHour)
    {
        this.nYear = lYear;
        this.nMonth = nMo;
        this.nDay = nDate;
        this.nMillisecond = nMilliSec;
        this.nSecond = nSecond;
        this.nMinute = nMinute;
        this.nHour = nHour;
        this.bIsTimespan = false;
    }

    /**
     * Narrowing casts keep only the low bits, so for example a month of 300 is stored as 44.
     */
    public Time(int lYear, int nMo, int nDate, int nMilliSec, int nSecond, int nMinute, int nHour)
    {
        this.nYear = (short)lYear;
        this.nMonth = (byte)nMo;
        this.nDay = (byte)nDate;
        this.nHour = (byte)nHour;
        this.nMinute = (byte)nMinute;
        this.nSecond = (byte)nSecond;
        this.nMillisecond = (short)nMilliSec;
        this.bIsTimespan = false;
    }

    /**
     * Leaves every field zero, so toString prints 00:00:00 with no date part.
     */
    public Time() 
    {

    }

    public Time(long t) {
        this(new Date(t));
    }

	public Time(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		this.nYear = (short) cal.get(Calendar.YEAR);
		this.nMonth = (byte) (cal.get(Calendar.MONTH) + 1);
		this.nDay = (byte) cal.get(Calendar.DAY_OF_MONTH);
		this.nHour = (byte) cal.get(Calendar.HOUR_OF_DAY);
		this.nMinute = (byte) cal.get(Calendar.MINUTE);
		this.nSecond = (byte) cal.get(Calendar.SECOND);
		this.nMillisecond = (short) cal.get(Calendar.MILLISECOND);
		this.bIsTimespan = false;
	}

        public String toString()
    {
        StringBufferNoSync strOut = new StringBufferNoSync(8);
        DecimalFormat frmDec = new DecimalFormat("00");
	    // A year of 0 is taken as having no date, so only the time is printed. For example,
	    // 9:05:07 with 42 ms prints 09:05:07.042, and 0 ms drops the fraction.
	    if(nYear!=0) {
            strOut.append(frmDec.format(nYear));
            strOut.append("/");
            strOut.append(frmDec.format(nMonth));
            strOut.append("/");
            strOut.append(frmDec.format(nDay));
            strOut.append("-");
        }
        strOut.append(frmDec.format(nHour));
        strOut.append(":");
        strOut.append(frmDec.format(nMinute));
        strOut.append(":");
        strOut.append(frmDec.format(nSecond));

        if(nMillisecond != 0) {
            strOut.append(".");
            frmDec = new DecimalFormat("000");
            strOut.append(frmDec.format(nMillisecond));
        }
        if(bUsingZone) {
            frmDec = new DecimalFormat("00");
            strOut.append("@");
            // Treats nTimeZone as minutes, printing whole hours and then the absolute remaining
            // minutes.
            int tz_hhmm = nTimeZone/60;
            int tz_mm = Math.abs(nTimeZone)%60;
            strOut.append(frmDec.format(tz_hhmm));
            strOut.append(":");
            strOut.append(frmDec.format(tz_mm));
        }
        return strOut.toString();
    }

    public byte[] toBytes() {
        byte[] buffer = new byte[8];
        long nVal = get64();
        buffer[7] = (byte)((nVal >>> 56) & 0xFF);
        buffer[6] = (byte)((nVal >>> 48) & 0xFF);
        buffer[5] = (byte)((nVal >>> 40) & 0xFF);
        buffer[4] = (byte)((nVal >>> 32) & 0xFF);
        buffer[3] = (byte)((nVal >>> 24) & 0xFF);
        buffer[2] = (byte)((nVal >>> 16) & 0xFF);
        buffer[1] = (byte)((nVal >>> 8) & 0xFF);
        buffer[0] = (byte)(nVal & 0xFF);
        return buffer;
    }

    /**
     * Packs the fields from the low bits up: millisecond 10, second 6, minute 6, hour 5, zone 7,
     * zone flag 1, day 5, month 4, and the year from bit 44. The marker bits are then ORed over
     * the top of the word.
     */
    public long get64() {
        long nOut = 0;
        nOut = nYear;

        nOut <<= 4;
        nOut |= nMonth;

        nOut <<= 5;
        nOut |= nDay;

        nOut <<= 1;
        nOut |= (bUsingZone ? 1 : 0);

        nOut <<= 7;
        nOut |= nTimeZone;

        nOut <<= 5;
        nOut |= nHour;

        nOut <<= 6;
        nOut |= nMinute;

        nOut <<= 6;
        nOut |= nSecond;

        nOut <<= 10;
        nOut |= nMillisecond;

        // new format marker (1010) in the top four bits
        nOut |= 0xa000000000000000L;
        // Bit 60 lies inside the marker nibble, so a timespan gives the nibble 1011 and set64
        // still recognises the new format.
        if (bIsTimespan == true) {
            // timespan marker (1 bit)
            nOut |= 0x1000000000000000L;
        }

        return nOut;
    }
    public void set64(long nIn) {
        byte b = 0;
        // 1010 in the top four bits marks the "new format",
        // 1111 in bits 59-62 marks the "old format"
        b = (byte)(nIn >>> 60);

        // new version check
        if ((b & 0xa) == 0xa) {
            // timespan marker (1 bit)
            bIsTimespan = ((b & 1) == 1);
            if (bIsTimespan) {
                set64_newTimespan(nIn);
            } else {
                set64_newTime(nIn);
            }
        } else if (((byte)(nIn >>> 59) & 0xf) == 0xf) {
            // timespan marker (1 bit)
            bIsTimespan = (((byte)(nIn >>> 58) & 1) == 1);
            if (bIsTimespan) {
                set64_oldTimespan(nIn);
            } else {
                set64_oldTime(nIn);
            }
        }
    }
    /**
     * A timespan keeps only hour-to-millisecond fields and the day; month, year and zone keep
     * their previous values.
     */
    private void set64_newTimespan(long nIn) {
        long bitfield = nIn & 0xFFFFFFFFFFFFFFFL;

        nMillisecond  = (short)(bitfield & 0x3FF);
        bitfield >>>= 10;
        nSecond      = (byte)(bitfield & 0x3F);
        bitfield >>>= 6;
        nMinute      = (byte)(bitfield & 0x3F);
        bitfield >>>= 6;
        nHour        = (byte)(bitfield & 0x1F);
        // get64 packs the day above the zone and zone flag bits, as for a time
        bitfield >>>= 5 + 7 + 1;
        nDay         = (byte)(bitfield & 0x1F);
    }

    private void set64_newTime(long nIn) {
        long bitfield = nIn & 0xFFFFFFFFFFFFFFFL;

        nMillisecond  = (short)(bitfield & 0x3FF);
        bitfield >>>= 10;
        nSecond      = (byte)(bitfield & 0x3F);
        bitfield >>>= 6;
        nMinute      = (byte)(bitfield & 0x3F);
        bitfield >>>= 6;
        nHour        = (byte)(bitfield & 0x1F);
        bitfield >>>= 5;
        nTimeZone    = (short)(bitfield & 0x7F);
        bitfield >>>= 7;
        bUsingZone   = ((bitfield & 1) == 1);
        bitfield >>>= 1;
        nDay         = (byte)(bitfield & 0x1F);
        bitfield >>>= 5;
        nMonth       = (byte)(bitfield & 0xF);
        bitfield >>>= 4;
        nYear        = (short)(bitfield & 0xFFFF);
    }

    private void set64_oldTimespan(long nIn) {
        long bitfield = nIn & 0x3FFFFFFFFFFFFFFL;

        nMillisecond  = (short)(bitfield & 0x3FF);
        bitfield >>>= 10;
        nSecond      = (byte)(bitfield & 0x3F);
        bitfield >>>= 6;
        nMinute      = (byte)(bitfield & 0x3F);
        bitfield >>>= 6;
        nHour        = (byte)(bitfield & 0x1F);
        bitfield >>>= 5;
        nDay         = (byte)(bitfield & 0x1F);
    }

    /**
     * The old time layout has no zone, so the zone is cleared and the five bits where a new word
     * keeps part of the zone are skipped.
     */
    private void set64_oldTime(long nIn) {
        long bitfield = nIn & 0x87FFFFFFFFFFFFFFL;

        nMillisecond  = (short)(bitfield & 0x3FF);
        bitfield >>>= 10;
        nSecond      = (byte)(bitfield & 0x3F);
        bitfield >>>= 6;
        nMinute      = (byte)(bitfield & 0x3F);
        bitfield >>>= 6;
        nHour        = (byte)(bitfield & 0x1F);
        bitfield >>>= 5;
        // spare bits
        bitfield >>>= 5;
        nTimeZone    = 0;
        bUsingZone   = false;
        bitfield >>>= 1;
        nDay         = (byte)(bitfield & 0x1F);
        bitfield >>>= 5;
        nMonth       = (byte)(bitfield & 0xF);
        bitfield >>>= 4;
        nYear        = (short)(bitfield & 0xFFFF);
    }

    /**
     * Needs at least 8 bytes and reverses toBytes, low byte first.
     */
    public void fromBytes(byte[] buffer) {
        long nVal = 0;
        nVal |= buffer[0] & 0xFFL;
        nVal |= (buffer[1] & 0xFFL) << 8;
        nVal |= (buffer[2] & 0xFFL) << 16;
        nVal |= (buffer[3] & 0xFFL) << 24;
        nVal |= (buffer[4] & 0xFFL) << 32;
        nVal |= (buffer[5] & 0xFFL) << 40;
        nVal |= (buffer[6] & 0xFFL) << 48;
        nVal |= (buffer[7] & 0xFFL) << 56;
        set64(nVal);
    }

	/**
	 * Besides storing the offset, marks it in use so that toString and get64 include it.
	 */
	void setTimeZoneoffset(short nTimeZone) 
	{
		this.nTimeZone = nTimeZone;
		bUsingZone = true;
	}

	/**
	 * Converts the month back to Calendar's zero-based form; the zone fields are ignored, and the
	 * default calendar's zone is used.
	 */
	public Calendar getCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.set(nYear, nMonth - 1, nDay, nHour, nMinute, nSecond);
		cal.set(Calendar.MILLISECOND, nMillisecond);
		return cal;
	}

	/**
	 * Custom serialization writes only the 8 packed bytes, so the fields are restored through
	 * fromBytes and set64.
	 */
	private void writeObject(java.io.ObjectOutputStream out)
	throws IOException {
		out.write(toBytes());
	}

	private void readObject(java.io.ObjectInputStream in)
	throws IOException, ClassNotFoundException {
		byte[] timeBuffer = new byte[8];
		in.readFully(timeBuffer);
		fromBytes(timeBuffer);
	}

	/**
	 * Orders by year down to millisecond and ignores the zone and the timespan flag; a non-Time
	 * argument causes a ClassCastException.
	 */
	public int compareTo(Object other) {
		Time o = (Time) other;
		if (nYear < o.nYear) return -1;
		if (nYear > o.nYear) return 1;
		if (nMonth < o.nMonth) return -1;
		if (nMonth > o.nMonth) return 1;
		if (nDay < o.nDay) return -1;
		if (nDay > o.nDay) return 1;
		if (nHour < o.nHour) return -1;
		if (nHour > o.nHour) return 1;
		if (nMinute < o.nMinute) return -1;
		if (nMinute > o.nMinute) return 1;
		if (nSecond < o.nSecond) return -1;
		if (nSecond > o.nSecond) return 1;
		if (nMillisecond < o.nMillisecond) return -1;
		if (nMillisecond > o.nMillisecond) return 1;
	    return 0;
	}

  /**
   * Only the calendar fields are set; the zone and timespan flags keep whatever values they had.
   */
  public void  setCurrentTime()
    {
      Calendar cal = Calendar.getInstance();
      cal.setTime(new Date());
      nYear = (short)cal.get(Calendar.YEAR);
      nMonth = (byte)(cal.get(Calendar.MONTH)+1);
      nDay = (byte)cal.get(Calendar.DAY_OF_MONTH);
      nHour = (byte)cal.get(Calendar.HOUR_OF_DAY);
      nMinute = (byte)cal.get(Calendar.MINUTE);
      nSecond = (byte)cal.get(Calendar.SECOND);
      nMillisecond = (short)cal.get(Calendar.MILLISECOND);
    }

    public long toSeconds()
    {
      // Counts only day, hour, minute and second. For example, day 1, hour 2, minute 3 and second
      // 4 give 4 + 180 + 7200 + 86400 = 93784.
      return((nSecond + nMinute*60 + nHour*60 * 60 + nDay * 24 * 60 * 60));
    }

	public long dateToMills()
	{
	    // Any field out of range makes the method return 0 instead of throwing.
	    if(nMonth<1 || nMonth>12) return(0);

	    long t = ((long)nSecond + (long)nMinute*60L + (long)nHour * 60L * 60L)*1000L
	    + (long)nMillisecond;
        int mday[] = {0,31,59,90,120,151,181,212,243,273,304,334,365};
	    boolean isLeapYear = (nYear & 3) == 0 && (nYear % 100 != 0 || nYear % 400 == 0);
	    // February gets a 29th day only in a leap year. mday[2] - mday[1] = 28, and the leap-day
	    // term adds 1 only when the day asked for is 29.
	    int nMax = (mday[nMonth] - mday[nMonth - 1]) + ((isLeapYear && nDay == 29 && nMonth == 2) ? 1 : 0);
	    if(nDay < 1 || nDay > nMax || nHour > 23 || nMinute > 59 || nSecond > 59) return(0);

	    // Days are counted from year zero with Gregorian leap rules, so the result is not a count
	    // from 1970. nYear / 4 already includes the current year's leap day, so January and
	    // February of a leap year subtract it back.
	    long nDays = (nYear * 365 + (long)nYear / (long)4 - (long)nYear / (long)100 + (long)nYear / (long)400) + (long)mday[nMonth - 1] + (long)nDay;
	    if(nMonth <= 2 && isLeapYear)
	    nDays--;

	    t += nDays * 24L * 3600L * 1000L;

        return(t);
	}
}

package it.renmeto.utility.value;

import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.Value;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

// The double stored as a value
public class DoubleValue extends NoneValue {

    /**
     * Built on first use and then shared by every instance.
     */
    private static DecimalFormat numformat = null;

    private double v;
    
    public DoubleValue(double doubleValue) {
        v = doubleValue;
    }
    
    public int getType() {
        return Value.DOUBLE;
    }
    
    public double getDoubleValue() {
        return v;
    }

    public String toString() {
        return Double.toString(v);
    }

    public String toStringFmt() {
        if (numformat == null) {
            // Always at least one integer digit and one to four decimals. 3.0 gives "3.0" and
            // 1.23456 gives "1.2346".
            numformat = new DecimalFormat("##0.0###"); //$NON-NLS-1$

            // Use '.' as decimal separator and no grouping
            DecimalFormatSymbols dfs = numformat.getDecimalFormatSymbols();
            // Fixing '.' keeps the output the same whatever the default locale is.
            dfs.setDecimalSeparator('.');
            numformat.setDecimalFormatSymbols(dfs);
            numformat.setGroupingUsed(false);
        }
        return numformat.format(v);
    }

    public byte[] toBytes()  throws Exception {
        
        // Write the type and the raw double bits
        byte b[] = new byte[9];
        // Set the value type
        int index = 0;
        // Set the double
        b[index++] = DOUBLE;
        // Raw bits keep NaN payloads unchanged. They are written low byte first, so the type byte
        // plus 8 makes 9 bytes.
        long value = Double.doubleToRawLongBits(v);
        b[index++] = (byte) (value >> 0);
        b[index++] = (byte) (value >> 8);
        b[index++] = (byte) (value >> 16);
        b[index++] = (byte) (value >> 24);
        b[index++] = (byte) (value >> 32);
        b[index++] = (byte) (value >> 40);
        b[index++] = (byte) (value >> 48);
        b[index++] = (byte) (value >> 56);
        
        // Return the encoded data
        return b;
    }
    
    protected boolean equals(Value compare) {
        // Double.compare treats NaN as equal to itself and tells 0.0 from -0.0
        return (Double.compare(v, compare.getDoubleValue()) == 0);
    }
    
    /**
     * Same 9-byte layout as toBytes().
     */
    public void toBuffer(ChunkedBuffer buffer) {
        // Set the double
        long value = Double.doubleToRawLongBits(v);
        buffer.addByte((byte) DOUBLE);
        buffer.addByte((byte) (value >> 0));
        buffer.addByte((byte) (value >> 8));
        buffer.addByte((byte) (value >> 16));
        buffer.addByte((byte) (value >> 24));
        buffer.addByte((byte) (value >> 32));
        buffer.addByte((byte) (value >> 40));
        buffer.addByte((byte) (value >> 48));
        buffer.addByte((byte) (value >> 56));
    }


}

package it.renmeto.utility.value;

import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.Time;
import it.renmeto.utility.Value;

/**
 * A Time Value.
 * 
 */
public class TimeValue extends NoneValue {

	private Time v;
	
	/**
	 * Constructor.
	 * 
	 */
	public TimeValue(Time timeStamp) {
		v = timeStamp;
    }
	
	/**
	 * Returns the Value type.
	 */
	public int getType() {
		return TIME;
	}
	
	/**
     * Return the time value.
     * 
     * @return time value
     */
	public Time getTimeValue() {
        return v;
    }
	
	/**
	 * @see it.renmeto.utility.value.NoneValue#toString()
	 */
	@Override
    public String toString() {
        return v.toString();
    }

	/**
	 * @see it.renmeto.utility.value.NoneValue#toBytes()
	 */
	@Override
    public byte[] toBytes() throws Exception{
        return timestampToByte(v);
    }

	/**
	 * @see it.renmeto.utility.value.NoneValue#equals(it.renmeto.utility.Value)
	 */
	@Override
    protected boolean equals(Value other) {
        // Throws NullPointerException if this value holds a null Time.
        return v.equals(other.getTimeValue());
    }
	
	/**
	 * @see it.renmeto.utility.value.NoneValue#toBuffer(it.renmeto.utility.ChunkedBuffer)
	 */
	@Override
    public void toBuffer(ChunkedBuffer buffer) {
		buffer.addByte((byte) TIME);
		buffer.addByteArray(v.toBytes());
	}


}

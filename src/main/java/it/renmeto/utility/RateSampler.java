package it.renmeto.utility;

/**
 * Class for computing the rate of flow of items versus the time with best estimation.
 * Used for computing the file rate and similar, where an event must be equally received versus the time with basically variability ascribable to the elaboration. 
 * Accuracy is measured in milliseconds.
 */
public class RateSampler {

	/**
	 * Creates the rate sampler instance
	 * @param nSamples the number of samples (1..n) for speed calculation
	 * Calculates on sample/second basis.
	 */
	public RateSampler(int nSamples) {
		// One-second periods, with results given per second.
		this(nSamples, 1000L, 1000L);
	}
	/**
	 * Creates the rate sampler instance
	 * @param nSamples the number of samples (1..n) for speed calculation
	 * @param tWidth the width of the period sample in milliseconds (smallest significant time)
	 * @param tUnit the time unit of the results in milliseconds (1000 = per second)
	 */
	public RateSampler(int nSamples, long tWidth, long tUnit) {
		// nSamples must be at least 1, or rate() returns NaN. tWidth must be above 0, or
		// adjustBuffer divides by zero. Slot nSamples counts the open period; slots 0..nSamples-1
		// hold completed periods, oldest first.
		m_nSamples = nSamples;
		m_tWidth = tWidth;
		
		// Now set the time unit set
		m_tUnit = tUnit;
		
		// Init the sample buffer
		m_pSampleBuffer = new long[nSamples + 1];
		m_tLastSample = 0L;
		
		// And finally reset
		reset();
	}

	/**
	 * Notifies the rate sampler of the passing of one more tick
	 */
	public synchronized void tick() { 
		// Shifting first makes the tick land in the period that is open now, not in one that has
		// already ended.
		adjustBuffer();
		// Increments the value of the last
		m_pSampleBuffer[m_nSamples]++; 
	}

	/**
	 * Notifies the rate sampler of the passing of one more amount of ticks
	 * @param value the value to add
	 */
	public synchronized void tick(long value) { 
		adjustBuffer(); 
		// Increments the value of the last
		m_pSampleBuffer[m_nSamples] = m_pSampleBuffer[m_nSamples] + value; 
	}

	/**
	 * Retrieves the rate of flow of the measurement given the measurement time unit set.
	 * @return the rate in elements/unit where scaling is given by (tUnit/tWidth) in constructor ctr.
	 */
	public synchronized double rate() { 
		adjustBuffer(); 
		
		// Compute the rate in samples
		long rate = 0;
		
		// The open slot at index m_nSamples is left out, so a partly filled period does not pull
		// the average down. With 5 samples, width 1000 and unit 1000, counts 10,10,10,10,12 give
		// 52/5 = 10.4 per second. With width 500 the same counts give 20.8.
		for (int i = 0; i < m_nSamples; i++) {
			// Add the partial
			rate += m_pSampleBuffer[i];
		}
		
		// Average per sample, scaled to the time unit
		return ((double)rate / m_nSamples)*((double)m_tUnit/(double)m_tWidth); 
	}

	/** Clears accumulated rate flow data */
	public synchronized void reset() {
		// Reset the last sample time
		m_tLastSample = System.currentTimeMillis();
		
		// Reset all the buffer
		for (int i = 0; i <= m_nSamples; i++) { 
			m_pSampleBuffer[i] = 0; 
		}
	}
	
	/**
	 * Shifts the buffer by the number of elapsed sample periods. Callers hold the instance lock.
	 */
	private void adjustBuffer() {
		// Sets the last sample time if not yet set
		if (m_tLastSample <= 0L) {
			// Falls back to the current time if the start time was never set.
			m_tLastSample = System.currentTimeMillis();
		}
		
		// Now adjust the buffer
		int timeDiff = (int) ((System.currentTimeMillis() - m_tLastSample) / m_tWidth);

		// Do the move if needed for every sample along the buffer
		if (timeDiff > 0) {
			// Advances by whole periods only and keeps the remainder. With width 1000 and 2500 ms
			// elapsed, timeDiff is 2 and the start moves by 2000, carrying 500 ms into the open
			// period.
			m_tLastSample = m_tLastSample + m_tWidth * timeDiff;
			
			// shift back the rate window
			if (timeDiff > m_nSamples + 1) {
				// Shift larger than the buffer itself
				timeDiff = m_nSamples + 1;
			}
			
			for (int i = 0; i <= m_nSamples; i++) {
				int offset = i + timeDiff;
				
				// Each slot takes the value timeDiff places later, and slots shifted in past the
				// end start at zero. A shift of nSamples+1 or more clears every slot.
				if (offset > m_nSamples) {
					m_pSampleBuffer[i] = 0; 
				} else {
					m_pSampleBuffer[i] = m_pSampleBuffer[offset];
				}
			}
		}
	}

	/**
	 * Number of samples used for the rate
	 */
	private	int		m_nSamples; 
	/**
	 * Width of the sample in milliseconds (sets the accuracy)
	 */
	private	long 	m_tWidth;
	/** 
	 * Multiplier for getting results on a sec basis, min basis, hours basis ...
	 */
	private double	m_tUnit;
	/** Time of the last buffer shift */
	private long 	m_tLastSample; 
	/** Last samples saved one over sample size */
	private	long[] 	m_pSampleBuffer;
}

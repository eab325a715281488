/*
 * Caps how many arrivals are admitted per fixed time window. underLimit adds each batch to a
 * running sum and refuses any batch that would push the sum past the cap. Once the window length
 * has elapsed, it opens a new window whose sum starts at that batch.
 */
package com.rentavo.m1.frwx.util;

public class SpeedControl {

	long tInterval = 60*1000;
	long tStart = System.currentTimeMillis();
	long tpi = 0;
	long tpiSum = 0;
	long suspended = 0;
	long tCheck = 0;
	
	public SpeedControl( long _tInterval, long _tpi ) {
		this.tpi = _tpi;
		this.tInterval = _tInterval;
	}
	
	
	public long getCheckElapsed() {
		return tCheck - tStart;
	}
	
	/**
	 * Example with interval 10000 and cap 100: batches of 30 give sums of 30, 60 and 90. The
	 * fourth batch is refused (120 > 100) and is not added, and refusals continue until 10 s after
	 * the window start. A cap of 0 admits everything.
	 */
	public boolean underLimit( long newArrivals ) {
		boolean r = true;
		
		if ( tpi == 0 ) {
			r = true;
		}
		else {
			tCheck = System.currentTimeMillis();
			long tpiTobe = tpiSum + newArrivals;
			if ( (tCheck - tStart) > tInterval ) {
				// 새로운 시작
				tStart = tCheck;
				tpiSum = newArrivals;
				r = true;
			}
			else if ( tpiSum + newArrivals > tpi ) {
				r = false;
			}
			else {
				tpiSum += newArrivals;
				r = true;
			}
		}
		
		// Counts consecutive refusals; any admission resets it to 0.
		suspended = ( r? 0 : ++suspended);
		return r;
	}

	public long getSuspended() {
		return suspended;
	}
	
	public static void main( String[] args ) {
		int arrival = 30;
		SpeedControl sc = new SpeedControl( 10000, 100 );
		for ( long i=0; i<10000; i++ ) {
			try {
				if ( sc.underLimit(arrival)) {
					System.out.println(i+ " do at " + sc.getCheckElapsed() + " tpiSub=" + sc.tpiSum + " < " + sc.tpi  );
				}
				else {
					if ( sc.getSuspended() == 1 ) {
						System.out.println(i+ " break at " + sc.getCheckElapsed() + " tpiSub=" + sc.tpiSum + " > " + sc.tpi);
					}
					
				}
				Thread.sleep(100);
			}
			catch( InterruptedException ex ) {
				ex.printStackTrace();
			}
		}
		
	}
	
	public long getInterval() {
		return tInterval;
	}
	public long getTpi() {
		return tpi;
	}
	public long getTpiSum() {
		return tpiSum;
	}
	
	
}

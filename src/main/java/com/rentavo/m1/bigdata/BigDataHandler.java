package com.rentavo.m1.bigdata;

/**
 * BigDataScanTask에서 data item 를 입력 받는 핸들러 인터페이스
 *
 */
public interface BigDataHandler {
	/**
	 * Results of dataScanned as the scan task reads them. It logs the item's index only on MARK
	 * and stops on any negative value. SKIPPED, OK and RESEND all just continue the scan.
	 */
	int SKIPPED=0, OK = 1, ERROR = -1 ;
	
	/**
	 * ready to work it's task
	 * @param configTag the tag name for finding property name.
	 * @param qreader  the attached instance of the queue reader
	 * @param container the container object of this handler 
	 */
	int init(String configTag, QueueReader qreader, Object container);
	
	/**
	 * will scanned item data and read-completed indexes, it can knows whether the data is re-scanned or not scanned yet.
	 * @param item the scanned data and indexes from the queue file by QueueReader instance with getting out the target data.
	 * @param rescanned the flag that informs the data item has been read yet.
	 */
	int dataScanned(Item item, boolean rescanned);
	/**
	 * called if no more Data, and no more file in the queue. after that, Task will try until new data comes in.
	 * @param item
	 */
	int endOfData(Item item); 
	
	/**
	 * will called when thePAAService is destroing for finishing job. It must be blocked until finishing job.  
	 */
	int destroy();

	/**
	 * will marked the log-index on the successful dataScanned() state . ( dataScanned() returns MARK.)
	 */
	int MARK = 6;
	/**
	 * will rescan the data item after then.
	 */
	int RESEND = 7 ;
}

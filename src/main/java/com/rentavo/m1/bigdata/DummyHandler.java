/*
 * Demonstrates a handler by counting items and printing every 1000th one. It returns 0, never
 * MARK, so no positions are logged.
 */
package com.rentavo.m1.bigdata;

/**
 * BigDataHandler의 데모 구현
 *
 */
class DummyHandler implements BigDataHandler{

	public int init(String configTag, QueueReader qreader, Object container) {
		// do something if need.
		return 0;
	}
	long recount = 0 , count = 0 ;
	@Override
	public int dataScanned(Item item, boolean rescanned) {
		count ++ ;
		if ( count % 1000 == 0 )
		System.out.println(( rescanned ? "rescaned" : " scanned" )+": at "+item.toString().trim()+" count:"+count+" data sz="+item.size);
		return 0;
	}

	public int destroy() {
		// do something if need.
		return 0;
	}

	@Override
	public int endOfData(Item item) {
		System.out.println("END-OF-DATA.....at "+item.toString().trim());
		return 0;
	}

}

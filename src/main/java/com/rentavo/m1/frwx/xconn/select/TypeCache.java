/*
 * Maps each key type name to its start, ratio and slot index, read from LiveStat slots, and
 * reloads the whole map when a version value read from LiveStat grows. Both methods are
 * synchronized, and refresh swaps in a newly built map so readers never see a partly filled one.
 */
package com.rentavo.m1.frwx.xconn.select;

import com.rentavo.m1.ipc.LiveStat;

import java.io.IOException;
import java.util.LinkedHashMap;

public class TypeCache{

	public static class TypeRatio {
		public String keyType ="";
		public int start=0;
		public int ratio=0;
		public int index=0;
		public String toString(){
			return "$"+keyType+"|"+start+"|"+ratio+"|"+index; 
		}
	}

	int mLastModTime =0;
	LinkedHashMap mMap = new LinkedHashMap(256); //업무 유형별 비율 정보

	public synchronized void refresh() throws IOException{
		int ts = LiveStat.getInt(0,11003,0);
		LinkedHashMap map = new LinkedHashMap(256);
		int ver =  LiveStat.getInt(-1, 11104, 0); //version tracker
		// Slot 0 holds the version, so types start at slot 1; slots with a non-positive start are
		// skipped, and a repeated key type keeps the later slot.
		for(int i=1; i<ts; i++){
			int s = LiveStat.getInt(-1,11104,i);
			if(s>0){
				TypeRatio tr = new TypeRatio();
				tr.keyType =  LiveStat.getString(-1,11002,i);
				tr.ratio =  LiveStat.getInt(-1,11004,i);
				tr.start =  s;
				tr.index =  i;
				map.put(tr.keyType, tr);
			}
		}
		mMap = map;
		mLastModTime = ver;
	}
	public synchronized TypeRatio getTypeRatio( String type )throws IOException{
		int t = LiveStat.getInt(-1, 11104, 0);
		// Only a larger version triggers a reload; an unknown type returns null.
		if(t >  mLastModTime){ //버전이 바뀌었으면 다시 읽는다
			refresh();
		}
		TypeRatio tr = (TypeRatio)mMap.get(type);
		return tr;
	}
}

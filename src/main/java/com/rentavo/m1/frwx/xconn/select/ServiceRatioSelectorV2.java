/*
 * Picks one send target per message from the registered pool. selectFor keeps only targets that
 * are writable for the message's src bytes and have non-negative ratios, looks up a ratio key
 * index through TypeCache, then returns the named target if one is requested, else the
 * lowest-counter target when the relevant ratios are all zero, else a target chosen by comparing
 * counter shares with ratio shares. mValidTargets and mTargetsPositive are fields that are cleared
 * and rebuilt on each selectFor call, and validTargetsFor also rebuilds mValidTargets;
 * validatedTargets returns whichever list the last of these calls left.
 */
package com.rentavo.m1.frwx.xconn.select;

import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XSelector;
import com.rentavo.m1.frwx.xconn.XTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceRatioSelectorV2  implements XSelector{

	ArrayList<XTarget> mTargets = new ArrayList<XTarget>();

	//!!!!!메시지를 보내기에 유효한것들만 적용
	ArrayList<XTarget> mValidTargets = new ArrayList<XTarget>();

	ArrayList<XTarget> mTargetsPositive = new ArrayList<XTarget>(); //비율이 0보다 큰 대상

	Log log = LogFactory.getLog("Selector");
	TypeCache mTypeCache = new TypeCache();

	public ServiceRatioSelectorV2(){
		try{ mTypeCache.refresh();}
		catch(IOException e){ e.printStackTrace();}
	}


	//배분대상 풀 전부의 비율코드가 0인지 여부를 판정한다.
	//모두 0이면 균형배분으로 전환된다.
	public boolean  isLoadBalance(ArrayList<XTarget> targets, int keyIndex){
		// An empty list yields false, so balancing is never chosen for an empty pool; any nonzero
		// ratio, including a negative one, also yields false.
		if(targets.size()==0) return false;
		Iterator<XTarget> itr = targets.iterator();
		while(itr.hasNext()){
			XTarget t =itr.next();
			if(t.getRatio(keyIndex)!=0)
				return false;
		}
		return true;
	}

	// 카운터가 가장 작은 대상 선택
	public XTarget selectBalancedTarget(ArrayList<XTarget> targets){
		// The first target seeds the minimum and only a strictly smaller counter replaces it, so
		// ties keep the earlier target; counters 5, 3, 3 pick the second.
		if(targets.size()==0) return null;
		Iterator<XTarget> itr = targets.iterator();
		XTarget min =null;
		long minRemains = 0;
		while(itr.hasNext()){
			if(min==null) {				
				min = itr.next();
				minRemains = min.getCounter(-1);
				continue;
			}
			XTarget n = itr.next();
			long rmns = n.getCounter(-1);
			if(rmns < minRemains){
				min = n;				 
				minRemains = rmns;
			}
		}// while
		return min;
	}


	public void resetIfStatChanged(ArrayList<XTarget> targets, int keyIndex){
		//연결상태 변경시 분배기준카운터 리셋
		Iterator<XTarget> itr =null;		
		itr =targets.iterator();
		boolean bReset =false;
		while(itr.hasNext()) {
			XTarget wrr = itr.next();
			if(wrr.aliveStatChanged()){ 
				bReset =true;
				break;
			}
		}
		// The scan stops at the first target reporting a change, and then every target in the list
		// gets setCounter(-2,0).
		if(bReset){
			itr = targets.iterator();
			log.info("연결상태변경. 분배기준 카운트 리셋. 0 " );
			while(itr.hasNext())
				itr.next().setCounter(-2,0);
		}

	}


	public int addTarget(XTarget target){
		mTargets.add(target);
		// Returns the new pool size, so the third add returns 3.
		return mTargets.size();
	}


	public XTarget selectFor(XMessage xmsg, String keyType){ 
		//!!!메시지를 보내기에 유효한것들만 사전 필터링 후 선별
		byte[] msg = xmsg.src;
		XTarget wrr ; 
		int keyIndex =0;
		long sumRatio = 0;
		long sumCountNot0 = 0;

		mValidTargets.clear(); //매번 동적 할당 지양
		mTargetsPositive.clear();

		// The second key takes priority if it is non-empty, not MASTER and known to the cache;
		// only when that leaves index 0 is selectKey tried, and unknown keys or IOException leave
		// 0.
		if( xmsg.selectKey2nd.length()>0  &&  !"MASTER".equals(xmsg.selectKey2nd)){
			TypeCache.TypeRatio tr =null;
			try{ tr = mTypeCache.getTypeRatio(xmsg.selectKey2nd);}
			catch(IOException e){ e.printStackTrace(); }
			if(tr!=null) keyIndex = tr.index;	
		}
		log.debug("그룹고유번호["+xmsg.selectKey2nd+"] keyIndex="+keyIndex);

		if(keyIndex==0 &&  !"MASTER".equals(xmsg.selectKey)){
			TypeCache.TypeRatio tr =null;
			try{ tr = mTypeCache.getTypeRatio(xmsg.selectKey);}
			catch(IOException e){ e.printStackTrace(); }
			if(tr!=null) keyIndex = tr.index;	
		}

		// Written back before any early return, so callers see the resolved index even when no
		// target is found.
		xmsg.selectKeyIndex = keyIndex;

		log.debug("업무식별자["+xmsg.selectKey +"] 결정:keyIndex="+keyIndex);	

		//유효 대상 전부의 마스터/서브 비율이 0인지 여부를 판정한다.
		boolean bMasterAll0 =true;
		boolean bSubAll0 =true;
		for( int w=0; w<mTargets.size() ; w++) {
			wrr = mTargets.get(w);
			long ratio = wrr.getRatio(0);
			long ratioSub = (keyIndex==0) ? ratio : wrr.getRatio(keyIndex); //전송불가 처리를 하기 위한것이다.
			// When keyIndex is 0, ratioSub equals ratio, so only the master ratio is checked; a
			// negative ratio excludes the target, and the all-zero flags are computed over valid
			// targets only.
			if(wrr.writable(msg) &&  ratio>=0 && ratioSub>=0){
				mValidTargets.add(wrr);
				if(ratio !=0) bMasterAll0 =false;
				if(ratioSub !=0)  bSubAll0 =false;
			}
		}
		if(mValidTargets.size()==0) 
			return null;

		// xmsg.specifiedTarget 지정 특정서버에 배분요청
		if(xmsg.specifiedTarget.length()>0){
			XTarget specified =null;
			Iterator<XTarget> itr = mValidTargets.iterator();
			while(itr.hasNext()){
				XTarget t =itr.next();
				// The name only has to start with the requested text; with no match the method
				// returns null rather than falling back to ratio selection.
				if(t.getName().startsWith(xmsg.specifiedTarget)){ //정상패턴 존재여부 
					specified =t; 
					break;
				} 
				else{ //구버전 요청파라미터가 들어오면... 현재버전과 다를 수 있다.
					// Other form: when the request's third character is L and the name's is M,
					// characters 0-1 and the seven characters from index 3 must match, so a
					// request ABLxyz1234 selects ABMxyz1234.
					if(xmsg.specifiedTarget.length()>2 && t.getName().charAt(2)=='M'&&  xmsg.specifiedTarget.charAt(2)=='L'){
						if(t.getName().regionMatches(false,0,xmsg.specifiedTarget,0,2) && 
						   t.getName().regionMatches(false,3,xmsg.specifiedTarget,3,7)){
							specified =t; 
							break;
						}
					}
				}
			}
			log.debug("지정분배 ["+xmsg.specifiedTarget+"] 결정:="+(specified!=null? specified.getName():""));
			return specified;
		}


		//!!! 평균배분

		if(mValidTargets.size()==1) {
			log.debug("단일선택 ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex +"  결정="+mValidTargets.get(0).getName() );	
			// A single valid target is returned even if its ratios are zero.
			return mValidTargets.get(0);
		}

		Iterator<XTarget> itr =null;
		
		this.resetIfStatChanged(mValidTargets, 0);

		//균형배분이 평균배분보다 더 우선한다
		if(bMasterAll0)
		{
			// With every master ratio zero, key 0 or an all-zero sub ratio means balancing by
			// counter; a nonzero master ratio instead forces distribution on index 0.
			if(keyIndex==0){
				XTarget xt = this.selectBalancedTarget(mValidTargets);
				log.debug("균형선택0 ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex +"  결정="+xt.getName() );	
				return xt;
			}

			if(bSubAll0) {
				XTarget xt = this.selectBalancedTarget(mValidTargets);
				log.debug("균형선택x ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex +"  결정="+xt.getName() );	
				return xt;
			}
		}else{
			keyIndex =0;  // 마스터 비율이 있으면 마스터 기준으로 배분
		}

		Iterator<XTarget> vts = mValidTargets.iterator();
		while(vts.hasNext()){
			XTarget t = vts.next();
			long ratio = t.getRatio(0);
			long ratioSub = (keyIndex==0) ? ratio : t.getRatio(keyIndex);

			// With master ratios all zero the sub ratio decides membership, otherwise the master
			// ratio, which is the same column because keyIndex was reset to 0.
			if(bMasterAll0) {  
				if(ratioSub>0) mTargetsPositive.add(t);
			}

			//0보다 큰것에 대한 값이 있을경우에 대해 처리.
			if(!bMasterAll0) {
				if(ratio>0) mTargetsPositive.add(t);
			}
		}
		
		//유효하지만 배분 비율이 있는 대상이 없다.
		if(mTargetsPositive.size()==0){
			log.debug("경고 ! 활성상태이나 발송불가 상태 ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex);
			// Every valid target has a zero ratio at the chosen index, so nothing may be sent.
			return null;
		}

		if(mTargetsPositive.size()==1){
			XTarget  xt = mTargetsPositive.get(0);
			log.debug("단일선택2 ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex +"  결정="+xt.getName() );	
			return xt;
		}

		//0보다 큰것에 대한 값이 있을경우에 대해 처리.
		itr = mTargetsPositive.iterator();
		while(itr.hasNext()) {
			wrr = itr.next();						
			sumCountNot0 += wrr.getCounter(keyIndex);
			sumRatio +=  wrr.getRatio(keyIndex);
		}// for
		
		// Replacing a zero sum with 1 keeps the divisions below defined; counters 0 and 0 make
		// every rCount 0, so the first target wins.
		if(sumRatio==0)sumRatio =1;
		if(sumCountNot0==0)sumCountNot0 =1; //0으로 나누기 방지

		itr = mTargetsPositive.iterator();
		while(itr.hasNext()){
			wrr = itr.next();
			log.debug("비율선택... ["+ xmsg.selectKey +"/"+xmsg.selectKey2nd +"] keyIndex=" + keyIndex + wrr.getName() + "cnt="+wrr.getCounter(keyIndex)  + " tot="+sumCountNot0 +" ratio="+wrr.getRatio(keyIndex) +" ratioTot="+sumRatio );
			float rCount = ((float)(wrr.getCounter(keyIndex)) / sumCountNot0);
			float rRatio = ((float)wrr.getRatio(keyIndex) / sumRatio);
			// Ratios 3 and 1 (sum 4) with counters 8 and 2 (sum 10): the first has 0.8 > 0.75 and
			// is skipped, the second has 0.2 <= 0.25 and is returned.
			if(  rCount <= rRatio) {			
				log.debug("비율선택 ["+ xmsg.selectKey +"/"+xmsg.selectKey2nd +"] keyIndex=" + keyIndex + "  결정=" + wrr.getName() + "rCount="+rCount+" rRatio="+rRatio );
				return wrr;
			}			 
		}//while

		// Reached when every target is already over its share, for example through float rounding;
		// the first positive target is then used.
		if(mTargetsPositive.size()>0){ //비율로 결정되지 않으면 첫째꺼
			XTarget  xt = mTargetsPositive.get(0);
			log.debug("최후선택 ["+ xmsg.selectKey +"/"+xmsg.selectKey2nd +"] keyIndex=" + keyIndex + "  결정=" + xt.getName() );
			return xt;
		}

		log.debug("최후실패 ["+ xmsg.selectKey +"/"+xmsg.selectKey2nd +"] keyIndex=" + keyIndex  );
		return null;
	}

	//유효한것만
	public Iterator<XTarget> validTargetsFor(XMessage xmsg){
		XTarget wrr;
		byte[] msg = xmsg !=null ? xmsg.src : null;

		mValidTargets.clear(); //매번 동적 할당 지양		
		for( int w=0; w<mTargets.size() ; w++) {
			wrr = mTargets.get(w);
			// Only the master ratio is checked here, and a null message passes a null byte array
			// to writable.
			if(wrr.writable(msg) &&  wrr.getRatio(0)>=0){ 
				mValidTargets.add(wrr);
			}
		}
		return mValidTargets.iterator();
	}


	public int size(){
		return mTargets.size();
	}

	public void clear(){		
		for( int w=0; w<mTargets.size() ; w++) {
			XTarget wrr = mTargets.get(w);
			// Each target is closed before the pool is emptied; mValidTargets is left as is, so
			// validatedTargets keeps returning the earlier list until the next selection.
			wrr.close();
		}
		mTargets.clear();
	}

	//iterator return for case the selection status printing only
	public Iterator<XTarget> targets(){
		return mTargets.iterator();
	}

	public Iterator<XTarget> validatedTargets(){
		return mValidTargets.iterator();
	}

}

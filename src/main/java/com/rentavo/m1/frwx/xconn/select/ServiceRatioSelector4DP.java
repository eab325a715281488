package com.rentavo.m1.frwx.xconn.select;

import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XTarget;

import java.io.IOException;
import java.util.Iterator;

/**
 * Variant that checks writability against the mapped bytes and builds the positive list from the
 * ratios at the key index used for the split, after the balance decision is made.
 */
public class ServiceRatioSelector4DP extends ServiceRatioSelector{

	@Override 
	public XTarget selectFor(XMessage xmsg, String keyType){
		//!!!메시지를 보내기에 유효한것들만 사전 필터링 후 선별
		byte[] msg = xmsg.mapped;
		XTarget wrr ;

		long sumRatio = 0;
		long sumCountNot0 = 0;

		mValidTargets.clear(); //매번 동적 할당 지양
		mTargetsPositive.clear();
		int keyIndex = 0;

		// The group key is looked up first. The business key is consulted only when the group key
		// gives no index. "MASTER" or an unknown key leaves keyIndex at 0, the master ratio.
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
		xmsg.selectKeyIndex = keyIndex;

		log.debug("업무식별자["+xmsg.selectKey +"] 결정:keyIndex="+keyIndex);	

		for( int w=0; w<mTargets.size() ; w++) {
			wrr = mTargets.get(w);
			long ratio = wrr.getRatio(0);
			// A negative master or sub ratio excludes the target completely.
			long ratioSub = (keyIndex==0) ? ratio : wrr.getRatio(keyIndex); //전송불가 처리를 하기 위한것이다.
			if(wrr.writable(msg) &&  ratio>=0 && ratioSub>=0){
				mValidTargets.add(wrr);
				// A target counts as positive if either ratio is above zero. The list is rebuilt
				// below for the keyIndex finally used.
				if(ratio>0|| ratioSub>0)
					mTargetsPositive.add(wrr);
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
				if(t.getName().startsWith(xmsg.specifiedTarget)){ //정상패턴 존재여부 
					specified =t; 
					break;
				} 
				else{ //구버전 요청파라미터가 들어오면... 현재버전과 다를 수 있다.
					// Old-style name: 'L' at position 2 matches a target's 'M'. Positions 0-1 and
					// 3-9 must match exactly, case-sensitive.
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
			return mValidTargets.get(0);
		}

		Iterator<XTarget> itr =null;
		
		// Counters are reset before any balancing or ratio decision, so shares are measured from
		// the new connection state.
		this.resetIfStatChanged(mValidTargets, 0);

		//균형배분이 평균배분보다 더 우선한다
		if(this.isLoadBalance(mValidTargets,0))
		{
			if(keyIndex==0){
				XTarget xt = this.selectBalancedTarget(mValidTargets);
				log.debug("균형선택0 ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex +"  결정="+xt.getName() );	
				return xt;
			}

			if(this.isLoadBalance(mValidTargets, keyIndex)){
				XTarget xt = this.selectBalancedTarget(mValidTargets);
				log.debug("균형선택x ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex +"  결정="+xt.getName() );	
				return xt;
			}
		}
		else{
			keyIndex =0;  // 마스터 비율이 있으면 마스터 기준으로 배분
		}

		positiveAt(keyIndex);

		if(mTargetsPositive.size()==1){
			XTarget  xt = mTargetsPositive.get(0);
			log.debug("단일선택2 ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex +"  결정="+xt.getName() );	
			return xt;
		}
		
		// 0보다 큰것에 대한 값이 있을경우에 대해 처리.
		itr = mTargetsPositive.iterator();
		while(itr.hasNext()) {
			wrr = itr.next();						
			sumCountNot0 += wrr.getCounter(keyIndex);
			sumRatio +=  wrr.getRatio(keyIndex);
		}// for
		
		// Zero sums are replaced by 1. When every counter is 0, each rCount is 0 and the first
		// candidate wins.
		if(sumRatio==0)sumRatio =1;
		if(sumCountNot0==0)sumCountNot0 =1; //0으로 나누기 방지

		itr = mTargetsPositive.iterator();
		while(itr.hasNext()){
			wrr = itr.next();
			log.debug("비율선택... ["+ xmsg.selectKey +"/"+xmsg.selectKey2nd +"] keyIndex=" + keyIndex + wrr.getName() + "cnt="+wrr.getCounter(keyIndex)  + " tot="+sumCountNot0 +" ratio="+wrr.getRatio(keyIndex) +" ratioTot="+sumRatio );
			float rCount = ((float)(wrr.getCounter(keyIndex)) / sumCountNot0);
			float rRatio = ((float)wrr.getRatio(keyIndex) / sumRatio);
			if(  rCount <= rRatio) {			
				log.debug("비율선택 ["+ xmsg.selectKey +"/"+xmsg.selectKey2nd +"] keyIndex=" + keyIndex + "  결정=" + wrr.getName() + "rCount="+rCount+" rRatio="+rRatio );
				return wrr;
			}			 
		}//while

		if(mTargetsPositive.size()>0){ //비율로 결정되지 않으면 첫째꺼
			XTarget  xt = mTargetsPositive.get(0);
			log.debug("최후선택 ["+ xmsg.selectKey +"/"+xmsg.selectKey2nd +"] keyIndex=" + keyIndex + "  결정=" + xt.getName() );
			return xt;
		}
		log.debug("최후실패 ["+ xmsg.selectKey +"/"+xmsg.selectKey2nd +"] keyIndex=" + keyIndex  );
		return null;
	}

	@Override //유효한것만
	public Iterator<XTarget> validTargetsFor(XMessage xmsg){
		XTarget wrr;
		byte[] msg = xmsg !=null ? xmsg.mapped : null;

		mValidTargets.clear(); //매번 동적 할당 지양		
		for( int w=0; w<mTargets.size() ; w++) {
			wrr = mTargets.get(w);
			if(wrr.writable(msg) &&  wrr.getRatio(0)>=0){ 
				mValidTargets.add(wrr);
			}
		}
		return mValidTargets.iterator();
	}

}

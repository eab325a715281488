/*
 * Chooses a destination per message by weighing target counters against ratios held per key index.
 * selectFor resolves that index from the message's second or first select key through TypeCache
 * and stores it on the message. It builds the valid and positive lists from XTargetEx acceptance
 * and primary flags, or from writability and ratios. It then applies, in order, a specified target
 * name, a single valid target, a counter reset on alive changes, least-counter balancing when the
 * ratios are all zero, and finally the counter-versus-ratio split. The helper methods serve these
 * steps, and both working lists are instance fields rebuilt on each call.
 */
package com.rentavo.m1.frwx.xconn.select;

import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XSelector;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.frwx.xconn.XTargetEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceRatioSelector implements XSelector {
	ArrayList	<XTarget>	mTargets = new ArrayList	<XTarget> ();
	ArrayList	<XTarget>	mValidTargets = new ArrayList	<XTarget> ();
	ArrayList	<XTarget>	mTargetsPositive = new ArrayList	<XTarget>();
    Log log = LogFactory.getLog("Selector");
    TypeCache mTypeCache = new TypeCache();

	public ServiceRatioSelector(){
		// A failed refresh is only printed, so the selector is still built and later lookups go
		// through getTypeRatio as usual.
		try{	mTypeCache.refresh();		}
		catch(IOException ioex){	ioex.printStackTrace();	}
	}

	/* 모든 목적지의 primary 비율이 0 이면 true 를 리턴한다. */
	public boolean isPrimaryLoadBalance(ArrayList<XTarget> targets, int keyIndex){
		// An empty list gives false; otherwise every element is cast to XTargetEx, so a plain
		// XTarget in the list throws ClassCastException.
		if(targets.size() == 0)	return false;
		XTargetEx t;
		for(Iterator<XTarget> itr=targets.iterator();itr.hasNext();){
			t = (XTargetEx) itr.next();
			if(t.primaryRatio(keyIndex) != 0){
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns true only for a non-empty list whose ratios at keyIndex are all zero, which
	 * selectFor treats as a request to balance by counter rather than to split by ratio.
	 */
	public boolean isLoadBalance(ArrayList<XTarget> targets, int keyIndex){
		if(targets.size() == 0)	return false;
		for(Iterator<XTarget> itr=targets.iterator();itr.hasNext();){
			XTarget t = (XTarget) itr.next();
			if(t.getRatio(keyIndex) != 0){
				return false;
			}
		}
		return true;
	}
	/* The split list becomes the valid targets whose ratio at keyIndex is above 0. */
	void positiveAt(int keyIndex){
		// A ratio of zero drops a target here even though it stays valid.
		mTargetsPositive.clear();
		for(XTarget t : mValidTargets)
			if(t.getRatio(keyIndex) > 0)	mTargetsPositive.add(t);
	}
	/* 카운터가 제일 적은놈을 선택한다. */
	public XTarget selectBalancedTarget(ArrayList<XTarget> targets){
		// An empty list gives null; selectFor only calls this with at least two targets.
		if(targets.size() == 0)	return null;
		Iterator<XTarget> itr	= targets.iterator();
		XTarget	min = null;
		long	rmns, minRemains = 0;
		while(itr.hasNext()){
			// A later target replaces the minimum only with a strictly smaller counter, so ties go
			// to the earlier target.
			if(min == null){	min = (XTarget) itr.next();	minRemains = min.getCounter(-1);	}
			else{
				XTarget n = (XTarget) itr.next();
				rmns = n.getCounter(-1);
				if(rmns < minRemains){	min=n;	minRemains = rmns;	}
			}
		}
		return min;
	}
	/* 연결상태 변경됐으면 카운터를 리셋한다. */
	public void resetIfStatChanged(ArrayList<XTarget> targets, int keyIndex){
		Iterator<XTarget> itr = null;
		XTarget	wrr;
		itr	= targets.iterator();
		boolean bReset = false;
		while(itr.hasNext()){
			wrr = (XTarget) itr.next();
			// The scan stops at the first changed target, and then every target in the passed list
			// is reset, whether or not its ratio is positive.
			if(wrr.aliveStatChanged()){
				bReset = true;
				break;
			}
		}
		if(bReset){
			itr = targets.iterator();
			log	.info("연결상태변경. 분배기준 카운트 리셋. 0 ");
			while(itr.hasNext()){
				wrr = (XTarget) itr.next();
				wrr.setCounter(-2, 0);
			}
		}
	}

	/**
	 * Returns the new count after the add.
	 */
	public int addTarget	(XTarget target){
		mTargets	.add	(target);
		return mTargets.size();
	}

	/**
	 * 비율조정해서 목적지 선택
	 * primary 는 존중되도록 한다.
	 */
	public XTarget selectFor(XMessage xmsg, String keyType) {
        byte   []	msg = xmsg.src;
		long	ratio,ratioSub,sumRatio=0, sumCountNot0=0;
		float	rCount,rRatio;
		XTarget	wrr;
		XTargetEx	ewrr;
		Iterator	<XTarget> itr;

		mValidTargets	.clear();
		mTargetsPositive.clear();
		// Index 0 weighs by the total ratio; the lookups below can replace it.
		int keyIndex = 0;	/* 0:total */
		// selectKey2nd wins; selectKey is tried only if keyIndex is still 0 because the second key
		// is empty, is MASTER, has no entry, or its lookup threw.
		if(xmsg.selectKey2nd.length() > 0 && (! "MASTER".equals(xmsg.selectKey2nd))){
	        TypeCache.TypeRatio tr = null;
			try{	tr = mTypeCache.getTypeRatio(xmsg.selectKey2nd);	    }
				catch(IOException ex){	ex.printStackTrace();	}
			if(tr != null){
				keyIndex = tr.index;
				log	.debug("그룹고유번호["+xmsg.selectKey2nd+"] keyIndex="+keyIndex);
			}
		}
		if(keyIndex == 0 && (! "MASTER".equals(xmsg.selectKey)) ){
	        TypeCache.TypeRatio tr = null;
			try{	tr = mTypeCache.getTypeRatio(xmsg.selectKey);	    }
				catch(IOException ex){	ex.printStackTrace();	}
			if(tr != null){
				keyIndex = tr.index;
				log	.debug("업무식별자["+xmsg.selectKey+"] 결정:keyIndex="+keyIndex);
			}
		}
		// Stores the resolved index on the message; the debug dump below reads it back.
		xmsg.selectKeyIndex = keyIndex;
		boolean	hasPrimary = false;
		// The first target's type picks the branch for the whole list, and in this branch validity
		// comes only from acceptable(keyIndex), with no writability or ratio check.
		if(mTargets.size() > 0 && (mTargets.get(0) instanceof XTargetEx)){
			for(int w=0; w<mTargets.size(); w++){
				wrr = mTargets.get(w);
				ewrr = (XTargetEx)wrr;
				if(ewrr.acceptable(keyIndex)){
					mValidTargets.add(wrr);
					if(ewrr.primary(keyIndex)){
						mTargetsPositive.	add(wrr);
						hasPrimary = true;
					}
				}
			}
			// When no valid target is primary, a target counts as positive if either its total
			// ratio or its ratio at keyIndex is above zero.
			if(! hasPrimary){
				for(int w=0; w<mValidTargets.size(); w++){
					wrr = mValidTargets.get(w);
					ratio = wrr.getRatio(0);
					ratioSub = keyIndex == 0 ? ratio : wrr.getRatio(keyIndex);
					if(ratio > 0 || ratioSub > 0)	mTargetsPositive.	add(wrr);
				}
			}
		}else{
			for(int w=0; w<mTargets.size(); w++){
				wrr = mTargets.get(w);
				ratio = wrr.getRatio(0);
				ratioSub = keyIndex == 0 ? ratio : wrr.getRatio(keyIndex);
				// With keyIndex 0, ratioSub equals the total ratio, so both checks test the same
				// value.
				if(wrr.writable(msg) && ratio >= 0 && ratioSub >= 0){
					mValidTargets.add(wrr);
					if(ratio > 0 || ratioSub > 0)	mTargetsPositive.	add(wrr);
				}
			}
		}
		if(log.isDebugEnabled()){
			StringBuilder sb = new StringBuilder();
			sb.append(new String(xmsg.src,0,20));
			boolean	pstv,vald,aliv;
			long r0,r1;
			sb.append(" primary="+hasPrimary+" 2ndKey="+xmsg.selectKeyIndex+" ");
			for(int w=0; w<mTargets.size(); w++){
				wrr = mTargets.get(w);
				pstv = mTargetsPositive.indexOf(wrr)>=0;
				vald = mValidTargets.indexOf(wrr)>=0;
				aliv = wrr.writable(null);
				r0 = wrr.getRatio(0);
				r1 = wrr.getRatio(xmsg.selectKeyIndex);
				if(pstv)		sb.append(wrr.getName()+"(primary "+r0+","+r1+") ");
				else if(vald)	sb.append(wrr.getName()+"(on "+r0+","+r1+") ");
				else if(aliv)	sb.append(wrr.getName()+"(out-active "+r0+","+r1+") ");
				else 			sb.append(wrr.getName()+"(off  "+r0+","+r1+") ");
			}
			log	.debug(sb.toString());
		}
		if(mValidTargets.size() == 0)
			return null;    /* 유효한 목적지 없음 */

		// A named target bypasses all ratio logic and yields null when no valid target matches.
		if(xmsg.specifiedTarget.length() > 0){
			XTarget specified = null, t;
			for(itr=mValidTargets.iterator();itr.hasNext();){
				t = itr.next();
				if(t.getName().startsWith(xmsg.specifiedTarget)){	specified=t;	break; }	/* 이름 앞부분 일치 */
				// Second rule: a target name with M at position 2 matches a requested name with L
				// there when the first two characters match and the seven characters from position
				// 3 match, which needs both names to be at least ten characters long.
				if(t.getName().length() > 2 && xmsg.specifiedTarget.length() > 2
					&& t.getName().charAt(2) == 'M' &&  xmsg.specifiedTarget.charAt(2) == 'L'
					&& t.getName().regionMatches(false, 0, xmsg.specifiedTarget, 0, 2) 
					&& t.getName().regionMatches(false, 3, xmsg.specifiedTarget, 3, 7)){
						specified=t;	break; }	/* 세번째 자리 M/L 외 나머지 일치 */
			}
			log	.debug("지정분배 ["+xmsg.specifiedTarget+"] 결정:="+(specified != null ? specified.getName() : "") );
			return	specified;	/* valid 대상에서 주어진 목적지를 선택한다. Null 리턴가능 */
		}

		// A lone valid target is returned before any counter reset.
		if(mValidTargets.size() == 1){
			log	.debug("단일선택 ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex+"  결정="+mValidTargets.get(0).getName() );
			return mValidTargets.get(0);
		}

		itr = null;
		XTarget	min;
		// The reset runs before balancing, so the counters start over after any alive change.
		resetIfStatChanged(	mValidTargets, 0);
		// Both balancing branches return only when the ratios are all zero at index 0 or at
		// keyIndex; if total ratios are all zero but the keyIndex ratios are not, keyIndex is kept
		// for the split below, and in every other case keyIndex drops to 0.
		if(! hasPrimary && isLoadBalance(mValidTargets, 0)){
			if(keyIndex==0)           {   min = selectBalancedTarget(mValidTargets);  log	.debug("균형선택0 ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex+"  결정="+min.getName() );	return min;	}
			if(isLoadBalance(mValidTargets, keyIndex))
			{       min = selectBalancedTarget(mValidTargets);      log	.debug("균형선택x ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex+"  결정="+min.getName() );	return min;	}
		}else if(hasPrimary && mTargetsPositive.size() > 1 && isLoadBalance(mTargetsPositive, 0)){
			if(keyIndex==0)	{	min = selectBalancedTarget(mTargetsPositive);	log	.debug("균형선택P0 ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex+"  결정="+min.getName() );	return min;	}
			if(isLoadBalance(mTargetsPositive, keyIndex))
			{	min = selectBalancedTarget(mTargetsPositive);	log	.debug("균형선택Px ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex+"  결정="+min.getName() );	return min;	}
		}else keyIndex=0;
		// Without a primary, the split list is rebuilt from the ratios at the keyIndex used below.
		if(! hasPrimary) positiveAt(keyIndex);

		// One positive target is returned without comparing counters.
		if(mTargetsPositive.size() == 1){
			XTarget xt = mTargetsPositive.get(0);
			log	.debug("단일선택"+(hasPrimary?"P":"")+"2 ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex+"  결정="+xt.getName() );
			return xt;
		}

		itr	= mTargetsPositive.iterator();
		while(itr.hasNext()){
			wrr	= (XTarget) itr.next();
			// The sums use counters and ratios at the chosen keyIndex, so each index keeps its own
			// proportions.
			sumCountNot0	+= wrr.getCounter(keyIndex);
			sumRatio		+= wrr.getRatio(keyIndex);
		}
		if(sumRatio == 0)	sumRatio=1;
		if(sumCountNot0 == 0)	sumCountNot0=1;
		itr	= mTargetsPositive.iterator();
		while(itr.hasNext()){
			wrr	= (XTarget) itr.next();
			log	.debug("비율선택"+(hasPrimary?"P":"")+"... ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex+wrr.getName()+"cnt="+wrr.getCounter(keyIndex)+" tot="+sumCountNot0+" ratio="+wrr.getRatio(keyIndex)+" ratioTot="+sumRatio );
			// Example: X has ratio 1 and counter 5, Y has ratio 3 and counter 3; the sums are 4
			// and 8, so X gives 0.625 against 0.25 and is skipped, then Y gives 0.375 against 0.75
			// and is chosen.
			rCount	= (float)wrr.getCounter(keyIndex)/sumCountNot0;
			rRatio	= (float)wrr.getRatio(keyIndex)/sumRatio;
			if(rCount <= rRatio){
				log	.debug("비율선택"+(hasPrimary?"P":"")+" ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex+"  결정="+wrr.getName()+"rCount="+rCount+" rRatio="+rRatio );
				return wrr;
			}
		}
		// If no target passes, for example through float rounding, the first positive target is
		// used.
		if(mTargetsPositive.size() > 0){
			XTarget xt = mTargetsPositive.get(0);
			log	.debug("최후선택"+(hasPrimary?"P":"")+" ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex+"  결정="+xt.getName());
			return xt;
		}
		log	.debug("최후실패"+(hasPrimary?"P":"")+" ["+xmsg.selectKey+"/"+xmsg.selectKey2nd+"] keyIndex="+keyIndex);
		return null;
	}
	
	/**
	 * 해당 패킷을 수용가능한 목록.
	 * writable 이고 ratio 가 음수 아니면 목적지 목록에 넣는다.
	 * @return	NULL 아님. 목적지 목록. 없으면 size()==0
	 */
	@Override
	public Iterator<XTarget> validTargetsFor(XMessage xmsg) {
		byte[] msg = xmsg!=null ? xmsg.src : null;
		mValidTargets	.clear();
		for(int w=0; w<mTargets.size(); w++){
			XTarget wrr = (XTarget) mTargets.get(w);
			if(wrr.writable(msg) && wrr.getRatio(0) >= 0){
				mValidTargets.add(wrr);
			}
		}
		return (Iterator<XTarget>) mValidTargets.iterator();		
	}
	
	@Override
	public int size() {
		return mTargets.size();
	}
	@Override
	public void clear() {
		for(int w=0; w<mTargets.size(); w++){
			XTarget wrr = (XTarget) mTargets.get(w);
			wrr.close();
		}
		mTargets.clear();
	}
	public Iterator<XTarget> targets() {
		return	mTargets.iterator();
	}
	public Iterator<XTarget> validatedTargets() {
		return mValidTargets.iterator();
	}
	
}

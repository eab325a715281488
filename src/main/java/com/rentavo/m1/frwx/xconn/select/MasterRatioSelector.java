/*
 * Picks one destination per message from the registered targets by weighted ratio. selectFor keeps
 * targets that are writable for the message bytes and have a non-negative ratio at index 0. It
 * resets the counters of the positive-ratio targets if any valid target reports an alive-state
 * change. It then returns the valid target with the lowest counter when no ratio is positive, the
 * only positive target when there is one, or else the first positive target whose share of
 * counters does not exceed its share of ratios. selectFor rebuilds both working lists on every
 * call, and validTargetsFor also rebuilds mValidTargets, so validatedTargets reflects whichever of
 * the two ran last.
 */
package com.rentavo.m1.frwx.xconn.select;

import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XSelector;
import com.rentavo.m1.frwx.xconn.XTarget;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MasterRatioSelector implements XSelector {
	/**
	 * Registered targets in the order they were added; that order decides ties and the final
	 * fallback.
	 */
	ArrayList	<XTarget>	mTargets = new ArrayList	<XTarget>();
	ArrayList	<XTarget>	mValidTargets = new ArrayList	<XTarget> ();
	ArrayList	<XTarget>	mTargetsPositive = new ArrayList	<XTarget> ();
    Log log = LogFactory.getLog(this.getClass());

	/**
	 * Returns the new count, for example 3 after the third add; the same target can be added
	 * twice.
	 */
	public int addTarget	(XTarget target){
		mTargets	.add	(target);
		return mTargets.size();
	}

	/**
	 * 비율조정해서 목적지 선택
	 */
	public XTarget selectFor(XMessage xmsg, String key) {
		byte[] msg = xmsg.src;
		long	ratio,sumRatio=0, sumCountNot0=0, rmns, minRemains;
		XTarget	wrr;
		float	rCount,rRatio;
		XTarget	min;
		Iterator<XTarget> itr;
		
		mValidTargets	.clear();
		mTargetsPositive.clear();
		for(int w=0; w<mTargets.size(); w++){
			wrr = mTargets.get(w);
			ratio = wrr.getRatio(0);
			// A zero ratio keeps a target valid but leaves it out of the ratio split; a negative
			// ratio excludes it entirely.
			if(wrr.writable(msg) && ratio >= 0){
				mValidTargets.add(wrr);
				if(ratio > 0)	mTargetsPositive.	add(wrr);
			}
		}
		if(mValidTargets.size() == 0)
			return null;

		itr = null;
		itr	= mValidTargets.iterator();
		{
			/* 연결상태 변경됐으면 카운터를 리셋한다. */
			boolean bReset = false;
			// The scan stops at the first target that reports a change, since one change is enough
			// to trigger the reset.
			while(itr.hasNext()){
				wrr = (XTarget) itr.next();
				if(wrr.aliveStatChanged())
				{
					bReset = true;
					break;
				}
			}
			if(bReset)
			{
				itr = mValidTargets.iterator();
				log	.info("Connection Stat CHANGED!!!!!!!!!!!!!! every target counts set 0 ");
				/* 연결상태 변경되면 양수 목적지만 카운트 리셋한다. */
				for(itr=mTargetsPositive.iterator();itr.hasNext();)
				{
					wrr = (XTarget) itr.next();
					wrr.setCounter(0, 0);
				}
			}
		}

		/* 양수 비율 목적지가 없으면 카운터가 가장 적은 목적지를 쓴다. */
		if(mTargetsPositive.size() == 0){
			itr = mValidTargets.iterator();
			min = null;
			minRemains = 0;
			while(itr.hasNext()){
				// The first valid target seeds the minimum, and later ones replace it only with a
				// strictly smaller counter, so ties go to the earlier target.
				if(min == null){	min = itr.next();	minRemains = min.getCounter(-1);	}
				else{
					XTarget n = itr.next();
					rmns = n.getCounter(-1);
					if(rmns < minRemains){	min=n;	minRemains = rmns;	}
				}
			}
			if(min != null)
				return min;
		}
		/* 양수 비율 목적지가 하나면 그것을 선택한다. */
		if(mTargetsPositive.size() == 1)
				return mTargetsPositive.get(0);
		
		itr	= mTargetsPositive.iterator();
		while(itr.hasNext()){
			wrr	= (XTarget) itr.next();
			sumCountNot0	+= wrr.getCounter(0);
			sumRatio		+= wrr.getRatio(0);
		}
		// Both sums are forced to at least 1 so the divisions below never divide by zero.
		if(sumRatio == 0)	sumRatio=1;
		if(sumCountNot0 == 0)	sumCountNot0=1;
		itr	= mTargetsPositive.iterator();
		while(itr.hasNext()){
			wrr	= (XTarget) itr.next();
			// Example: A has ratio 3 and counter 2, B has ratio 1 and counter 2; the sums are 4
			// and 4, so A gives rCount 0.5 against rRatio 0.75 and is chosen.
			rCount	= (float)wrr.getCounter(0)/sumCountNot0;
			rRatio	= (float)wrr.getRatio(0)/sumRatio;
			if(rCount <= rRatio){
				return wrr;
			}
		}
		if(mTargetsPositive.size() > 0){
			return mTargetsPositive.get(0);
		}
		return null;
	}
	/**
	 * 해당 패킷을 수용가능한 목록.
	 * writable 이고 ratio 가 음수 아니면 목적지 목록에 넣는다.
	 * @return NULL 아님. 목적지 목록. 없으면 size()==0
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

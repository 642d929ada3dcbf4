/*
 * Fills a packet header with fixed version, flag and reserved values, the caller's service and
 * command ids cast to short, and a sequence number from a shared maker, then logs the result.
 */
package com.velrelin.yuwei.protobuf.base;

import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.shservice.support.SequenceNumberMaker;

public class DefaultHeader extends Header{

	private static final String TAG = DefaultHeader.class.getSimpleName();
	
	public DefaultHeader(int serviceId, int commandId){
		setVersion((short) 6);
		setFlag((short) 0);
		setServiceId((short) serviceId);
		setCommandId((short) commandId);
		short sequenceNumber = SequenceNumberMaker.getInstance().make();
		setSeqnum(sequenceNumber);
		setReserved((short) 48);
		MyLog.d(TAG, "packet#construct Default Header -> serviceId:"+serviceId+", commandId:"+commandId+", seqNo: "+sequenceNumber);
	}
}

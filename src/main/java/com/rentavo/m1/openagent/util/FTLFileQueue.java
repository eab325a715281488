package com.rentavo.m1.openagent.util;

import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1vela.ftl.ByteSequence;

/**
 * 
 * <p>
 * IPCFileQueue封装实现，以{@link com.rentavo.m1vela.ftl.ByteSequence}作为数据参数
 * <p>
 * @className FTLFileQueue
 */

public class FTLFileQueue extends IPCFileQueue {
    
    /**
     * @param cname
     */
    public FTLFileQueue(String cname) {
        super(cname);
    }

    /**
     * 写入数据入队
     * @Method writeBS
     * @param type
     * @param bs
     * @param idx
     * @param length
     * @return int
     */
    public int writeBS(int type, ByteSequence bs, int idx, int length) {
        // idx and length are passed unchanged against the array from getBaseBytes(), so they must
        // be positions inside that array. A null bs throws NullPointerException before anything is
        // written.
        return super.write(type, bs.getBaseBytes(), idx, length);
    }
    
    /**
     * isCopyOnWrite is passed straight through to IPCFileQueue.write.
     */
    public int writeBS(int type, ByteSequence bs, int idx, int length, boolean isCopyOnWrite) {
        return super.write(type, bs.getBaseBytes(), idx, length, isCopyOnWrite);
    }
    
    public int writeBS(int type, ByteSequence bs, int idx, int length, boolean isRef, long refTrans) {
        return super.write(type, bs.getBaseBytes(), idx, length, isRef, refTrans);
    }
    
    /**
     * 写入数据缓存
     * @Method writeBufBS
     * @param type
     * @param bs
     * @param idx
     * @param length
     * @param isCopyOnWrite
     * @return int
     */
    
    public int writeBufBS(int type, ByteSequence bs, int idx, int length, boolean isCopyOnWrite) {
        // None of these methods is synchronized, unlike FTLIPCWriter. No locking is added at this
        // level.
        return super.writeBuf(type, bs.getBaseBytes(), idx, length, isCopyOnWrite);
    }
    
    /**
     * 写入下一条缓存数据
     * @Method writeBufNextBS
     * @param type
     * @param bs
     * @param idx
     * @param length
     * @param isCopyOnWrite
     * @return int
     */
    public int writeBufNextBS(int type, ByteSequence bs, int idx, int length, boolean isCopyOnWrite) {
        return super.writeBufNext(type, bs.getBaseBytes(), idx, length, isCopyOnWrite);
    }
    
    /**
     * 读数据
     * @Method readBS
     * @param bs
     * @param idx
     * @param length
     * @return long
     */
    public long readBS(ByteSequence bs, int idx, int length){
        // Data is read into the array returned by getBaseBytes(), starting at idx. The return
        // value comes back unchanged from IPCFileQueue.read.
        return super.read(bs.getBaseBytes(), idx, length);
    }
    
    /**
     * 读入下一条
     * @Method readNextBS
     * @param trans 队列ID
     * @param bs 存放数据的ByteSequence对象
     * @param idx ByteSequence对象起始写的坐标
     * @param length 读取长度
     * @return long
     */
    public long readNextBS(long trans, ByteSequence bs, int idx, int length){
        // trans is passed through as given. idx and length are positions in bs's base array.
        return super.readNext(trans, bs.getBaseBytes(), idx, length);
    }
    

}

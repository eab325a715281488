package com.rentavo.m1.openagent.util;

import com.rentavo.m1.ipc.IPCReader;
import com.rentavo.m1vela.ftl.ByteSequence;

/**
 * 
 * <p>
 * {@link IPCReader} 的FTL子类实现
 * </p>
 * @className FTLIPCReader
 */
public class FTLIPCReader extends IPCReader {
    
    public FTLIPCReader(String cname) {
        super(cname);
    }
    
    /**
     * 从IPC读取数据到ByteSequence
     * @Method readBS
     * @param bs 存放数据的ByteSequence对象
     * @param address ByteSequence起始位置
     * @param length 读取长度
     * @param timeout 超时时间（毫秒）
     * @return int
     */
    public synchronized int readBS(ByteSequence bs, int address, int length, int timeout){
        // readBS and readMarkedBS are synchronized on this reader, so a blocking read holds the
        // lock for up to timeout milliseconds.
        return super.read(bs.getBaseBytes(), address, length, timeout);
    }
    
    /**
     * 从IPC指定缓冲区读取数据
     * @Method readBufBS
     * @param bs 存放数据的ByteSequence对象
     * @param address ByteSequence起始位置
     * @param length 读取长度
     * @param timeout 超时时间（毫秒）
     * @param depth 缓冲区编号
     * @return int
     */
    public int readBufBS(ByteSequence bs, int address, int length, int timeout, int depth){
        // This method is not synchronized, so it can run at the same time as readBS or
        // readMarkedBS. Note the order here: timeout comes before depth.
        return super.readBuf(bs.getBaseBytes(), address, length, timeout, depth);
    }
    
    /**
     * 读取IPC的Mark数据
     * @Method readMarkedBS
     * @param trans Mark索引
     * @param bs 存放数据的ByteSequence对象
     * @param address ByteSequence起始位置
     * @param length 读取长度
     * @return int
     */
    public synchronized int readMarkedBS(int trans, ByteSequence bs, int address, int length){
        // This takes no timeout. trans is the Mark index.
        return super.readMarked(trans, bs.getBaseBytes(), address, length);
    }

}

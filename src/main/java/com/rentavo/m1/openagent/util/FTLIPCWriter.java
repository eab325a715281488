package com.rentavo.m1.openagent.util;

import com.rentavo.m1.ipc.IPCWriter;
import com.rentavo.m1vela.ftl.ByteSequence;

/**
 * 
 * <p>
 * {@link IPCWriter} 的FTL子类实现
 * </p>
 * @className FTLIPCWriter
 */
public class FTLIPCWriter extends IPCWriter {
    
    public FTLIPCWriter(String cname) {
        super(cname);
    }

    /**
     * 向IPC写入指定类型的数据
     * @Method writeBS
     * @param type 数据类型
     * @param bs ByteSequence源数据
     * @param idx 起始位置
     * @param length 写入长度
     * @param timeout 超时时间（毫秒）
     * @return int
     */
    public synchronized int writeBS(int type, ByteSequence bs, int idx, int length, int timeout){
        // Every write here is synchronized on this writer, so writes through one object run one at
        // a time. A write waiting up to timeout keeps the others waiting.
        return super.write(type, bs.getBaseBytes(), idx, length, timeout);
    }
    
    /**
     * 向IPC写入数据
     * @Method writeBS
     * @param bs ByteSequence源数据
     * @param idx 起始位置
     * @param length 写入长度
     * @param timeout 超时时间（毫秒）
     * @return int
     */
    public synchronized int writeBS(ByteSequence bs, int idx, int length, int timeout){
        // This overload has no type argument and calls the untyped IPCWriter.write.
        return super.write(bs.getBaseBytes(), idx, length, timeout);
    }
    
    /**
     * 向IPC指定缓冲区写入指定类型的数据
     * @Method writeBufBS
     * @param type 数据类型
     * @param bs ByteSequence源数据
     * @param idx 起始位置
     * @param length 写入长度
     * @param depth 缓冲区编号
     * @param timeout 超时时间（毫秒）
     * @return int
     */
    public synchronized int writeBufBS(int type, ByteSequence bs, int idx, int length, int depth, int timeout){
        // Here depth comes before timeout, the reverse of FTLIPCReader.readBufBS. Swapping them
        // compiles without error because both are int.
        return super.writeBuf(type, bs.getBaseBytes(), idx, length, depth, timeout);
    }
    
    /**
     * 向IPC指定缓冲区写入数据
     * @Method writeBufBS
     * @param bs ByteSequence源数据
     * @param idx 起始位置
     * @param length 写入长度
     * @param depth 缓冲区编号
     * @param timeout 超时时间（毫秒）
     * @return int
     */
    public synchronized int writeBufBS(ByteSequence bs, int idx, int length, int depth, int timeout){
        return super.writeBuf(bs.getBaseBytes(), idx, length, depth, timeout);
    }
    
    /**
     * 向IPC写入MARK数据
     * @Method writeMarkBS
     * @param bs ByteSequence源数据
     * @param idx 起始位置
     * @param length 写入长度
     * @param timeout 超时时间（毫秒）
     * @return int
     */
    public synchronized int writeMarkBS(ByteSequence bs, int idx, int length, int timeout){
        // idx and length are positions in the array from getBaseBytes(), not offsets relative to
        // bs.
        return super.writeMark(bs.getBaseBytes(), idx, length, timeout);
    }
    
    /**
     * 向IPC指定Mark位置写入数据
     * @Method writeMarkAtBS
     * @param type 数据类型
     * @param bs ByteSequence源数据
     * @param idx 起始位置
     * @param length 写入长度
     * @param index Mark索引
     * @return int
     */
    public synchronized int writeMarkAtBS(int type, ByteSequence bs, int idx, int length, int index){
        // This takes no timeout. index is the Mark position being written.
        return super.writeMarkAt(type, bs.getBaseBytes(), idx, length, index);
    }

}

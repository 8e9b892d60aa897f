package com.brameto.common.utils;

import org.apache.log4j.Logger;

/**
 * Big-endian and little-endian helpers for fixed-width integers in byte arrays. Callers share one
 * instance obtained through getInstance.
 */
public class FrameUtils
{
    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches this class, and JVM class
     * initialisation guarantees it is built once.
     */
    private static class FrameUtilsHolder
    {
        private static final FrameUtils INSTANCE = new FrameUtils();
    }
    
    protected static final Logger logger = Logger.getLogger(FrameUtils.class);
    /**
     * 当前系统时间戳长度
     */
    public static final int TIME_STAMP_LENGTH_LONG = 8;
    
    public static FrameUtils getInstance()
    {
        return FrameUtilsHolder.INSTANCE;
    }
    
    private FrameUtils()
    {
    }
    
    /**
     * 获取当前系统时间
     * 
     * @return 系统时间戳数组
     */
    public byte[] createSystemTimeToBuffer()
    {
        byte[] timeBuffer = new byte[TIME_STAMP_LENGTH_LONG];
        // 编码 当前系统时间
        long now = System.currentTimeMillis();
        getInstance().setLongBigEndian(0, now, timeBuffer);
        
        return timeBuffer;
    }
    
    /**
     * 获取8个字节构建一个long型的数据
     * 
     * @param index 起始字节位置
     * @param array 消息数据
     * @return long
     */
    public long getLongBigEndian(int index, byte[] array)
    {
        // Each byte is masked with 0xffL before shifting so a negative byte does not sign-extend
        // into the higher bytes; bytes 00 00 00 00 00 00 00 FF give 255, not -1.
        return (array[index] & 0xffL) << 56 | (array[index + 1] & 0xffL) << 48 | (array[index + 2] & 0xffL) << 40
                | (array[index + 3] & 0xffL) << 32 | (array[index + 4] & 0xffL) << 24 | (array[index + 5] & 0xffL) << 16
                | (array[index + 6] & 0xffL) << 8 | (array[index + 7] & 0xffL);
    }
    
    /**
     * 获取4个字节构建一个unsigned int型的数据(以long型存储)
     * 
     * @param index 起始字节位置
     * @param array 消息数据
     * @return long
     */
    public long getUnsignedIntBigEndian(int index, byte[] array)
    {
        // Masking the widened int keeps bit 31 as value: bytes FF FF FF FF give 4294967295 instead
        // of -1.
        return getIntBigEndian(index, array) & 0xffffffffL;
    }
    
    /**
     * 获取2个字节构建一个unsigned short型的数据(以int型存储)
     * 
     * @param index 起始字节位置
     * @param array 消息数据
     * @return int
     */
    public int getUnsignedShortBigEndian(int index, byte[] array)
    {
        // The mask maps the signed short to 0..65535; bytes 80 00 give 32768.
        return getShortBigEndian(index, array) & 0xffff;
    }
    
    /**
     * 获取2个字节构建一个unsigned short型的数据(以int型存储)
     * 
     * @param index 起始字节位置
     * @param array 消息数据
     * @return int
     */
    public int getUnsignedShortLittleEndian(int index, byte[] array)
    {
        return getShortLittleEndian(index, array) & 0xffff;
    }
    
    /**
     * 把一个int型值转换成4个字节存放到缓冲区中 高字节在前低字节在后(大端模式)
     * 
     * @param index 起始字节位置
     * @param value int
     * @param array 消息数据
     */
    public void setIntBigEndian(int index, int value, byte[] array)
    {
        // The byte cast keeps only the low 8 bits of each shift. The array needs four bytes from
        // index or an ArrayIndexOutOfBoundsException is thrown.
        array[index] = (byte)(value >>> 24);
        array[index + 1] = (byte)(value >>> 16);
        array[index + 2] = (byte)(value >>> 8);
        array[index + 3] = (byte)value;
    }
    
    /**
     * 把一个long型值转换成8个字节存放到缓冲区中 高字节在前低字节在后(大端模式)
     * 
     * @param index 起始字节位置
     * @param value long
     * @param array 消息数据
     */
    public void setLongBigEndian(int index, long value, byte[] array)
    {
        array[index] = (byte)(value >>> 56);
        array[index + 1] = (byte)(value >>> 48);
        array[index + 2] = (byte)(value >>> 40);
        array[index + 3] = (byte)(value >>> 32);
        array[index + 4] = (byte)(value >>> 24);
        array[index + 5] = (byte)(value >>> 16);
        array[index + 6] = (byte)(value >>> 8);
        array[index + 7] = (byte)value;
    }
    
    /**
     * 把一个unsigned short型值转换成2个字节存放到缓冲区中 高字节在前低字节在后(大端模式)
     * 
     * @param index 起始字节位置
     * @param value int
     * @param array 消息数据
     */
    public void setShortBigEndian(int index, int value, byte[] array)
    {
        // Only the low 16 bits of value are written, so 65536 is stored as 00 00.
        array[index] = (byte)(value >>> 8);
        array[index + 1] = (byte)value;
    }
    
    /**
     * 把一个unsigned short型值转换成2个字节存放到缓冲区中 低字节在前高字节在后(小端模式)
     * 
     * @param index 起始字节位置
     * @param value int
     * @param array 消息数据
     */
    public void setShortLittleEndian(int index, int value, byte[] array)
    {
        array[index] = (byte)value;
        array[index + 1] = (byte)(value >>> 8);
    }
    
    /**
     * @param index 起始字节位置
     * @param array 消息数据
     * @return int
     */
    private int getIntBigEndian(int index, byte[] array)
    {
        return (array[index] & 0xff) << 24 | (array[index + 1] & 0xff) << 16 | (array[index + 2] & 0xff) << 8
                | array[index + 3] & 0xff;
    }
    
    /**
     * @param index 起始字节位置
     * @param array 消息数据
     * @return short
     */
    private short getShortBigEndian(int index, byte[] array)
    {
        // The high byte needs no mask because the short cast drops any sign extension above bit
        // 15.
        return (short)(array[index] << 8 | array[index + 1] & 0xff);
    }
    
    /**
     * @param index 起始字节位置
     * @param array 消息数据
     * @return short
     */
    private short getShortLittleEndian(int index, byte[] array)
    {
        return (short)(array[index] & 0xff | array[index + 1] << 8);
    }
}

package com.brameto.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Static string, date and hex helpers.
 */
public class StringUtil
{
    /** 日期格式对象集合 */
    private static final Map<String, SimpleDateFormat> formats = new HashMap<String, SimpleDateFormat>();
    
    private static Random random = new Random();
    
    // 常用的16进制转方法
    public static String byteToHexString(byte[] bArray)
    {
        // Each byte becomes two upper-case hex digits plus a space, so the result ends with a
        // space; {0x0A, 0xFF} gives "0A FF ".
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++)
        {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
            {
                // toHexString drops leading zeros, so a single digit gets a 0 in front.
                sb.append(0);
            }
            sb.append(sTemp.toUpperCase()).append(" ");
        }
        return sb.toString();
    }
    
    public static Boolean isNotNull(String str)
    {
        return str != null && !str.equals("");
    }
    
    public static Boolean isNull(String str)
    {
        return str == null || str.equals("");
    }
    
    /**
     * 获取当前时间格式yyyy-MM-dd HH:mm:ss字符串.
     * @return 当前时间
     */
    public static String getDateNow()
    {
        String key = "yyyy-MM-dd HH:mm:ss";
        return getDateNow(key);
    }
    
    /**
     * 获取当前时间，并根据格式字符串返回时间格式.
     * @return 当前时间
     */
    public static synchronized String getDateNow(String formatStr)
    {
        SimpleDateFormat format;
        // Formats are cached per pattern string, so each pattern is compiled once and then reused.
        // The cache and the formats are shared, so callers on several threads take turns.
        if (formats.containsKey(formatStr))
        {
            format = formats.get(formatStr);
        }
        else
        {
            format = new SimpleDateFormat(formatStr);
            formats.put(formatStr, format);
        }
        return format.format(new Date());
    }
    
    /**
     * 数字前补零, 超出位数时返回"0000"
     */
    public static String formatZero(String str, int digit)
    {
        int strLen = str.length();
        int zeroLen = digit - strLen;// 需要补0的长度
        // A string longer than digit always yields "0000", whatever digit is; "12345" with digit 3
        // gives "0000".
        if (zeroLen < 0)
        {
            return "0000";
        }
        
        String zero = "";
        for (int i = 0; i < zeroLen; i++)
        {
            zero += "0";
        }
        return zero + str;
    }
    
    public static long getTimeDifference(Date beginTime, Date endTime)
    {
        try
        {
            return (endTime.getTime() - beginTime.getTime());
        }
        catch (Exception ex)
        {
            return 0L;
        }
    }
    
    public static boolean isNumber(String str)
    {
        // The * also matches nothing, so "" counts as a number.
        return Pattern.matches("^[0-9]*$", str);
    }
    
    public static String byteArrayToString(byte[] array)
    {
        String s = "";
        for (byte b : array)
        {
            // %02X prints the byte's two's-complement value: -1 becomes "FF".
            s += String.format("%02X", b) + " ";
        }
        // 去除前后空格
        s = s.trim();
        return s;
    }
    
    /**
     * Reverse of byteArrayToString. Only the first two characters of each space-separated token
     * are read. Any token shorter than two characters, including the empty token left by a double
     * space or an empty input, or one whose two characters are not both hex digits, makes the
     * whole result null.
     */
    public static byte[] stringToByteArray(String str)
    {
        // 去除前后空格
        str = str.trim();
        String[] array = str.split(" ");
        byte[] b = new byte[array.length];
        int i = 0;
        try
        {
            for (String hexPair : array)
            {
                if (Character.digit(hexPair.charAt(0), 16) < 0 || Character.digit(hexPair.charAt(1), 16) < 0)
                {
                    return null;
                }
                byte byteHigh = (byte)(Character.digit(hexPair.charAt(0), 16) & 0xff);
                byte byteLow = (byte)(Character.digit(hexPair.charAt(1), 16) & 0xff);
                b[i] = (byte)(byteHigh << 4 | byteLow);
                i++;
            }
        }
        catch (Exception e)
        {
            b = null;
        }
        return b;
    }
}

/*
 * Reads and writes UTF-8 text files in two forms: a key/value config format with one entry per
 * line, and whole-text load and save capped at 10485760 characters. Errors are caught and logged
 * through LogManager. They then become false, an empty map, or the text read so far. An oversized
 * text or a file that cannot be created also shows an error dialog through UiFactory.
 */
package com.brameto.views.network.tools;

import com.brameto.common.log.LogManager;
import com.brameto.common.utils.StringUtil;
import com.brameto.views.network.factory.UiFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class FileUtil {
    protected final static Logger logger = Logger.getLogger(FileUtil.class);

    public static boolean WriteConfigFile(String path,List<Map<String,Object>> dt)
    {
        return WriteFile(dt,path);
    }

    public static Map<String,Object> ReadConfigFile(String path)
    {
        return ReadFile(path);
    }

    /**
     * exists() is also true when a directory is at that path.
     */
    public static boolean ExistConfigFile(String path)
    {
        File file = new File(path);
        return file.exists();
    }

    /**
     * 将数据写入到文件
     * @param dt 数据
     * @param fileName 文件名
     * @return 写入结果
     */
    private static boolean WriteFile(List<Map<String,Object>> dt,String fileName)
    {
        try
        {
            // A null or empty list returns false before the file is created or opened.
            if(dt == null || dt.size() < 1) return false;
            File file = new File(fileName);
            if(!file.exists())
                if(!file.createNewFile()) return false;

            // Written as UTF-8, the charset ReadFile reads it with.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file,false), StandardCharsets.UTF_8);
            // Each entry is written as key, separator, value and CRLF; for example, key "port" and
            // value 8080 give "port[:Key:Value:]8080". A missing key or value is written as the
            // text "null".
            for(Map<String,Object> map : dt)
                writer.write(map.get("key")+"[:Key:Value:]"+
                        map.get("value")+"\r\n");
            writer.close();
            return  true;
        }
        catch (Exception ex)
        {
            LogManager.LogError(logger,"Write "+fileName+" error: " + ex.getMessage());
            return false;
        }
    }

    /**
     * 从文件中读取数据
     * @param fileName 文件名
     * @return 读取结果
     */
    private static Map<String,Object> ReadFile(String fileName)
    {
        Map<String,Object> infos =  new HashMap<>();
        try
        {
            InputStreamReader reader = new InputStreamReader(
                    new FileInputStream(fileName), StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String info;
            while ((info = bufferedReader.readLine())!=null){
                // split takes a regex, so the bracket is escaped; readLine has already removed the
                // line ending. A line holding only the separator splits into nothing and is
                // skipped.
                String[] msgList = info.split("\\[:Key:Value:]");
                if(msgList.length < 1) continue;

                // A line with no separator is stored under "*". This includes a blank line, and
                // also "key[:Key:Value:]" with an empty value, because split drops trailing empty
                // parts. Each such line replaces the previous one; for duplicate keys the last
                // line wins, and any parts after a second separator are ignored.
                if(msgList.length < 2)
                    infos.put("*",msgList[0]);
                else
                    infos.put(msgList[0],msgList[1]);

            }
            bufferedReader.close();
            reader.close();
        }
        catch (Exception ex)
        {
            // On failure, for example a missing file, the map keeps whatever lines were read
            // before the error.
            LogManager.LogError(logger,"Read "+fileName+" error: " + ex.getMessage());
        }
        return infos;
    }

    public static String ReadText(String fileName)
    {
        StringBuilder infos = new StringBuilder();
        try
        {
            InputStreamReader reader = new InputStreamReader(
                    new FileInputStream(fileName), StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String info;
            while ((info = bufferedReader.readLine())!=null){
                // Every line, including the last, gets CRLF, whatever line ending the file used.
                infos.append(info).append("\r\n");
                // The limit counts characters, not bytes, and includes the added CRLFs; 10485760
                // is 10 × 1024 × 1024.
                if(infos.length() > 10485760)
                {
                    bufferedReader.close();
                    reader.close();

                    UiFactory.createMessageDialog("错误","文件过大", JOptionPane.ERROR_MESSAGE);
                    // Oversized text returns "", the same result as an empty file.
                    return "";
                }
            }
            bufferedReader.close();
            reader.close();
        }
        catch (Exception ex)
        {
            LogManager.LogError(logger,"Read "+fileName+" error: " + ex.getMessage());
        }
        return infos.toString();
    }

    public static boolean SaveText(String fileName,String data)
    {
        try
        {
            if(StringUtil.isNull(data)) return false;
            // The same 10485760 limit, counted in characters.
            if(data.length() > 10485760)
            {
                UiFactory.createMessageDialog("错误","数据量过大",JOptionPane.ERROR_MESSAGE);
                return false;
            }

            File file = new File(fileName);
            if(!file.exists())
            {
                if(!file.createNewFile())
                {
                    UiFactory.createMessageDialog("错误","创建文件失败",JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            // false means the file is truncated, not appended to. UTF-8, as ReadText reads it.
            Writer writer = new OutputStreamWriter(new FileOutputStream(fileName,false), StandardCharsets.UTF_8);
            writer.write(data);
            writer.close();
            return  true;
        }
        catch (Exception ex)
        {
            LogManager.LogError(logger,"Write "+fileName+" error: " + ex.getMessage());
            return false;
        }
    }

}

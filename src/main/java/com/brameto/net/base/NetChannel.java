/*
 * Abstract base for a network channel: implementations supply the connection lifecycle and raw
 * byte sending, while this class keeps a selected flag with change listeners and frames outgoing
 * bytes with an optional big-endian length prefix before passing them to sendByteContent.
 */
package com.brameto.net.base;

import com.brameto.common.utils.FrameUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class NetChannel
{
    public abstract boolean isConnected();

    public abstract void init();
    
    public abstract void create();

    public abstract void shutDown();

    /**
     * 定义属性改变监听器列表
     */ 
    private List<PropertyChangedEvent> propertyChangedEvents = new ArrayList<PropertyChangedEvent>();
   
    /**
     * 是否被选中
     */ 
    private boolean isSelected = true;

    /**
     * 添加属性改变监听器
     */
    public void addPropertyChangedEvent(PropertyChangedEvent event) {
        propertyChangedEvents.add(event);
    }

    public boolean isSelected() {
        return isSelected;
    }
    
    public void setSelected(boolean selected) {
        this.isSelected = selected;

        // Every registered listener is told on each call, even when the value did not change, and
        // only the name "isSelected" is passed, so listeners read the new value through
        // isSelected().
        for (PropertyChangedEvent event : propertyChangedEvents)
        {
            event.OnPropertyChanged("isSelected");
        }
    }
    
    /**
     * 设置是否自动重连的标志位
     */ 
    public abstract void setAutoConnect(boolean autoConnect);
    
    public abstract void sendJsonContent(String content);
    
    public abstract void sendByteContent(byte[] content);

    public void sendContentWithLength(byte[] sendBuffer, int lengthBytes)
    {
        // A null or empty buffer sends nothing.
        if (sendBuffer != null && sendBuffer.length > 0)
        {
            byte[] content;
            // With a 4-byte prefix, a 300-byte payload goes out as 00 00 01 2C followed by the
            // payload, 304 bytes in all.
            if (lengthBytes == 4)
            {
                int sendBufferLen = sendBuffer.length;
                byte[] sendBufferLenArray = new byte[lengthBytes];
                FrameUtils.getInstance().setIntBigEndian(0, sendBufferLen, sendBufferLenArray);
                content = new byte[sendBufferLen + 4];
                System.arraycopy(sendBufferLenArray, 0, content, 0, 4);
                System.arraycopy(sendBuffer, 0, content, 4, sendBufferLen);
            }
            else if (lengthBytes == 2)
            {
                int sendBufferLen = sendBuffer.length;
                byte[] sendBufferLenArray = new byte[lengthBytes];
                // Only the low 16 bits of the length fit, so a 70000-byte payload would be
                // announced as 0x1170.
                FrameUtils.getInstance().setShortBigEndian(0, sendBufferLen, sendBufferLenArray);
                content = new byte[sendBufferLen + 2];
                System.arraycopy(sendBufferLenArray, 0, content, 0, 2);
                System.arraycopy(sendBuffer, 0, content, 2, sendBufferLen);
            }
            else if (lengthBytes == 0)
            {
                // With no prefix, the caller's array is passed on as is.
                content = sendBuffer;
            }
            else
            {
                // Any other prefix size sends nothing and raises no error.
                return;
            }

            sendByteContent(content);
        }
    }
}

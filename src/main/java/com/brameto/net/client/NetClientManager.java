/*
 * Netty 3 client that holds one connection to a fixed server address. Init must run first to build
 * the bootstrap and pipeline; doConnect then starts an asynchronous connect. The NetClientHandler
 * in the pipeline calls back onChannelConnected, messageReceived and onChannelClosed, which record
 * the current channel and fan the events out to the registered listeners in the order they were
 * added. send writes through that current channel, disconnect and shutDown drop it, and close
 * shuts down the bootstrap.
 */
package com.brameto.net.client;

import com.brameto.common.log.LogManager;
import com.brameto.common.thread.NamedThreadFactory;
import com.brameto.net.base.events.OnActiveEvent;
import com.brameto.net.base.events.OnInActiveEvent;
import com.brameto.net.base.events.OnReceivedEvent;
import com.brameto.net.client.factory.ClientPipelineFactory;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.execution.MemoryAwareThreadPoolExecutor;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.jboss.netty.handler.timeout.IdleState;

public class NetClientManager {

    public static final int EVENT_THREAD_POOL_SIZE = 2;
    /**
     * Used both as the core size of the worker executor and as the number of NIO worker threads.
     */
    public static final int IO_THREAD_POOL_SIZE = 2;

    private String serverIp;
    private int serverPort;

    private ClientBootstrap bootstrap;
    /**
     * Set only by onChannelConnected and cleared only by disconnect; after a remote close it still
     * holds the closed channel.
     */
    private Channel clientChannel;
    private List<OnReceivedEvent> receivedEvents = new ArrayList<OnReceivedEvent>();
    private List<OnActiveEvent> activeEvents = new ArrayList<OnActiveEvent>();
    private List<OnInActiveEvent> inActiveEvents = new ArrayList<OnInActiveEvent>();
    /**
     * Set while a connect attempt is pending so doConnect starts no second one; the connect future
     * listener clears it, or the catch when the attempt cannot start.
     */
    private final AtomicBoolean doConnecting = new AtomicBoolean(false);

    protected static final Logger logger = Logger.getLogger(NetClientManager.class);

    public NetClientManager(String serverIp, int serverPort) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
    }
    
    public boolean isConnected()
    {
        // This stays true only while the stored channel itself reports connected, so a remotely
        // closed channel counts as disconnected even though it is not null.
        return clientChannel != null && clientChannel.isConnected();
    }

    public String getServerIp() {
        return this.serverIp;
    }
    
    public int getServerPort() {
        return this.serverPort;
    }
    
    /**
     * 初始化网络接入类.
     */
    public void Init(int headerSize) {
        // Failures are only logged; if one happens before the bootstrap is created, bootstrap
        // stays null and doConnect then fails inside its own catch.
        try {
            InitBootstrap(headerSize);
        } catch (Exception ex) {
            String info = "Catch an exception : " + ex.getMessage();
            LogManager.LogError(logger, info);
        }
    }

    private void InitBootstrap(int headerSize) {
        try {
            // Executors.newCachedThreadPool
            // 是一个CachedThreadPool线程池， 和fixedThreadPool不同的是， 此线程池会尽可能多的保持线程处于等待请求的状态，
            // 避免了线程的重复创建和销毁的开销。
            // bossExecutor，workerExecutor
            ExecutorService bossExecutor = Executors.newCachedThreadPool();
            // The two zeros turn off the per-channel and total limits on queued memory, and
            // threads above the core size end after 300 idle seconds.
            ExecutorService workerExecutor = new MemoryAwareThreadPoolExecutor(IO_THREAD_POOL_SIZE, 0, 0, 300,
                    TimeUnit.SECONDS, new NamedThreadFactory("Socket Client Worker Thread "));
            // 有序EVENT使用线程池， 会对消息并发启用分配不同的线程来处理， 业务处理可采用并发，
            // 并将处理结果进行有序的回发。 业务处理不受网络包有序所限制， 可达到业务处理最大化。
            ExecutorService eventExecutor = new OrderedMemoryAwareThreadPoolExecutor(EVENT_THREAD_POOL_SIZE, 0, 0, 300,
                    TimeUnit.SECONDS, new NamedThreadFactory("Socket Client Event Thread "));
            // Every call to Init builds fresh executors and a fresh bootstrap, and close only
            // shuts down the latest one.
            bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(bossExecutor, workerExecutor,
                    IO_THREAD_POOL_SIZE));
            // 设置一个处理客户端消息和各种消息事件的类(Handler)
            bootstrap.setPipelineFactory(new ClientPipelineFactory(headerSize, eventExecutor, new NetClientHandler(this)));
            // Options without the child. prefix apply to this client socket; the child. form is
            // only read by server bootstraps.
            bootstrap.setOption("reuseAddress", true);
            bootstrap.setOption("child.reuseAddress", true);
            // If more than 64 KiB of writes are pending, the channel reports itself unwritable
            // until the backlog drops below 32 KiB.
            bootstrap.setOption("writeBufferHighWaterMark", 64 * 1024);
            bootstrap.setOption("writeBufferLowWaterMark", 32 * 1024);
            // 如果你关闭了Nagle算法，如果需要流量最小化，则要注意additional segments的影响，
            // 一般对于流量小的情况下都是要打开Nagle算法或者定期调用channel.flush()函数或者channel.write(msg).sync()
            bootstrap.setOption("tcpNoDelay", true);
            bootstrap.setOption("keepAlive", true);
            bootstrap.setOption("sendBufferSize",65536);
            bootstrap.setOption("receiveBufferSize",65536);
        } catch (Exception ex) {
            String info = "Catch an exception : " + ex.getMessage();
            LogManager.LogError(logger, info);
        }
    }

    public void addReceivedEvent(OnReceivedEvent event) {
        // Duplicates are kept, so a listener that is added twice is called twice.
        receivedEvents.add(event);
    }

    public void AddActiveEvent(OnActiveEvent event) {
        activeEvents.add(event);
    }
    
    public void AddInActiveEvent(OnInActiveEvent event) {
        inActiveEvents.add(event);
    }
    
    public void channelExceptionCaught(Channel channel, Throwable cause) {
        LogManager.LogError(logger, "Catch an exception when receive message from netty client : " + "exception--" + cause.toString());
    }
    
    /**
     * Empty hook; the handler closes the idle channel after this returns.
     */
    public void channelIdleState(Channel channel, IdleState state) {
    }

    public void messageReceived(Channel channel, Object content) {
        try {
            // shortValue keeps only the low 16 bits of the Integer id, so an id of 70000 appears
            // as 4464.
            short channelId = channel.getId().shortValue();
            String message = "Channel-" + channelId + "receive message";

            for (OnReceivedEvent event : receivedEvents)
            {
                // The ipAddress parameter receives this built text, not an address; if a listener
                // throws, the loop stops and later listeners miss the message.
                event.messageReceived(this, channel, message, content);
            }
        } catch (Exception ex) {
            LogManager.LogError(logger, "Catch an exception [" + ex.getMessage() + "]");
        }
    }

    public void onChannelClosed(Channel channel) {
        try {
            short shortId = channel.getId().shortValue();
            String message = "Channel-[" + shortId + "] Disconnected";
            for (OnInActiveEvent event : inActiveEvents)
            {
                // If a listener throws, the loop ends here and the log line below is skipped.
                event.onConnectionClosed(channel, message);
            }

            LogManager.LogInfo(logger,message);

        } catch (Exception ex) {
            LogManager.LogError(logger, "Catch an exception [" + ex.getMessage() + "]");
        }
    }

    public void onChannelConnected(Channel channel) {
        try {
            short shortId = channel.getId().shortValue();
            // The channel is stored before the listeners run, so a listener may already call send.
            clientChannel = channel;
            String message = "Channel-[" + shortId + "] Connected";

            for (OnActiveEvent event : activeEvents)
            {
                event.onConnectionOpen(channel, message);
            }
            LogManager.LogInfo(logger,message);
            
        } catch (Exception ex) {
            LogManager.LogError(logger, "Catch an exception [" + ex.getMessage() + "]");

        }
    }

    public synchronized void send(Object messageObj, Boolean close) {
        // When there is no connection nothing is written; only the null case is logged.
        if (messageObj == null && !isConnected()) {
            LogManager.LogInfo(logger, "Channel Inactive Send Content-[" + messageObj + "]");
            return;
        }

        if (isConnected()) {
            byte[] message;
            // Strings are encoded with the platform default charset; any type other than String or
            // byte[] makes this cast throw ClassCastException to the caller.
            if (messageObj instanceof String)
                message = ((String) messageObj).getBytes();
            else
                message = (byte[]) messageObj;

            // The write is asynchronous, so the log line below records the request, not the
            // delivery.
            doWrite(message, close);
            LogManager.LogInfo(logger,"Channel-[" + clientChannel.getId().shortValue() + "] Send Content-[" + messageObj + "]");
        }
    }

    /**
     * Protected hook a subclass can override to decide per response; here it returns the caller's
     * flag unchanged.
     */
    protected boolean isNeedClose(Object response, boolean close)
    {
        return close;
    }
    
     /**
     * 建立通道连接
     */  
    public synchronized void doConnect() {
        try {
            // The flag keeps blocking repeat calls after the lock is released, for as long as the
            // connect is still pending.
            if (isConnected() || doConnecting.get()) return;
            doConnecting.set(true);
            // Returns at once; with a null bootstrap the call throws, and the catch resets the
            // flag.
            ChannelFuture chFuture = bootstrap.connect(new InetSocketAddress(serverIp, serverPort));
            chFuture.addListener(future ->{
                // 立即重置标志，表示connect过程已经完成（无论成功与否）
                doConnecting.set(false);
                Channel ch = future.getChannel();
                // 判断连接是否成功
                if (ch != null && ch.isConnected()) {
                    ch.setAttachment(this);
                    LogManager.LogDebug(logger, "Create Net Client.");
                } 
            });
        } catch (Exception ex) {
            doConnecting.set(false);
            LogManager.LogError(logger, "Catch an exception when receive connect to channel : " + "exception--" + ex.getMessage());
        }
    }
    
    public synchronized void disconnect() {
        if (clientChannel != null) {
            // clientChannel is set to null before the handler's disconnect callback arrives;
            // shared locking with send keeps a send from seeing the switch halfway through.
            clientChannel.disconnect();
            clientChannel = null;
            LogManager.LogDebug(logger, "Close Net Client.");
        }
    }
    
    private ChannelFuture doWrite(Object contentObj, Boolean close) {
        ChannelFuture writeFuture = null;
        try {
            if (!(contentObj instanceof byte[])) {
                return writeFuture;
            }
            
            byte[] content = (byte[]) contentObj;
            int limit = content.length;
            // The payload is copied into a fresh buffer, so changes to the caller's array after
            // send returns do not change what is written.
            ByteBuffer returnBuffer = ByteBuffer.allocate(limit);
            returnBuffer.put(content, 0, limit);
            returnBuffer.rewind();
            ChannelBuffer duplicateBuffer = ChannelBuffers.wrappedBuffer(returnBuffer);
            writeFuture = clientChannel.write(duplicateBuffer);

            if (isNeedClose(contentObj, close)) {
                // CLOSE closes the channel once the write has completed, whether or not it
                // succeeded.
                writeFuture.addListener(ChannelFutureListener.CLOSE);
            }
        } catch (Exception ex) {
            LogManager.LogError(logger, "Catch an exception [" + ex.getMessage() + "]");
            return null;
        }

        return writeFuture;
    }
    
    public void shutDown() {
        try {
            // This only disconnects; call close afterwards to shut down the bootstrap.
            disconnect();
        } catch (Exception ex) {
            LogManager.LogError(logger, "Catch an exception [" + ex.getMessage() + "]");
        }
    }

    public void close() {
        // If Init never ran, bootstrap is null and this call throws.
        bootstrap.shutdown();
    }
}

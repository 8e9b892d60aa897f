/*
 * Runs a Netty 3 TCP server on all interfaces and fans its channel events out to registered
 * listeners. createServer and shutDown hand the start and stop work to a cached thread pool, so
 * both return before the bind or close has happened. The start path first probes the port with a
 * throwaway ServerSocket, then builds the bootstrap and binds. NetServerHandler calls the
 * onChannel methods, which keep clientsDict mapping each channel id string to a JsonServerClient
 * and pass every event to the matching listener list.
 */
package com.brameto.net.server;

import com.brameto.common.log.LogManager;
import com.brameto.common.thread.NamedThreadFactory;
import com.brameto.net.base.NetChannel;
import com.brameto.net.base.events.OnActiveEvent;
import com.brameto.net.base.events.OnInActiveEvent;
import com.brameto.net.base.events.OnReceivedEvent;
import com.brameto.net.server.factory.ServerPipelineFactory;
import com.brameto.net.server.tools.JsonServerClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.MemoryAwareThreadPoolExecutor;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

/**
 * 标准服务端，接收传输json格式的封包内容信息
 */
public class NetServerManager {

	/**
	 * 日志对象
	 */
	protected static final Logger logger = Logger.getLogger(NetServerManager.class);

	/**
	 * 接收事件列表
	 */
	private List<OnReceivedEvent> receivedEvents = new ArrayList<OnReceivedEvent>();
	/**
	 * 活动事件列表
	 */
	private List<OnActiveEvent> activeEvents = new ArrayList<OnActiveEvent>();
	/**
	 * 失效事件列表
	 */
	private List<OnInActiveEvent> inActiveEvents = new ArrayList<OnInActiveEvent>();

	/**
	 * 绑定的通道
	 */
	private Channel boundChannel;
	/**
	 * 绑定的端口
	 */
	private int bindPort;

	/**
	 * 客户端集合
	 */
	private Map<String, NetChannel> clientsDict = new ConcurrentHashMap<String, NetChannel>();

	/**
	 * 服务器地址
	 */
	public String serverAddress;

	/**
	 * 服务器端口号
	 */
	public int serverPort;

	/**
	 * 线程池
	 */
	private ExecutorService executor;

	/**
	 * io线程
	 */
	private int ioThreads = Runtime.getRuntime().availableProcessors();

	/**
	 * 服务器初始化引导程序
	 */
	protected ServerBootstrap bootstrap;

	/**
	 * 执行线程
	 */
	protected ExecutorService eventExecutor;

	/**
	 * 是否已经连接
	 */
	public boolean isConnected() {
		// Reports whether the listening channel is open, not any client connection. It returns
		// false before the asynchronous bind finishes and after CloseServer.
		if (boundChannel == null) {
			return false;
		}

		return boundChannel.isOpen();
	}

	/**
	 * 创建服务端
	 */
	public void createServer(final int port, final int headerSize) {
		// 判定端口号
		if (port < 1) {
			// Ports below 1 return without scheduling anything, so port 0 never asks for an
			// ephemeral port.
			return;
		}

		// bindPort is used for the bind and serverPort for the availability probe; both take the
		// same value here.
		this.bindPort = port;
		this.serverPort = port;
		// The pool is created once and then reused by later createServer and shutDown calls.
		if (this.executor == null) {
			// 创建缓存线程池
			this.executor = Executors.newCachedThreadPool();
		}

		// 提交任务
		this.executor.submit(() -> {
			// 服务端启动
			startServer(headerSize);
		});
	}

	/**
	 * 停止服务端
	 */
	public void shutDown() {
		// 判定线程池是否为空
		if (this.executor == null) {
			// 创建一个缓存线程池
			this.executor = Executors.newCachedThreadPool();
		}

		// 提交任务
		this.executor.submit(() -> {
			// 服务端关闭启动
			doShutDown();
		});
	}

	// region Server Method
	/**
	 * 开始服务端
	 */
	private void startServer(int headerSize) {
		runServer(headerSize);

		// 输出日志
		LogManager.LogInfo(logger, "Start Frame Serve Bind To [" + this.bindPort + "] Successful");
	}

	/**
	 * 停止服务端
	 */
	private void doShutDown() {
		// 关闭服务端
		CloseServer();
	}

	/**
	 * 运行服务端
	 * @param _headerSize
	 */
	private void runServer(int _headerSize) {
		// checkPortBound throws when the port is taken, which jumps to the catch below before any
		// thread pool or bootstrap is created.
		try {
			// 检测端口是否绑定
			checkPortBound();
			// 创建缓存线程池
			ExecutorService bossExecutor = Executors.newCachedThreadPool();
			// 初始化内存感应线程池执行程序
			ExecutorService workerExecutor = new MemoryAwareThreadPoolExecutor(this.ioThreads, 0, 0,
					300, TimeUnit.SECONDS, new NamedThreadFactory("worker thread "));

			// 事件线程数目
			int eventThreads = 16;
			// Created only once, so it is reused if the server is started again. The ordered
			// executor keeps one channel's events in sequence while different channels run in
			// parallel on up to 16 threads. The two zero limits disable per-channel and total
			// memory caps.
			if (this.eventExecutor == null) {
				// 初始化有序内存感应线程池执行程序
				this.eventExecutor = new OrderedMemoryAwareThreadPoolExecutor(eventThreads, 0, 0, 300,
						TimeUnit.SECONDS, new NamedThreadFactory("event thread "));
			}

			// 实例化服务端引导程序，并链式绑定bossExecutor（负责监听网络连接的事件）、workerExecutor（负责处理连接产生的网络读写请求的事件）、this.ioThreads:workerExecutor中的线程数
			this.bootstrap = new ServerBootstrap(
					new NioServerSocketChannelFactory(bossExecutor, workerExecutor, this.ioThreads));
			// 设置PipelineFactory
			this.bootstrap.setPipelineFactory(new ServerPipelineFactory(_headerSize, eventExecutor, new NetServerHandler(this)));
			// 允许重用本地地址
			this.bootstrap.setOption("reuseAddress", true);
			// 子通道允许重用本地地址
			this.bootstrap.setOption("child.reuseAddress", true);
			// 当写入缓存超过该值后，将禁止写入
			this.bootstrap.setOption("writeBufferHighWaterMark", 65536);
			// 当写入缓存低于该值后，将重新允许写入
			this.bootstrap.setOption("writeBufferLowWaterMark", 32768);
			// 禁用Nagle算法，数据立即发送
			this.bootstrap.setOption("child.tcpNoDelay", true);

			// 64 KiB socket buffers on accepted channels, the same size as the high water mark
			// above.
			this.bootstrap.setOption("child.sendBufferSize", 65536);

			this.bootstrap.setOption("child.receiveBufferSize", 65536);
			// 绑定通道
			InetSocketAddress inetSocketAddress = new InetSocketAddress("0.0.0.0", this.bindPort);
			// bind waits for the bind to complete and throws on failure, so boundChannel is set
			// only when the port is actually bound.
			this.boundChannel = this.bootstrap.bind(inetSocketAddress);
		} catch (Exception ex) {
			// 日志记录
			LogManager.LogInfo(logger, "Catch an Exception : " + ex.getMessage());
		}
	}

	/**
	 * 关闭服务端
	 */
	private void CloseServer() {
		// The finally block releases the bootstrap's boss and worker pools even when closing the
		// channel throws, for example when no bind has happened and boundChannel is still null.
		try {
			// 关闭通道
			this.boundChannel.close();
			// 清空绑定通道
			this.boundChannel = null;
		} catch (Exception ex) {
			// 日志记录
			LogManager.LogInfo(logger, "Catch an Exception : " + ex.getMessage());
		} finally {
			// 判定服务器初始化启动程序中是否有数据
			if (this.bootstrap != null) {
				// 释放服务器资源
				this.bootstrap.releaseExternalResources();
				// 关闭服务器
				this.bootstrap.shutdown();
			}
		}
	}
	// endregion

	/**
	 * 判定端口是否被绑定
	 * @throws IOException 
	 */
	public void checkPortBound() throws IOException {
		// 初始化返回值
		boolean result = true;
		String message = "";
		ServerSocket socket = null;
		// Opening a ServerSocket on the wildcard address with a backlog of 100 succeeds only if
		// the port is free. In that case result becomes false and nothing is thrown.
		try {
			// 生成一个服务器套接字
			socket = new ServerSocket(getServerPort(), 100, InetAddress.getByName("0.0.0.0"));
			// 判定服务器套接字是否绑定，并设置验证结果
			result = false;
		} catch (Exception e) {
			// 检测端口是否为占用，记录异常消息，并设置验证结果
			message = e.getMessage();
			// Any failure counts as taken. For example, port 8080 already held by another process
			// raises a bind error, and its message becomes the IOException text below.
			result = true;
		} finally {
			// 判定服务端套接字是否为空
			if (socket != null) {
				// The probe socket must be released so the real bind can take the port; an error
				// while closing it is ignored.
				try {
					// 关闭服务端套接字
					socket.close();
				} catch (IOException e) {
					// 语句捕获，避免出错退出
				}
			}
		}

		// Thrown to runServer, which catches it and skips building the server.
		if (result) {
			// 抛出检测异常
			throw new IOException(message);
		}
	}

	/**
	 * 获得通道集合
	 * 
	 * @return
	 */
	public Map<String, NetChannel> getChannels() {
		// This is the live map, keyed by the whole channel id, so no two open channels share a key.
		return this.clientsDict;
	}

	/**
	 * 获得服务器地址
	 * 
	 * @return
	 */
	public String getServerAddress() {
		return this.serverAddress;
	}

	/**
	 * 设置服务器地址
	 * 
	 * @param _serverAddress
	 */
	public void setServerAddress(String _serverAddress) {
		this.serverAddress = _serverAddress;
	}

	/**
	 * 获得服务器端口号
	 * 
	 * @return
	 */
	public int getServerPort() {
		return this.serverPort;
	}

	/**
	 * 设置服务器端口号
	 * 
	 * @param serverPort
	 */
	public void setServerPort(int serverPort) {
		// Changes the port that checkPortBound probes but not bindPort, which only createServer
		// sets.
		this.serverPort = serverPort;
	}

	/**
	 * 添加接收事件
	 * @param event
	 */
	public void addReceivedEvent(OnReceivedEvent event) {
		// Listeners are called in the order they were added; one added twice is called twice per
		// message.
		this.receivedEvents.add(event);
	}

	/**
	 * 添加活动事件
	 * @param event
	 */
	public void addActiveEvent(OnActiveEvent event) {
		this.activeEvents.add(event);
	}

	/**
	 * 添加失效事件
	 * @param event
	 */
	public void addInActiveEvent(OnInActiveEvent event) {
		this.inActiveEvents.add(event);
	}

	// region Right EVENT Deal
	/**
	 * 通道激活处理
	 * @param channel
	 */
	public void onChannelActive(Channel channel) {
		// 转换通道编号为字符串
		String channelId = String.valueOf(channel.getId());
		// 移除当前通道编号
		clientsDict.remove(channelId);

		// 生成一个服务端客户端对象
		JsonServerClient client = new JsonServerClient(channel);
		// 同时将服务器客户端和服务器关联
		clientsDict.put(channelId, client);

		// 输出日志
		LogManager.LogInfo(logger, "Channel-[" + channelId + "] Connected.");

		// 生成消息对象
		String message = "Channel-" + channelId + "active";
		// Listeners run after the new client is in clientsDict, so they can already find it
		// through getChannels by the id string.
		for (OnActiveEvent event : this.activeEvents) {
			event.onConnectionOpen(channel, message);
		}
	}

	/**
	 * 通道停用处理
	 * @param channel
	 */
	public void onChannelInactive(Channel channel) {
		// 转换通道编号为字符串
		String channelId = String.valueOf(channel.getId());
		// 移除当前通道编号
		clientsDict.remove(channelId);
		// 输出日志
		LogManager.LogInfo(logger, "Channel-[" + channelId + "] Disconnected.");

		// 生成消息对象
		String message = "Channel-" + channelId + "inactive";
		// The entry is removed before listeners run, so they no longer find this channel through
		// getChannels.
		for (OnInActiveEvent event : this.inActiveEvents) {
			event.onConnectionClosed(channel, message);
		}
	}

	/**
	 * 通道消息处理
	 * @param channel
	 * @param content
	 */
	public void onChannelMessage(Channel channel, Object content) {
		// 转换通道编号为字符串
		String channelId = String.valueOf(channel.getId());
		// 判定内容是否为2进制数组
		if (content instanceof byte[]) {
			// 转换内容为字符串
			String text = new String((byte[]) content, StandardCharsets.UTF_8);
			// 输出日志
			LogManager.LogInfo(logger, "Channel-[" + channelId + "] Read Bytes-[" + text + "]");

			// 生成消息对象
			String message = "Channel-" + channelId + "receive message";
			// Only byte[] content reaches listeners. The UTF-8 text is used just for the log;
			// listeners get the raw bytes together with the fixed description string.
			for (OnReceivedEvent event : this.receivedEvents) {
				event.messageReceived(this, channel, message, content);
			}
		}
	}

	/**
	 * 通道异常处理
	 * @param channel
	 * @param exception
	 */
	public void onChannelException(Channel channel, Throwable exception) {
		// 日志记录，输出崩溃信息
		LogManager.LogDebug(logger, "Catch an exception : " + exception.getMessage());
	}
	// endregion
}

package com.brameto.net.client.tools;

import com.brameto.business.OnTimeTickListener;
import com.brameto.business.ServerTimeTickManager;
import com.brameto.common.log.LogManager;
import com.brameto.common.utils.StringUtil;
import com.brameto.net.base.NetChannel;
import com.brameto.net.base.events.OnActiveEvent;
import com.brameto.net.base.events.OnInActiveEvent;
import com.brameto.net.base.events.OnReceivedEvent;
import com.brameto.net.client.NetClientManager;

import org.apache.log4j.Logger;

/**
 * <p>JSON内容 客户端</p>
 * 
 */
public class JsonContentClient extends NetChannel {

	/**
	 * 服务器IP地址
	 */
	private String serverIp;
	/**
	 * 服务器端口号
	 */
	private int serverPort;
	/**
	 * 是否自动连接
	 */
	private boolean connAlways;
	/**
	 * 头长度
	 */
	private int headerSize;
	/**
	 * 客户端锁，确保线程安全
	 */
	private final Object clientLock = new Object();
	/**
	 * 客户端管理对象
	 */
	private NetClientManager netClient;
	/**
	 * 服务器时钟监听，自动重连
	 */
	private final OnTimeTickListener reConnectListener = this::reConnect;

	/**
	 * 日志对象
	 */
	protected static final Logger logger = Logger.getLogger(JsonContentClient.class);

	/**
	 * 获得服务器IP地址
	 * @return
	 */
	public String getServerIp() {
		return serverIp;
	}

	/**
	 * 获得端口号
	 * @return
	 */
	public int getServerPort() {
		return serverPort;
	}

	/**
	 * 创建一个JsonContentClient实例
	 * @param _serverIp
	 * @param _port
	 * @param _connAlways
	 * @param _headerSize
	 */
	public JsonContentClient(String _serverIp, int _port, boolean _connAlways, int _headerSize) {
		// Order matters: init creates netClient, connectToServer needs it, and the tick listener
		// then retries through reConnect on every server time tick until shutDown or close. If the
		// address is invalid, netClient stays null and every later call does nothing.
		this.serverIp = _serverIp;
		this.serverPort = _port;
		this.connAlways = _connAlways;
		this.headerSize = _headerSize;
		// 初始化客户端
		init();
		// 连接服务器
		connectToServer();
		// 添加服务器时间监听
		ServerTimeTickManager.getInstance().addListener(reConnectListener);
	}

	/**
	 * 当前是否连接
	 */
	@Override
	public boolean isConnected() {
		// A null netClient counts as disconnected.
		return netClient != null && netClient.isConnected();
	}

	/**
	 * 初始化客户端
	 */
	@Override
	public void init() {
		try {
			// 判定参数是否有效
			if (StringUtil.isNull(serverIp) || serverPort <= 0) {
				LogManager.LogError(logger, "【JsonContentClient】： Init Error: Invalid Address");
				return;
			}

			// 创建客户端管理
			netClient = new NetClientManager(serverIp, serverPort);
			// 初始化客户端管理对象
			netClient.Init(headerSize);
		} catch (Exception ex) {
			LogManager.LogError(logger, "【JsonContentClient】： Init Error--ex ： " + ex.getMessage());
		}
	}

	/**
	 * 开始客户端
	 */
	@Override
	public void create() {
		// 恢复自动重连的时钟监听
		ServerTimeTickManager.getInstance().addListener(reConnectListener);
		// 连接服务器
		connectToServer();
	}

	/**
	 * 关闭客户端
	 */
	@Override
	public void shutDown() {
		// The tick listener goes first, so a client shut down while its link is down does not
		// reconnect later; create() adds it back. Beyond that, it does nothing when not connected,
		// while close() below acts regardless of state.
		ServerTimeTickManager.getInstance().removeListener(reConnectListener);
		if (!isConnected()) {
			return;
		}

		if (netClient != null) {
			// 关闭客户端
			netClient.shutDown();
		}
	}

	/**
	 * 关闭连接
	 */
	public void close() {
		ServerTimeTickManager.getInstance().removeListener(reConnectListener);
		if (netClient != null) {
			// 关闭客户端
			netClient.close();
		}
	}

	/**
	 * 发送字节流内容
	 */
	@Override
	public void sendByteContent(byte[] content) {
		// 判定参数是否有效
		if (content == null || content.length <= 0) {
			// Null or empty content is dropped without a log.
			return;
		}

		if (!this.isConnected()) {
			// Content sent while disconnected is logged and discarded, not queued.
			LogManager.LogError(logger, "Socket is not connect, SendRequest error");
			return;
		}

		try {
			// 写入连接管道
			netClient.send(content, false);
		} catch (Exception ex) {
			LogManager.LogError(logger, "SCK发送请求时捕获异常:" + ex.getMessage());
		}
	}

	/**
	 * 发送JSON字符串内容
	 */
	@Override
	public void sendJsonContent(String content) {
		// 判定参数是否有效
		if (content == null || content.length() <= 0) {
			return;
		}

		if (!this.isConnected()) {
			LogManager.LogError(logger, "Socket is not connect, SendRequest error");
			return;
		}

		try {
			// 写入连接管道
			netClient.send(content, false);
		} catch (Exception ex) {
			LogManager.LogError(logger, "SCK发送请求时捕获异常:" + ex.getMessage());
		}

	}

	/**
	 * 设置是否自动连接请求
	 */
	@Override
	public void setAutoConnect(boolean auto) {
		// 同步控制，确保线程安全
		synchronized (clientLock) {
			// Uses the same lock as reConnect, so a tick never sees the flag change in the middle
			// of a reconnect attempt.
			this.connAlways = auto;
		}
	}

	/**
	 * 重新连接服务器
	 */
	public void reConnect() {
		// Runs on every server time tick. It reconnects only when auto-connect is on and the link
		// is down, and logs each attempt.
		try {
			// 同步控制，确保线程安全
			synchronized (clientLock) {
				// 如果设置自动连接，并且当前未连接
				if (connAlways && !isConnected()) {
					LogManager.LogWarn(logger, "Server lost connection, try to reconnect.");
					// 连接服务器
					connectToServer();
				}
			}
		} catch (Exception ex) {
			LogManager.LogError(logger, "Catch an exception : " + ex.getMessage());
		}
	}

	/**
	 * 连接服务器
	 */
	public void connectToServer() {
		// 如果已经连接，不在重连
		if (isConnected()) {
			// Nothing happens if already connected or if init left netClient null.
			return;
		}

		if (netClient != null) {
			// 连接服务器
			netClient.doConnect();
		}
	}

	/**
	 * 添加接收事件
	 * @param handler
	 */
	public void addReceiveEvent(OnReceivedEvent handler) {
		// Handlers added while netClient is null are silently dropped.
		if (netClient == null || handler == null) {
			return;
		}

		// 添加事件
		netClient.addReceivedEvent(handler);
	}

	/**
	 * 添加激活事件
	 * @param handler
	 */
	public void addActiveEvent(OnActiveEvent handler) {
		if (netClient == null || handler == null) {
			return;
		}

		// 添加事件
		netClient.AddActiveEvent(handler);
	}

	/**
	 * 添加停用事件
	 * @param handler
	 */
	public void addInActiveEvent(OnInActiveEvent handler) {
		if (netClient == null || handler == null) {
			return;
		}

		// 添加事件
		netClient.AddInActiveEvent(handler);
	}
}

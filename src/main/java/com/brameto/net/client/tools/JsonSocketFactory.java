package com.brameto.net.client.tools;

import com.brameto.common.log.LogManager;
import com.brameto.net.base.NetChannel;
import com.brameto.net.base.events.OnReceivedEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>JSON套接字工厂</p>
 * 
 */
public class JsonSocketFactory {

	/**
	 * 客户端管道Map
	 */
	private Map<String, NetChannel> clients = new HashMap<>();

	/**
	 * JSON消息事件Map
	 */
	private Map<String, Map<String, OnReceivedEvent>> jsonMessageEvents = new HashMap<>();

	/**
	 * 日志对象
	 */
	private static final Logger logger = Logger.getLogger(JsonSocketFactory.class);

	/**
	 * 创建一个JsonSocketFactory实例
	 */
	public JsonSocketFactory() {

	}

	/**
	 * 创建客户端
	 * @param key
	 * @param serverIp
	 * @param port
	 * @param connAlways
	 * @param headerSize
	 * @return
	 */
	public NetChannel createClient(String key, String serverIp, int port, boolean connAlways, int headerSize) {
		// 判定客户端是否已存在
		if (clients.containsKey(key)) {
			// An existing key returns the existing client, and the address, port and other
			// arguments are then ignored.
			return clients.get(key);
		}

		// 创建JSON内容客户端管理对象
		JsonContentClient client = new JsonContentClient(serverIp, port, connAlways, headerSize);

		// 判定JSON消息事件是否包含
		if (jsonMessageEvents.containsKey(key)) {
			// 获得Handler集合
			for (OnReceivedEvent handler : jsonMessageEvents.get(key).values()) {
				// 添加到客户端中
				client.addReceiveEvent(handler);
			}
		}

		// 添加客户端到客户端集合中
		clients.put(key, client);
		// By now, handlers stored earlier under this key, such as ones kept after removeClient,
		// are attached to the new client.
		return client;
	}

	/**
	 * 获得客户端集合
	 * 
	 * @return
	 */
	public Map<String, NetChannel> getClients() {
		return clients;
	}

	/**
	 * 获得指定客户端
	 * @param key
	 */
	public NetChannel getClient(String key) {
		if (clients.containsKey(key)) {
			return clients.get(key);
		}

		return null;
	}

	/**
	 * 移除客户端
	 * @param key
	 */
	public void removeClient(String key) {
		if (clients.containsKey(key)) {
			// The client is shut down before removal, and its stored handlers in jsonMessageEvents
			// are kept.
			clients.get(key).shutDown();
			clients.remove(key);
		}
	}

	/**
	 *关闭所有客户端
	 */
	public void shutDown() {
		// 遍历客户端管道集合
		for (NetChannel client : clients.values()) {
			client.shutDown();
		}
		clients.clear();
	}

	/**
	 * 添加JSON事件到集合中
	 * @param key
	 * @param handleName
	 * @param handler
	 */
	private void addJsonEventToMap(String key, String handleName, OnReceivedEvent handler) {
		// 从客户端中获得客户端管道
		NetChannel client = clients.get(key);

		// 判定客户端是否为JSON客户端
		if (!(client instanceof JsonContentClient)) {
			// Only JsonContentClient instances take handlers, and other NetChannel types are
			// skipped silently.
			return;
		}

		// 判定JSON消息事件中，是否已经包含该键值
		if (!jsonMessageEvents.containsKey(key)) {
			jsonMessageEvents.put(key, new HashMap<>());
		}

		// 获得当前客户端的消息处理器集合
		Map<String, OnReceivedEvent> handlers = jsonMessageEvents.get(key);
		// 判定消息处理名称，是否相同
		if (handlers.containsKey(handleName)) {
			// Handler names are unique per key: a duplicate is logged and the first handler is
			// kept.
			LogManager.LogError(logger, "发现重复HandleName");
			return;
		}

		// 设置消息处理器
		jsonMessageEvents.get(key).put(handleName, handler);
		// 设置接收事件句柄
		((JsonContentClient) client).addReceiveEvent(handler);
	}

	/**
	 * 添加句柄
	 * @param _handleName
	 * @param _handler
	 */
	public void addHandler(String _handleName, OnReceivedEvent _handler) {
		// 遍历所有客户端编号
		for (String key : clients.keySet()) {
			// 添加JSON事件到集合中
			addJsonEventToMap(key, _handleName, _handler);
		}
	}

	/**
	 * 添加句柄
	 * @param _key
	 * @param _handleName
	 * @param _handler
	 */
	public void addHandler(String _key, String _handleName, OnReceivedEvent _handler) {
		// 判定客户端集合中，是否包含该客户端编号
		if (!clients.containsKey(_key)) {
			return;
		}

		// 添加JSON事件到集合中
		addJsonEventToMap(_key, _handleName, _handler);
	}

	/**
	 * 清除句柄
	 */
	public void clearHandler() {
		// Clears only the stored maps. Handlers already added to live clients stay attached, so
		// this affects only clients created later.
		for (String key : jsonMessageEvents.keySet()) {
			jsonMessageEvents.get(key).clear();
		}
	}

	/**
	 * 清除句柄
	 * @param _key
	 */
	public void clearHandler(String _key) {
		if (jsonMessageEvents.containsKey(_key)) {
			jsonMessageEvents.get(_key).clear();
		}
	}
}

package com.brameto.net.client.tools;

import com.brameto.net.base.NetChannel;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>JSON内容 工具</p>
 * 
 */
public class JsonContentTools {

	/**
	 * 日志对象
	 */
	private static final Logger logger = Logger.getLogger(JsonContentTools.class);

	/**
	 * 创建一个JsonContentTools实例
	 */
	private JsonContentTools() {

	}

	/**
	 * 获得一个JsonContentTools实例
	 */
	public static JsonContentTools getInstance() {
		// Holder idiom: the instance is created on the first call, and JVM class initialisation
		// makes that thread-safe without locks.
		return JsonContentToolsHolder.INSTANCE;
	}

	/**
	 * <p>内部类：确保线程安全</p>
	 * 
	 */
	private static class JsonContentToolsHolder {
		/**
		 * 实例
		 */
		private static final JsonContentTools INSTANCE = new JsonContentTools();
	}

	/**
	 * 发送消息，群发
	 * @param factory 工厂管理对象
	 * @param message 发送消息内容
	 */
	public void sendMessage(JsonSocketFactory factory, String message) {
		// 获得客户端管道集合
		Map<String, NetChannel> clients = factory.getClients();

		// 遍历客户端集合
		for (NetChannel client : clients.values()) {
			// 发送JSON内容
			client.sendJsonContent(message);
		}
	}

	/**
	 * 发送消息
	 * @param factory 工厂管理对象
	 * @param key 管道键值
	 * @param message  发送消息内容
	 */
	public void sendMessage(JsonSocketFactory factory, String key, String message) {
		// 获得指定客户端管道
		NetChannel client = factory.getClient(key);
		// An unknown key is ignored without a log, and a null client below is ignored the same
		// way.
		if (client != null) {
			// 发送JSON内容
			client.sendJsonContent(message);
		}
	}

	/**
	 * 发送消息
	 * @param client 客户端管道对象
	 * @param message 发送消息内容
	 */
	public void sendMessage(NetChannel client, String message) {
		if (client != null) {
			// 发送JSON内容
			client.sendJsonContent(message);
		}
	}
}

/*
 * Tests a captured data string against an interceptor condition. The condition's prefix picks the
 * rule: match, no match, any listed value, none listed, or all listed, with list values separated
 * by commas. DoCheckValue turns the index text into a position. CheckValue then applies the rule
 * either as substring containment (position 0) or as an exact comparison at a 1-based position.
 * GetTypes offers the same prefixes with labels for a combo box.
 */
package com.brameto.views.network.tools;

import com.brameto.common.log.LogManager;
import com.brameto.common.utils.StringUtil;
import com.brameto.views.network.ui.ComBoxItemBean;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class InterceptorTools {

	public static final String TypeEquals = "@=:";
	public static final String TypeEqualsNo = "@!=:";
	public static final String TypeInOnce = "@in:";
	public static final String TypeOutOnce = "@out:";
	public static final String TypeEqualsAll = "@all:";
	public static final String TypeEqualsNoAll = "@!all:";

	protected static final Logger logger = Logger.getLogger(InterceptorTools.class);

	public static ArrayList<ComBoxItemBean> GetTypes() {
		ArrayList<ComBoxItemBean> list = new ArrayList<ComBoxItemBean>();
		list.add(new ComBoxItemBean(TypeEquals, "拦截"));
		list.add(new ComBoxItemBean(TypeEqualsNo, "不拦截"));
		list.add(new ComBoxItemBean(TypeInOnce, "拦截列表"));
		list.add(new ComBoxItemBean(TypeOutOnce, "不拦截列表"));
		list.add(new ComBoxItemBean(TypeEqualsAll, "多条件拦截"));
		list.add(new ComBoxItemBean(TypeEqualsNoAll, "多条件不拦截"));
		return list;
	}

	/**
	 * 比较index位置的字符串
	 */
	private static boolean CheckValueByIndex(String condition, String info, int index, boolean isHex) {
		if (isHex) {
			// In hex mode the info is split on single spaces and the index counts tokens, so "AA
			// BB CC" with index 2 compares "BB"; otherwise the index counts characters.
			String[] infos = info.split(" ");
			// The index is 1-based, so a position past the end gives false instead of throwing.
			if (infos.length < index) {
				return false;
			}
			String value = infos[index - 1];
			return value.equals(condition);
		} else {
			char[] infos = info.toCharArray();
			if (infos.length < index) {
				return false;
			}
			char value = infos[index - 1];
			return condition.equals(String.valueOf(value));
		}
	}

	/**
	 * 比较数据是否包含在字符串中
	 * 
	 * @param index
	 *            为0时为包含比较
	 */
	private static boolean CheckValue(String condition, String info, int index, boolean isHex) {

		try {

			boolean isContains = index == 0;// 是否是包含比较
			if (condition.startsWith(TypeEquals)) {
				// replace strips every occurrence of the prefix, not only the leading one.
				String realValue = condition.replace(TypeEquals, "");
				return isContains ? info.contains(realValue) : CheckValueByIndex(realValue, info, index, isHex);
			}
			if (condition.startsWith(TypeEqualsNo)) {
				String realValue = condition.replace(TypeEqualsNo, "");
				return isContains ? (!info.contains(realValue)) : (!CheckValueByIndex(realValue, info, index, isHex));
			}
			if (condition.startsWith(TypeInOnce)) {
				String[] realValues = condition.replace(TypeInOnce, "").split(",");

				for (String realValue : realValues) {
					// Any single listed value matching is enough.
					if (isContains ? info.contains(realValue) : CheckValueByIndex(realValue, info, index, isHex))
						return true;
				}
				return false;

			}
			if (condition.startsWith(TypeOutOnce)) {
				String[] realValues = condition.replace(TypeOutOnce, "").split(",");

				for (String realValue : realValues) {
					// One listed value matching makes the whole check fail.
					if (isContains ? info.contains(realValue) : CheckValueByIndex(realValue, info, index, isHex))
						return false;
				}
				return true;
			}
			if (condition.startsWith(TypeEqualsAll)) {
				String[] realValues = condition.replace(TypeEqualsAll, "").split(",");

				for (String realValue : realValues) {
					// Every listed value must match; the first miss returns false.
					if (isContains ? !info.contains(realValue) : !CheckValueByIndex(realValue, info, index, isHex))
						return false;
				}
				return true;
			}
			if (condition.startsWith(TypeEqualsNoAll)) {
				String[] realValues = condition.replace(TypeEqualsNoAll, "").split(",");

				for (String realValue : realValues) {
					if (isContains ? info.contains(realValue) : CheckValueByIndex(realValue, info, index, isHex))
						return false;
				}
				return true;
			}
			// Without a known prefix the whole condition is compared as one value.
			return isContains ? info.contains(condition) : CheckValueByIndex(condition, info, index, isHex);
		} catch (Exception e) {
			// An exception is logged and the check falls through to true, so the data counts as
			// matching.
			LogManager.LogError(logger, "警告：添加过滤器失败:" + condition);
		}

		return true;

	}

	public static boolean DoCheckValue(String index, String value, String info, boolean isHex) {

		// A value that StringUtil.isNull rejects never matches.
		if (StringUtil.isNull(value)) {
			return false;
		}
		int indexN = 0;
		// 空值为包含比较
		if (StringUtil.isNull(index)) {
			indexN = 0;
		} else {
			if (StringUtil.isNumber(index)) {
				indexN = Integer.parseInt(index);
			} else {
				// A non-numeric index is read as text and a number joined by a colon, and the part
				// after the first colon is used, so "pos:3" gives 3.
				String[] indexs = index.split(":");
				indexN = Integer.parseInt(indexs[1]);
			}
		}
		return CheckValue(value, info, indexN, isHex);
	}
}

/*
 * Returns one of eight fixed usage hints by index, wrapping any int into range.
 */
package com.brameto.views.network.tools;

/**
 * 接收面板打开时显示的使用提示
 */
public class ModelUtils {

    private static final String[] MODELS = {
            "提示：发送内容中的 $(1-3) 每次发送依次取 1、2、3，循环使用",
            "提示：发送内容中的 *(a,b) 每次发送随机取 a 或 b",
            "提示：<s-N> 把内容分成多条，间隔 N 毫秒依次发送，如 A<s-100>B",
            "提示：以 # 开头的分段不会发送，可用作注释",
            "提示：勾选 HEX发送 后按十六进制发送，如 68 69，模板取值范围为 0-255",
            "提示：勾选 自动回传 后，收到与回传规则匹配的信息会自动回复规则内容",
            "提示：添加条件后，匹配的接收信息不在主面板显示，勾选 是否分发 可在新窗口查看",
            "提示：勾选 定时发送 后按 间隔 毫秒重复发送，取消勾选即停止"
    };

    /**
     * 按序号取一条提示，序号超出时取模
     */
    public static String getModel(int index) {
        // The remainder lies in -7..7 before abs, so any index works: 10 gives 2, -3 gives 3, and
        // Integer.MIN_VALUE gives 0.
        return MODELS[Math.abs(index % MODELS.length)];
    }
}

/*
 * Callback contract for the server clock, invoked once per tick.
 */
package com.brameto.business;

/**
 * 服务器时钟监听器, 每次时钟滴答调用一次
 */
public interface OnTimeTickListener {
    void OnServerTimeTickEvent();
}

/*
 * Receives each diagnostic line the SDK writes, one string per call.
 */
package com.dallario.wifi;

/**
 * 日志输出
 */
public interface ILogger {
    void log(String info);
}

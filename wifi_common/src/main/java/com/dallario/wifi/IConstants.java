package com.dallario.wifi;

/**
 * SDK中共用的常量
 */
public interface IConstants {
    /**
     * 开卡类型：免费（广告）
     */
    int BUSINESS_TYPE_FREE = 1;
}

package com.library.starcor.ad.listener;

/**
 * Reports whether global setup succeeded.
 */
public interface InitCallback {
    /**
     * 全局初始化的状态回调
     * @param state 状态 true 成功 false 失败
     * @param result 结果
     */
    void onResult(boolean state,String result);
}

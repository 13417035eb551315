package com.welnevia.listener;

/**
 * 游戏初始化监听（CloudGameManager.init 保存）
 */
public interface InitListener {
}

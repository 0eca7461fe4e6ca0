package com.fenmeria.zhengxi.inf;

/**
 * Receives a message the link did not match to a pending request.
 */
public interface IPushMessage<T> {
	void onPush(T message);
}

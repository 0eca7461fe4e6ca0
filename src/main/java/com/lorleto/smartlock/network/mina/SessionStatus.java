package com.lorleto.smartlock.network.mina;

/**
 * Bus event for connection changes; state is one of the STATE_ codes, and obj and val default to
 * null and 0.
 */
public class SessionStatus {
	public static final int STATE_CONNECT_READY = 0;//准备建立连接
	public static final int STATE_CONNECTING = 1;//连接中
	/**
	 * OPENED comes from the handler's sessionOpened, while CONNECT_SUCCESSED comes from
	 * NetWorkLayer after connect returns; one connection can produce both.
	 */
	public static final int STATE_OPENED = 2;
	public static final int STATE_CONNECT_SUCCESSED = 3;//连结成功
	public static final int STATE_CONNECT_FAILED = 4;//连结失败
	public static final int STATE_DISCONNECT = 5;
	public static final int STATE_IDLE = 6;
	public static final int STATE_INPUT_CLOSED = 7;

	public static final int STATE_EXCEPTION_CAUGHT = 8;

	
	private int state;
	private Object obj;
	private int val;

	public SessionStatus(int state){
		this(state, null);
	}
	
	public SessionStatus(int state,Object obj){
		this(state, obj, 0);
	}
	
	public SessionStatus(int state,Object obj,int val){
		this.state = state;
		this.obj = obj;
		this.val =val;
	}

	/**
	 * @return the state
	 */
	public int getState() {
		return state;
	}
	/**
	 * @param state the state to set
	 */
	public void setState(int state) {
		this.state = state;
	}
	/**
	 * @return the obj
	 */
	public Object getObj() {
		return obj;
	}
	/**
	 * @param obj the obj to set
	 */
	public void setObj(Object obj) {
		this.obj = obj;
	}

	/**
	 * @return the val
	 */
	public int getVal() {
		return val;
	}
	/**
	 * @param val the val to set
	 */
	public void setVal(int val) {
		this.val = val;
	}
	
}

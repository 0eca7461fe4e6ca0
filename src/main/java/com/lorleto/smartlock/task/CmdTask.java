/*
 * Plain holder for one outgoing command and its outcome. cmdCode is the key CmdService uses to
 * pair a reply with its request, so two tasks with the same code cannot be pending together.
 * CmdService sets sendTime when it sends, and sets errorId to 20000 on failure or to the reply's
 * state. The no-argument constructor leaves cmdCode at 0.
 */
package com.lorleto.smartlock.task;

public class CmdTask {
	
	public static final byte STATE_SUCCESSED=0;
	public static final byte STATE_FAILED=1;
	
	protected String params;
	protected short cmdCode;
	protected int cmdType;
	protected int encodeType;
	protected long sendTime;
	protected byte state;
	protected int errorId;
	protected int cmdIndex;
	
	public CmdTask(short cmdCode){
		this.cmdCode=cmdCode;
	}
	
	public CmdTask(){}
	
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
	public short getCmdCode() {
		return cmdCode;
	}
	public void setCmdCode(short cmdCode) {
		this.cmdCode = cmdCode;
	}
	public int getCmdType() {
		return cmdType;
	}
	public void setCmdType(int cmdType) {
		this.cmdType = cmdType;
	}
	public int getEncodeType() {
		return encodeType;
	}
	public void setEncodeType(int encodeType) {
		this.encodeType = encodeType;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public int getErrorId() {
		return errorId;
	}

	public void setErrorId(int errorId) {
		this.errorId = errorId;
	}

	public int getCmdIndex() {
		return cmdIndex;
	}

	public void setCmdIndex(int cmdIndex) {
		this.cmdIndex = cmdIndex;
	}


}

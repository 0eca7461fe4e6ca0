package com.fenmeria.zhengxi.buffer;

import java.nio.ByteBuffer;

/**
 * Big-endian byte buffer of a fixed capacity, the frame buffer of ProtocolTransfer.
 */
public class IoBuffer {
	private ByteBuffer buf;

	private IoBuffer(ByteBuffer buf) {
		this.buf = buf;
	}

	public static IoBuffer allocate(int capacity) {
		return new IoBuffer(ByteBuffer.allocate(capacity));
	}

	public IoBuffer put(byte b) {
		buf.put(b);
		return this;
	}

	public IoBuffer put(byte[] src) {
		buf.put(src);
		return this;
	}

	public IoBuffer putShort(short v) {
		buf.putShort(v);
		return this;
	}

	public IoBuffer putInt(int v) {
		buf.putInt(v);
		return this;
	}

	public byte get() {
		return buf.get();
	}

	public byte get(int index) {
		return buf.get(index);
	}

	public IoBuffer get(byte[] dst) {
		buf.get(dst);
		return this;
	}

	public short getShort() {
		return buf.getShort();
	}

	public int getInt() {
		return buf.getInt();
	}

	public int position() {
		return buf.position();
	}

	public IoBuffer position(int newPosition) {
		buf.position(newPosition);
		return this;
	}

	public byte[] array() {
		return buf.array();
	}

	@Override
	public String toString() {
		return "IoBuffer[pos=" + buf.position() + " lim=" + buf.limit() + " cap=" + buf.capacity() + "]";
	}
}

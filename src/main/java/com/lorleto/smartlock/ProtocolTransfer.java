/*
 * Converts between command tasks and a framed binary packet. The packet is an outer package header
 * (a start byte, lengths, a sequence number and an XOR check byte) wrapping an inner 11-byte
 * command header and then the parameter bytes. toBuffer builds the inner header in encodeData and
 * hands it to encode for framing. toTask runs decoder, which checks the lengths and check byte and
 * unpacks the inner header into a ResponseTask. Both directions share createCheckValue, which
 * reads from the buffer's current position, so callers position the buffer first.
 */
package com.lorleto.smartlock;

import android.util.Log;

import com.fenmeria.zhengxi.Utils.ArrayUtils;
import com.lorleto.smartlock.Utils.CodeUtil;
import com.lorleto.smartlock.service.CmdService;
import com.lorleto.smartlock.task.CmdTask;
import com.lorleto.smartlock.task.ResponseTask;

import org.apache.mina.core.buffer.IoBuffer;

import java.net.ProtocolException;
import java.nio.ByteBuffer;

public class ProtocolTransfer implements CmdService.TaskTransform {
	private static final String TAG = ProtocolTransfer.class.getSimpleName();

	@Override
	public ResponseTask toTask(IoBuffer buf) {
		// A ProtocolException from the length check is printed and swallowed, so a bad length and
		// a failed check byte both come back as a null task.
		ResponseTask task = null;
		try {
			task = decoder(buf);
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
		return task;
	}

	@Override
	public IoBuffer toBuffer(CmdTask task) {
		String params = task.getParams();
		// A task without parameters produces no packet at all, not an empty one.
		if (params != null) {
			return encodeData(CodeUtil.UTF8ToUnicode(params), task.getCmdIndex(), task.getCmdCode());
		} else {
			return null;
		}
	}

	public static IoBuffer encodeData(byte[] data, int cmdIndx, int cmdCode) {
		// Priority, type, status and encode type all default to zero.
		return encodeData(data, cmdIndx, (byte) 0, (byte) 0, cmdCode, (byte) 0, (byte) 0);
	}

	public static IoBuffer encodeData(byte[] data, int cmdIndx, byte cmdPriority, byte cmdType, int cmdCode, byte status,
			byte encodeType) {
		// Payload bytes plus the fixed 11-byte command header; a null payload gives a header-only
		// body.
		IoBuffer dataBuffer = IoBuffer.allocate((data != null ? data.length : 0) + 11);
		dataBuffer.putInt(cmdIndx);// 0-3
		dataBuffer.put(cmdPriority);// 4
		dataBuffer.put(cmdType);// 5
		dataBuffer.putShort((short) cmdCode);// 6-7
		dataBuffer.put(status);// 8
		dataBuffer.put(encodeType);// 9
		dataBuffer.put((byte)11);// 参数偏移量，参数从第11字节开始
		if (data != null) {
			dataBuffer.put(data);
		}
		// The whole backing array goes to encode, with package index 0 and no header extension.
		return encode(dataBuffer.array(), 0, null);
	}

	private static IoBuffer encode(byte[] data, int packageIndex, byte[] headExtend) {

		// 11 = start byte 1 + header length 1 + body length 4 + package index 4 + check byte 1,
		// plus any extension bytes.
		byte headLength = (byte) (11 + (headExtend == null ? 0 : headExtend.length));

		IoBuffer bb = IoBuffer.allocate(headLength + data.length);

		bb.put((byte) 0xff);// 起始符
		bb.put(headLength);// 包头长度
		bb.putInt(data.length);// 包长度
		bb.putInt(packageIndex);// 包序号

		if (headExtend != null) {
			bb.put(headExtend);
		}

		// The position now counts every header byte before the check byte, for example 10 with no
		// extension. Rewinding to 0 lets the XOR cover exactly those bytes and leaves the position
		// where the check byte belongs.
		int length = bb.position();// 校验字节之前的包头长度
		bb.position(0);// 偏移到起始符字节
		byte checkValue = createCheckValue(bb, length);
		bb.put(checkValue);// 校验

		bb.put(data);

		// Returned with its position at the end of the packet, equal to its capacity.
		return bb;
	}

	public static ResponseTask decoder(IoBuffer buffer) throws ProtocolException {
		int pos = buffer.position();
		// The header length is read at fixed offset 1 of the buffer and the body length at offsets
		// 2 to 5.
		buffer.position(1);
		byte headLength = buffer.get();
		int dataLength = buffer.getInt();
		int capacity = buffer.array().length;
		// headLength is a signed byte, so any value above 127 reads as negative and fails the
		// lower bound. The body must also fit in what remains of the array after pos and the
		// header.
		if (headLength < 11 || headLength > capacity || dataLength < 0
				|| dataLength > capacity - headLength - pos) {
			throw new ProtocolException("invalid packet length");
		}
		buffer.getInt();// 包序号
		// The check byte is the last header byte; get(int) reads it without moving the position.
		byte checkValue = buffer.get(headLength - 1);// 校验
		buffer.position(pos);
		// XOR of the headLength - 1 bytes starting at pos, compared with the stored byte; a
		// mismatch returns null.
		byte checkValue2 = createCheckValue(buffer, headLength - 1);
		ResponseTask task = null;
		// 计算校验值
		if (checkValue == checkValue2) {
			
			//过滤头扩展部分
			buffer.position(11);
			task = new ResponseTask();
			// Header extension bytes are read only to step past them.
			if (headLength > 11) {
				byte[] headExpand = new byte[headLength - 11];
				buffer.get(headExpand);
			}
			int count = buffer.getInt();
			buffer.get();// 优先级
			byte type = buffer.get();
			short cmd = buffer.getShort();
			byte state = buffer.get();
			byte code = buffer.get();
			byte paramsOffet = buffer.get();// 参数偏移量
			// In the same way, any command-header bytes before the parameter offset are skipped.
			if (paramsOffet > 11) {
				byte[] dataExpand = new byte[paramsOffet - 11];
				buffer.get(dataExpand);
			}

			task.setCmdIndex(count);
			task.setCmdType(type);
			task.setCmdCode(cmd);
			task.setState(state);
			task.setEncodeType(code);

			int compLength = headLength + dataLength;
			int position = buffer.position();
			// The parameter length is whatever remains of header plus body after the current
			// position. For example, headLength 11, dataLength 15 and pos 0 leave 26 - 22 = 4
			// bytes; zero or less leaves the response unset.
			int arrLength = compLength - position - pos;
			if (arrLength > 0) {
				byte[] params = new byte[arrLength];
				buffer.get(params);
				Log.d(TAG, buffer.toString());
				Log.d(TAG, "params size :" + params.length);
				Log.d(TAG, "params :" + ArrayUtils.bytes2HexString(params));
				task.setResponse(CodeUtil.UnicodeToUTF8(ByteBuffer.wrap(params)));

			}

		} else {
			return null;
		}
		return task;
	}

	public static byte createCheckValue(IoBuffer data, int length) {
		// Reads length bytes from the current position, which advances by length. length must be
		// at least 1 because the first byte is read unconditionally.
		byte checkValue = data.get();
		for (int i = 1; i < length; i++) {
			checkValue = (byte) (checkValue ^ data.get());
		}

		return checkValue;
	}
}

/*
 * Splits the incoming byte stream into ResponseTask frames for MINA's demux codec. decodable calls
 * messageComplete, which skips bytes up to the 0xFF start marker. When no bytes were skipped, it
 * compares header length plus data length with the bytes available. decode then either discards
 * the counted leading bytes or parses one frame through decodeTask. errorDataLength carries the
 * skipped count from decodable to decode.
 */
package com.lorleto.smartlock.network.mina;

import com.lorleto.smartlock.Utils.CodeUtil;
import com.lorleto.smartlock.task.ResponseTask;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class ToLinkMessageDecoder extends MessageDecoderAdapter {

	private static final String TAG = ToLinkMessageDecoder.class
			.getSimpleName();
	private int errorDataLength;

	@Override
	public MessageDecoderResult decodable(IoSession session, IoBuffer in) {
		MessageDecoderResult r = MessageDecoderResult.NOT_OK;
		try {
			r = messageComplete(in);
		} catch (BufferUnderflowException e) {
			// the frame's first bytes are not all here yet
			r = MessageDecoderResult.NEED_DATA;
		} catch (Exception e) {
			// Any other exception leaves NOT_OK, so this decoder is not chosen for the buffer.
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public MessageDecoderResult decode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {
		// Only the bytes before the marker are consumed here; the frame after them is handled on a
		// later pass.
		if (errorDataLength > 0) {
			byte[] errorData = new byte[errorDataLength];
			in.get(errorData);

		} else {

			ResponseTask task = decodeTask(in);
			if (task != null) {
				out.write(task);
			}
		}

		return MessageDecoderResult.OK;
	}

	private ResponseTask decodeTask(IoBuffer in) {

		int pos = in.position();

		in.get();

		byte headLength = in.get();

		int dataLength = in.getInt();

		// Rejects three cases: a header shorter than the fixed 11 bytes, a negative length, or a
		// frame running past the limit. Example: pos 0, limit 30, header length 11 and data length
		// 25 give 36 > 30, so the rest of the buffer is dropped.
		if (headLength < 11 || dataLength < 0
				|| (long) headLength + dataLength > in.limit() - pos) {
			in.position(in.limit());
			return null;
		}

		in.getInt();

		// Absolute index from the frame start: junk skipped before it or an earlier frame in the
		// same buffer leaves pos above 0.
		byte check = in.get(pos + headLength - 1);

		in.position(pos);

		// The check byte must equal the XOR of the headLength - 1 bytes before it. On a mismatch
		// the whole frame is consumed and discarded.
		if (check != createCheckValue(in, headLength - 1)) {
			in.position(pos);
			byte[] errorData = new byte[headLength + dataLength];
			in.get(errorData);
			return null;
		}
		in.position(pos + 11);

		ResponseTask task = new ResponseTask();
		if (headLength > 11) {

			int t = headLength - 11;
			byte[] headExpand = new byte[t];
			in.get(headExpand);
		}
		task.setCmdIndex(in.getInt());

		in.get();

		task.setCmdType(in.get());
		task.setCmdCode(in.getShort());
		task.setState(in.get());
		task.setEncodeType(in.get());

		// The fixed fields from the index through this offset byte take 11 bytes. Any extra bytes
		// that dataOffset declares are skipped.
		byte dataOffset = in.get();

		if (dataOffset > 11) {
			int t = dataOffset - 11;
			byte[] dataExpand = new byte[t];
			in.get(dataExpand);
		}
		// Whatever is left of the frame is payload. Example: header length 11 and data length 15
		// give 26; after the fields, position - pos is 22, so len is 4.
		int len = headLength + dataLength - (in.position() - pos);

		if (len > 0) {
			byte[] data = new byte[len];
			in.get(data);

		ByteBuffer bb=	ByteBuffer.wrap(data);

			task.setResponse(CodeUtil.UnicodeToUTF8(bb));
		}
		return task;
	}

	private MessageDecoderResult messageComplete(IoBuffer in) throws Exception {
		int length = in.remaining();
		MessageDecoderResult r = MessageDecoderResult.OK;

		errorDataLength = 0;

		// skip bytes until the 0xFF frame start marker
		while (in.get() != -1) {
			errorDataLength++;
		}
		if (errorDataLength > 0) {
			r = MessageDecoderResult.OK;
		} else {

			// Both bytes are read as signed values. Example: 11 + 15 = 26 needs data when only 24
			// bytes remain.
			long len = (long) in.get() + in.getInt();

			if (len > length) {
				r = MessageDecoderResult.NEED_DATA;
			}

		}

		return r;
	}

	/**
	 * XORs length bytes starting at the current position and advances past them. The first byte is
	 * always read. Example: 0xFF and 0x0B give 0xF4.
	 */
	public static byte createCheckValue(IoBuffer data, int length) {
		byte checkValue = data.get();
		for (int i = 1; i < length; i++) {

			checkValue ^= data.get();
		}

		return checkValue;
	}

}

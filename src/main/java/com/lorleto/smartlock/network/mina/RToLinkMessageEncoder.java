/*
 * Encodes an outgoing ResponseTask. ProtocolTransfer.toBuffer builds the frame bytes, which are
 * copied into a new IoBuffer. The buffer is flipped before it is written to the encoder output.
 */
package com.lorleto.smartlock.network.mina;

import com.lorleto.smartlock.ProtocolTransfer;
import com.lorleto.smartlock.task.ResponseTask;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class RToLinkMessageEncoder implements MessageEncoder<ResponseTask> {
	ProtocolTransfer  transfer=new ProtocolTransfer();
	
	@Override
	public void encode(IoSession ioSession, ResponseTask cmdTask,
	                   ProtocolEncoderOutput protocolEncoderOutput)
			throws Exception {
		// array() returns the whole backing array, so the frame is the full capacity of that
		// buffer.
		byte [] data=transfer.toBuffer(cmdTask).array();
		IoBuffer ib= IoBuffer.allocate(data.length);
		ib.put(data);
		// After the flip, position is 0 and limit equals data.length.
		ib.flip();
		protocolEncoderOutput.write(ib);
	}

}

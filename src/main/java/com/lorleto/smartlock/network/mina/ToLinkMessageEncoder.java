/*
 * Encodes an outgoing CmdTask in the same way as RToLinkMessageEncoder. ProtocolTransfer builds
 * the bytes, which are copied into a new IoBuffer.
 */
package com.lorleto.smartlock.network.mina;

import com.lorleto.smartlock.ProtocolTransfer;
import com.lorleto.smartlock.task.CmdTask;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class ToLinkMessageEncoder implements MessageEncoder<CmdTask> {
	ProtocolTransfer  transfer=new ProtocolTransfer();
	
	@Override
	public void encode(IoSession ioSession, CmdTask cmdTask,
			ProtocolEncoderOutput protocolEncoderOutput) throws Exception {

		byte [] data=transfer.toBuffer(cmdTask).array();
		IoBuffer ib= IoBuffer.allocate(data.length);
		ib.put(data);
		// The flip sets position to 0 and limit to the frame length before the buffer is handed to
		// the output.
		ib.flip();

		protocolEncoderOutput.write(ib);
	}

}

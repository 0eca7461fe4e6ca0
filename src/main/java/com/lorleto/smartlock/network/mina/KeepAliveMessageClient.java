package com.lorleto.smartlock.network.mina;

import android.util.Log;

import com.lorleto.smartlock.ProtocolTransfer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

public class KeepAliveMessageClient implements KeepAliveMessageFactory {
    short KEEP_ALIVE_CODE=-1;
    /**
     * Encoded once with no payload and command code -1; every keep-alive request wraps this same
     * byte array.
     */
    byte[] buffer=ProtocolTransfer.encodeData(null,0,KEEP_ALIVE_CODE).array();

    /**
     * Check if a message is a keep-alive request/response message
     *
     * @param session the current session
     * @param message 消息
     * @return returns true if and only if message is a keep-alive response message
     */
    @Override
    public boolean isResponse(IoSession session, Object message) {
        if(message==null) return false;
        IoBuffer buf= (IoBuffer) message;
        // Only a lone 22-byte frame (a keep-alive has no params) is checked. Offset 17 is the
        // command code when the header is
        // 11 bytes: marker, length, int, int and check take bytes 0-10, then index 11-14, one byte
        // at 15, type at 16, code at 17-18.
        if(buf.remaining()==22) {
            short v=buf.getShort(17);
            if(v==KEEP_ALIVE_CODE) {
                Log.d("MessageHandler", " keep alive isResponse");
                return true;
            }
        }

        return false;
    }


    /**
     * Check if a message is a keep-alive request/response message
     *
     * @param session the current session
     * @param message 消息
     * @return returns true if and only if message is a keep-alive request message
     */
    @Override
    public boolean isRequest(IoSession session, Object message) {
        // No incoming frame counts as a request, so the factory never builds a reply.
        return false;
    }

    /**
     * @param session the current session
     * @param request the keep-alive request
     * @return a response to <code>request</code>
     */
    @Override
    public Object getResponse(IoSession session, Object request) {
        return null;
    }

    /**
     * @param session the current session
     * @return a request
     */
    @Override
    public Object getRequest(IoSession session) {
        Log.d("MessageHandler", "keep alive getRequest");
        IoBuffer ib=IoBuffer.wrap(buffer);
        return ib;
    }
}

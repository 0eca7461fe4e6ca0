/*
 * Relays MINA session callbacks onto a Guava EventBus. Each received message object is posted as
 * it is. Opening, closing, idling, input closing and exceptions are posted as SessionStatus
 * objects carrying one of its state constants. setEventBus must be called before the session
 * starts, because every callback reads the bus field directly. Opening a session also sets a
 * 10-second both-idle time, which makes sessionIdle fire and post STATE_IDLE.
 */
package com.lorleto.smartlock.network.mina;

import android.util.Log;

import com.google.common.eventbus.EventBus;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.FilterEvent;

public class MessageHandler implements IoHandler {

    private EventBus eventBus;

    private static final String TAG ="";

    @Override
    public void exceptionCaught(IoSession ioSession, Throwable throwable)
            throws Exception {
        getEventBus().post(new SessionStatus(SessionStatus.STATE_EXCEPTION_CAUGHT));
    }

    @Override
    public void inputClosed(IoSession ioSession) throws Exception {
        Log.d(TAG, "input is closed");
        // Passing true closes the session at once instead of waiting for pending writes to flush,
        // since the peer has stopped sending.
        ioSession.close(true);
        getEventBus().post(new SessionStatus(SessionStatus.STATE_INPUT_CLOSED));
    }

    @Override
    public void messageReceived(IoSession ioSession, Object object)
            throws Exception {

        // The decoded object is posted unwrapped, so subscribers select it by its type; a
        // ResponseTask arrives this way from ToLinkMessageDecoder.
        eventBus.post(object);
    }

    @Override
    public void messageSent(IoSession ioSession, Object object) throws Exception {

    }

    @Override
    public void sessionClosed(IoSession ioSession) throws Exception {
        Log.d(TAG, "session is closed");
        getEventBus().post(new SessionStatus(SessionStatus.STATE_DISCONNECT));
    }

    @Override
    public void sessionCreated(IoSession ioSession)
            throws Exception {
        Log.d(TAG, "session is created");
    }

    @Override
    public void sessionIdle(IoSession ioSession, IdleStatus idleStatus)
            throws Exception {
        Log.d(TAG, "session is ldle");
        getEventBus().post(new SessionStatus(SessionStatus.STATE_IDLE));
    }

    @Override
    public void sessionOpened(IoSession ioSession) throws Exception {

        getEventBus().post(new SessionStatus(SessionStatus.STATE_OPENED));
        // Ten seconds without reads or writes triggers sessionIdle.
        ioSession.getConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);
    }


    @Override
    public void event(IoSession ioSession, FilterEvent filterEvent) throws Exception {
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

}

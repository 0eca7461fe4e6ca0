/*
 * Owns one MINA client connection and runs connect and reconnect work on a dedicated
 * HandlerThread. The constructor wires everything together: the keep-alive factory, a
 * MessageHandler that reports to the shared EventBus, ToLinkMessageEncoder and
 * ToLinkMessageDecoder registered for CmdTask, and RToLinkMessageEncoder for ResponseTask. conect
 * queues CONNECT, whose handling initialises the client and falls through to the RECONNECT path.
 * sendMsg writes on the current session from the caller's thread and queues a reconnect when there
 * is no connected session. Connection progress reaches subscribers as SessionStatus events.
 */
package com.lorleto.smartlock.network.mina;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.common.eventbus.EventBus;
import com.fenmeria.mina.MinaClient;
import com.lorleto.smartlock.task.CmdTask;
import com.lorleto.smartlock.task.ResponseTask;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

public class NetWorkLayer {

	private static  final String TAG = NetWorkLayer.class.getSimpleName();

	private EventBus eventBus;

	private MinaClient minaClient;
	private SocketHandler socketHandler;
	private HandlerThread socketThread;
	/**
	 * Written on the socket thread and read from caller threads. Readers copy it into a local
	 * once, so the null check and the use see the same session.
	 */
	private volatile IoSession session;

	private static final int CONNECT = 0;
	private static final int RECONNECT = 1;
	private static final int SEND  = 2;
	private static final int CLOSE = 3;



	private static final int RECEIVE_MESSAGE=0;
	private static final int RECEIVE_CONNECT_SUCCESS=1;
	private static final int RECEIVE_DISCONNECT=2;



	/**
	 * Ensures only one connect attempt runs at a time. sendMsg reads it so that it does not queue
	 * another reconnect while an attempt is in progress.
	 */
	private AtomicBoolean isConnecting = new AtomicBoolean(false);

	public NetWorkLayer(EventBus eventBus) {
		this.eventBus = eventBus;
		minaClient = new MinaClient();

		minaClient.setKeepAlive(new KeepAliveMessageClient(), false, 10, 60);
		MessageHandler messageHandler = new MessageHandler();
		messageHandler.setEventBus(eventBus);
		minaClient.setMessageHandler(messageHandler);

		minaClient.addCodecFactory(CmdTask.class,
				new ToLinkMessageEncoder(), new ToLinkMessageDecoder());

		minaClient.addCodecMessageEncoder(ResponseTask.class, new RToLinkMessageEncoder());

		socketThread = new HandlerThread(NetWorkLayer.class.getName());
		socketThread.start();
		socketHandler = new SocketHandler(socketThread.getLooper());
		// Posted during construction, so only subscribers registered on the bus beforehand receive
		// it.
		getEventBus().post( new SessionStatus(SessionStatus.STATE_CONNECT_READY));

	}
	
	public EventBus getEventBus() {
		return eventBus;
	}
	
	public void conect(){
		// The port travels in arg1 and the host in obj. The system property "smartlock.cloud.host"
		// overrides the default host.
		socketHandler.obtainMessage(CONNECT,18290,0,System.getProperty("smartlock.cloud.host", "203.0.113.10")).sendToTarget();
	}
	
	public void reconnect(){
		// The default delay is 10 000 ms.
		reconnect(10 * 1000);
	}
	
	public void reconnect(long delay){
		socketHandler.sendEmptyMessageDelayed(RECONNECT, delay);
	}
	
	public void close(){
		// Requires an existing session: the field is null before the first connect and after a
		// failed attempt.
		session.close(true);
	}
	
	public boolean isConnected(){
		IoSession current = session;
		return current != null && current.isConnected();
	}

	public WriteFuture sendMsg(CmdTask task){
		WriteFuture f= null;
		IoSession current = session;
		// When nothing was written, f stays null, so callers must check for null before calling
		// isWritten().
		if(current != null && current.isConnected()) {
			f= current.write(task);
			// done once the frame is out or the write failed, so isWritten() tells which
			f.awaitUninterruptibly();
		}
		else
		if(isConnecting.get() != true) {
			// This is queued without delay. The compareAndSet in the handler still drops it if an
			// attempt has started in the meantime.
			socketHandler.obtainMessage(RECONNECT)
					.sendToTarget();
		}
		return f;
	}

	class SocketHandler extends Handler{
		
		public SocketHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONNECT:
				getEventBus().post( new SessionStatus(SessionStatus.STATE_CONNECTING));
				minaClient.init((String) msg.obj,msg.arg1);
				// falls through to connect right after init
			case RECONNECT:
				// An existing live session makes repeated RECONNECT messages do nothing.
				if (session != null && session.isConnected()) {	}
				else {
					// Clears a dead session so that isConnected and sendMsg see null while the
					// attempt runs.
					session = null;

					if (isConnecting.compareAndSet(false,true) == true) {
						// Both a null result and an unconnected session count as failure below.
						session = minaClient.connect();

						if ( session!=null && session.isConnected() ) {
							getEventBus().post(new SessionStatus(
									SessionStatus.STATE_CONNECT_SUCCESSED));
						}
						else {
							getEventBus().post( new SessionStatus(SessionStatus.STATE_CONNECT_FAILED));
						}
						// Resetting the flag lets later RECONNECT messages and sendMsg start a new
						// attempt.
						isConnecting.set(false);
					}
				}
				break;

			}
		}
	}
	
	

}

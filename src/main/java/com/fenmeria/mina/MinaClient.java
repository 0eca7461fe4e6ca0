/*
 * Sets up an Apache MINA TCP connector. Callers first register the keep-alive, handler and codecs,
 * then init creates the connector once and sets the address, and connect opens a session. The
 * filter chain and handler are attached only when the connector is first created, so they must be
 * set before the first init. Later init calls only change the remote address.
 */
package com.fenmeria.mina;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import java.net.InetSocketAddress;

/**
 * TCP client: keep-alive filter (sees raw frames), then a demuxing codec, then the handler.
 */
public class MinaClient {
	/**
	 * Stays null until init, so connect needs init to have run first.
	 */
	private NioSocketConnector connector;
	private KeepAliveFilter keepAliveFilter;
	private IoHandler handler;
	private final DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();

	/** interval: seconds of read idleness before a keep-alive request; timeout: seconds to wait for its answer. */
	public void setKeepAlive(KeepAliveMessageFactory factory, boolean forward, int interval, int timeout) {
		// The CLOSE handler closes the session when no keep-alive answer arrives within timeout
		// seconds.
		keepAliveFilter = new KeepAliveFilter(factory, IdleStatus.READER_IDLE, KeepAliveRequestTimeoutHandler.CLOSE,
				interval, timeout);
		// forward decides whether the idle event is also passed on past this filter.
		keepAliveFilter.setForwardEvent(forward);
	}

	public void setMessageHandler(IoHandler handler) {
		this.handler = handler;
	}

	/**
	 * The encoder serves outgoing messages of the given type; the decoder is one of those the
	 * demux factory tries on incoming data.
	 */
	public <T> void addCodecFactory(Class<T> type, MessageEncoder<? super T> encoder, MessageDecoder decoder) {
		codecFactory.addMessageEncoder(type, encoder);
		codecFactory.addMessageDecoder(decoder);
	}

	/**
	 * Encoder only, for message types that are sent but never decoded.
	 */
	public <T> void addCodecMessageEncoder(Class<T> type, MessageEncoder<? super T> encoder) {
		codecFactory.addMessageEncoder(type, encoder);
	}

	public void init(String host, int port) {
		if (connector == null) {
			connector = new NioSocketConnector();
			// A connect attempt gives up after 10 seconds.
			connector.setConnectTimeoutMillis(10000);
			if (keepAliveFilter != null) {
				connector.getFilterChain().addLast("keepAlive", keepAliveFilter);
			}
			connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
			connector.setHandler(handler);
		}
		// Runs on every init, so a repeat call points the same connector at a new host and port.
		connector.setDefaultRemoteAddress(new InetSocketAddress(host, port));
	}

	/**
	 * Blocks until connected or failed; returns the session, or null on failure.
	 */
	public IoSession connect() {
		ConnectFuture future = connector.connect();
		// Blocks the calling thread until the attempt succeeds, fails or hits the connect timeout
		// set in init.
		future.awaitUninterruptibly();
		return future.isConnected() ? future.getSession() : null;
	}
}

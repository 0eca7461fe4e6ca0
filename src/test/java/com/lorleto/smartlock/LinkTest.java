/*
 * Tests the command link to the cloud server at two levels. The first two tests send real
 * ResponseTask commands, either through CmdService or through ToLinkActivityIml before its service
 * binding completes. Every callback is recorded as "name:response" or "name:error id" in one list,
 * whose size and order the assertions check. frameRules needs no server: it encodes frames with
 * ProtocolTransfer, damages single bytes, and feeds the results to ToLinkMessageDecoder and
 * KeepAliveMessageClient to see which frames are accepted, skipped or held for more data.
 */
package com.lorleto.smartlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lorleto.smartlock.bean.BeanFatory;
import com.lorleto.smartlock.core.CacheManager;
import com.lorleto.smartlock.activity.proxy.ToLinkActivityIml;
import com.lorleto.smartlock.network.mina.KeepAliveMessageClient;
import com.lorleto.smartlock.network.mina.ToLinkMessageDecoder;
import com.lorleto.smartlock.service.CmdService;
import com.lorleto.smartlock.task.CommandCodes;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.cloud.CloudServer;

/** The link to the cloud stand-in through CmdService, and the frame rules. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Callbacks append here in the order replies arrive, so the indexes in the assertions follow
     * that order.
     */
    private final List<String> results = new ArrayList<String>();

    /**
     * Tags each result with name: a login reply becomes "login:{...}" and a failure becomes
     * "login:error 20000".
     */
    private ResponseTask.ResponseCallback record(final String name) {
        return new ResponseTask.ResponseCallbackIml() {
            @Override
            public boolean onSuccessed(String response) {
                results.add(name + ":" + response);
                return true;
            }

            @Override
            public boolean onFailed(int errorId) {
                results.add(name + ":error " + errorId);
                return true;
            }
        };
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    @Test
    public void roundTripOfflineQueueAndPendingCode() throws Exception {
        CloudServer cloud = TestSupport.setUp(null);
        ServiceController<CmdService> controller = Robolectric.buildService(CmdService.class).create();
        CmdService service = controller.get();
        service.send(OperationSet.Users.login("13800000001", "123456", "t", record("login")), null);
        assertTrue(TestSupport.waitFor(() -> results.size() == 1, 5000));
        // substring(6) strips the six-character "login:" tag, leaving the JSON reply that
        // BeanFatory turns into the cached user.
        CacheManager.getInstance().setUserInfo(BeanFatory.userBean(results.get(0).substring(6)));
        assertEquals(10001, CacheManager.getInstance().getUserInfo().getUserId());
        // The saved login lets the service log in again by itself when it reconnects to the
        // restarted cloud.
        TestSupport.saveLogin("13800000001", "123456");

        // Cloud gone: the command waits, a second one with the same code is refused.
        cloud.stop();
        TestSupport.settle();
        // With no connection, send returns false and the command waits. The second getDevices,
        // with the same command code, is refused and its callback never fires, as the final count
        // of three shows.
        assertFalse(service.send(OperationSet.Device.getDevices(10001, record("devices")), null));
        assertFalse(service.send(OperationSet.Device.getDevices(10001, record("again")), null));
        // one that has waited for over a minute is not sent: it fails and frees its code
        ResponseTask old = OperationSet.Users.checkVersion(1, record("version"));
        service.send(old, null);
        // Backdating the send time by 70 s after queueing makes the command older than one minute
        // by the time the link comes back.
        old.setSendTime(System.currentTimeMillis() - 70000);
        Thread.sleep(300);
        // The new server is also stored in TestSupport.cloud; its commands list records what
        // actually reaches it.
        final CloudServer restartedCloud = TestSupport.cloud = new CloudServer(18290, 18291).start();
        // The failed connect retries after a delay on Robolectric's clock: let it run.
        for (int i = 0; i < 60 && results.size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        // The stale command fails with error 20000 without being sent, and the queued getDevices
        // is answered after it.
        assertEquals("version:error 20000", results.get(1));
        assertTrue(results.get(2).startsWith("devices:[{\"serial\":\"LOCK-0001\""));
        // Only the automatic re-login and the one queued getDevices reach the new server; neither
        // the stale checkVersion nor the duplicate does.
        assertArrayEquals(new Short[] {CommandCodes.Users.LOGIN, CommandCodes.Users.GET_DEVIES},
                restartedCloud.commands.toArray(new Short[0]));
        TestSupport.settle();
        assertEquals(3, results.size());
        // Once connected again, send returns true.
        assertTrue(service.send(OperationSet.Users.checkVersion(1, record("version")), null));

        // the service stopped: its connection is closed
        controller.destroy();
        // Destroying the service closes its session, which the server sees as the user no longer
        // logged in.
        assertTrue(TestSupport.waitFor(() -> !restartedCloud.isLoggedIn("13800000001"), 5000));
    }

    @Test
    public void taskBeforeTheServiceIsConnectedGoesOut() throws Exception {
        TestSupport.setUp(null);
        ToLinkActivityIml link = new ToLinkActivityIml();
        // bindService connects asynchronously, so the login task is handed over before the
        // connection exists; the reply still arrives, so the task is kept and sent once the
        // service is bound.
        link.bindService(RuntimeEnvironment.getApplication());
        link.executorTaskNoDialog(OperationSet.Users.login("13800000001", "123456", "t", record("login")));
        assertTrue(TestSupport.waitFor(() -> results.size() == 1, 5000));
        assertTrue(results.get(0).startsWith("login:{"));
    }

    @Test
    public void frameRules() throws Exception {
        // Encodes a JSON body with 7 and command code 0x1006; each damaged variant below is a
        // clone, so it starts from the good frame.
        byte[] frame = ProtocolTransfer.encodeData("{\"a\":1}".getBytes("UTF-8"), 7, 0x1006).array();
        assertEquals("{\"a\":1}", ProtocolTransfer.decoder(IoBuffer.wrap(frame)).getResponse());
        byte[] bad = frame.clone();
        // A flipped bit at offset 10, a changed byte 1, or the high bit set in byte 2 each make
        // toTask reject the frame with null.
        bad[10] ^= 1;
        assertNull(new ProtocolTransfer().toTask(IoBuffer.wrap(bad)));
        bad = frame.clone();
        bad[1] = 10;
        assertNull(new ProtocolTransfer().toTask(IoBuffer.wrap(bad)));
        bad = frame.clone();
        bad[2] = (byte) 0x80;
        assertNull(new ProtocolTransfer().toTask(IoBuffer.wrap(bad)));

        // Bytes before 0xFF are dropped, then the frame decodes; a short header is discarded.
        ToLinkMessageDecoder decoder = new ToLinkMessageDecoder();
        final List<Object> out = new ArrayList<Object>();
        ProtocolDecoderOutput output = new ProtocolDecoderOutput() {
            @Override
            public void write(Object message) {
                out.add(message);
            }

            @Override
            public void flush(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,
                    org.apache.mina.core.session.IoSession session) {
            }
        };
        IoBuffer in = IoBuffer.allocate(frame.length + 3).put(new byte[] {1, 2, 3}).put(frame).flip();
        // decodable gets a duplicate so that checking does not move the real buffer's position;
        // decode then consumes the real buffer.
        assertEquals(MessageDecoderResult.OK, decoder.decodable(null, in.duplicate()));
        // This first decode only drops the three leading bytes, leaving exactly the frame.
        decoder.decode(null, in, output);
        assertEquals(frame.length, in.remaining());
        assertEquals(MessageDecoderResult.OK, decoder.decodable(null, in.duplicate()));
        decoder.decode(null, in, output);
        assertEquals((short) 0x1006, ((ResponseTask) out.get(0)).getCmdCode());
        assertEquals("{\"a\":1}", ((ResponseTask) out.get(0)).getResponse());
        assertEquals(0, in.remaining());
        bad = frame.clone();
        // With byte 1 set to 5, decode consumes all bytes and outputs nothing, so out still holds
        // one task.
        bad[1] = 5;
        in = IoBuffer.wrap(bad);
        decoder.decodable(null, in.duplicate());
        decoder.decode(null, in, output);
        assertEquals(1, out.size());
        assertEquals(0, in.remaining());
        // With only 20 or 4 bytes of a good frame, the decoder asks for more data rather than
        // failing.
        assertEquals(MessageDecoderResult.NEED_DATA, decoder.decodable(null, IoBuffer.wrap(frame, 0, 20)));
        assertEquals(MessageDecoderResult.NEED_DATA, decoder.decodable(null, IoBuffer.wrap(frame, 0, 4)));

        // The cloud's keep-alive answer is taken by the keep-alive filter, a reply is not.
        KeepAliveMessageClient keepAlive = new KeepAliveMessageClient();
        // A frame with no body, 0 and command code -1 is recognised as the server's keep-alive
        // answer; an ordinary reply frame is not.
        assertTrue(keepAlive.isResponse(null, IoBuffer.wrap(ProtocolTransfer.encodeData(null, 0, -1).array())));
        assertFalse(keepAlive.isResponse(null, IoBuffer.wrap(frame)));
    }
}

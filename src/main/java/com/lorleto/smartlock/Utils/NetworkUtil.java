/*
 * Checks internet reachability by running the system ping command on a new thread and passing the
 * result to a PingResult callback. netWorkEnable is the public entry, and the private ping starts
 * one PingThread per call. The callback runs on that worker thread, not the caller's.
 */
package com.lorleto.smartlock.Utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetworkUtil {

	public static int index = 0;

	private static void ping(PingResult pingResult) {
		PingThread pingThread = new PingThread(pingResult);
		pingThread.start();
	}

	public static class PingThread extends Thread {

		private PingResult pingResult;

		public PingThread(PingResult pingResult) {
			this.pingResult = pingResult;
		}

		@Override
		public void run() {
			String result = null;
			StringBuffer stringBuffer = new StringBuffer();
			int status = -1;
			Process p = null;
			try {
				String ip = "www.baidu.com";// ping 的地址，可以换成任何一种可靠的外网
				// -c 3 sends three probes and -W 1 waits one second for each reply. waitFor blocks
				// until the command exits, and exit status 0 counts as reachable.
				p = Runtime.getRuntime().exec("ping -c 3 -W 1 " + ip);// ping网址3次
				status = p.waitFor();
				if (status == 0) {
					result = "successful~";
				} else {
					result = "failed~ cannot reach the IP address " + " status:" + status;
				}
				// 读取ping的内容，可以不加
				InputStream input = p.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(input));

				String content = "";
				while ((content = in.readLine()) != null) {
					stringBuffer.append(content);
				}
				Log.i("TTT", "result content : " + stringBuffer.toString());
			} catch (IOException e) {
				result = "failed~ IOException";
			} catch (InterruptedException e) {
				result = "failed~ InterruptedException";
			} finally {
				if (p != null) {
					// The process is destroyed on every path, including after an exception.
					p.destroy();
				}
				Log.i("TTT", "result = " + result);
			}

			if (pingResult != null) {
				// status stays -1 when exec or waitFor throws, so any failure reports false.
				if (status == 0) {
					pingResult.process(true);
				} else {
					pingResult.process(false);
				}
			}
		}
	}

	public interface PingResult {
		public void process(boolean success);
	}

	public static void netWorkEnable(PingResult pingResult) {
		ping(pingResult);
	}

}

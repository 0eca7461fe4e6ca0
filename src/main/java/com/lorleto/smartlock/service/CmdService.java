/*
 * Keeps one network session open through NetWorkLayer and sends command tasks over it, pairing
 * each reply with its request by cmdCode. NetWorkLayer posts SessionStatus and ResponseTask events
 * on a private EventBus. SocketStatus reacts to connection changes by logging in, flushing queued
 * tasks and reconnecting with a growing delay. ReceiverData completes the waiting ResponseTask or
 * hands an unmatched reply to pushMessage. send either writes at once or queues the task in
 * waitTasks until the next connect, and onCreate must run before send because it builds waitTasks,
 * the bus and the network layer.
 */
package com.lorleto.smartlock.service;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.fenmeria.zhengxi.inf.IPushMessage;
import com.lorleto.smartlock.core.CacheManager;
import com.lorleto.smartlock.dialog.DialogUtils;
import com.lorleto.smartlock.network.mina.NetWorkLayer;
import com.lorleto.smartlock.network.mina.SessionStatus;
import com.lorleto.smartlock.task.CmdTask;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;
import com.lorleto.smartlock.task.TaskManager;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;

public class CmdService extends Service {
	private static final String TAG="";
	/**
	 * 60000 ms; this is both the cap on the reconnect delay and the age limit for tasks waiting in
	 * waitTasks.
	 */
	private static final long MAX_RECONTECT_TIME=1000*60;
	private EventBus eventBus;
	/**
	 * Holds tasks sent while disconnected; onCreate gives it a capacity of 100, and when it is
	 * full offer in send returns false and that task is not kept.
	 */
	private Queue<CmdTask> waitTasks;
	private NetWorkLayer netWorkLayer;
	private TaskManager taskManager=new TaskManager();
	/**
	 * Delay in ms for the next reconnect after a failed connect, starting at 500.
	 */
	private long reconnectTime=500;
	private IPushMessage pushMessage;
	private TaskTransform taskTransform;
	
	public interface TaskTransform{
		IoBuffer toBuffer(CmdTask task);
		ResponseTask toTask(IoBuffer iobuffer);
	}
	
	public IPushMessage getPushMessage() {
		return pushMessage;
	}

	public void setPushMessage(IPushMessage pushMessage) {
		// Null is ignored, so once a listener is set this setter cannot clear it.
		if(pushMessage!=null){
			this.pushMessage = pushMessage;
		}
	}
	

	public TaskTransform getTaskTransform() {
		return taskTransform;
	}

	public void setTaskTransform(TaskTransform taskTransform) {
		this.taskTransform = taskTransform;
	}

	public class CmdBinder extends ICmdServiceInterface.Stub{

		@Override
		public boolean sendMessage(byte[] msg) throws RemoteException {
			return false;
		}
		
		/**
		 * Gives a caller bound in the same process the service object itself.
		 */
		public CmdService getService(){
			return CmdService.this;
		}
		
	}
	
	/**
	 * Empties the whole queue in one pass. A task is sent only if its send time is under
	 * MAX_RECONTECT_TIME old; e.g. one queued 70000 ms ago fails with 20000, not requeued.
	 */
	private void sendAllWaitTasks(){
		long newTime=System.currentTimeMillis();
		long time=0;
		while(true){
			CmdTask task=waitTasks.poll();
			if(task==null)
				break;
			time=newTime-task.getSendTime();
			if(time<MAX_RECONTECT_TIME)
				netWorkLayer.sendMsg(task);
			else
				fail(task);
		}
	}
	
	private Object SocketStatus=new Object(){
		@Subscribe public void lister(SessionStatus result){
			switch (result.getState()) {
			
			case SessionStatus.STATE_CONNECT_SUCCESSED:
				
				Log.d(TAG, "STATE_CONNECT_SUCCESSED");
				// With a cached user, a login goes out first and queued tasks are flushed only in
				// its success callback; without one they are flushed at once.
				if(CacheManager.getInstance().hasUserInfo()){  //发送登陆
					
					SharedPreferences sp=getSharedPreferences("DOOR-LOCK", MODE_PRIVATE);
					String account=sp.getString("login_user_name", null);
					String password=sp.getString("login_user_password", null);
					String token=sp.getString("push_token", null);
					// If either stored value is missing, nothing is sent and waitTasks stays as it
					// is until a later connect.
					if(account!=null&&password!=null){
						// A null context means no progress dialog is shown for this internal
						// login.
						send(OperationSet.Users.login(account, password, token,
								new ResponseTask.ResponseCallbackIml(){

									// A failed login does not flush the queue, so queued tasks
									// wait for a later connect, where tasks older than
									// MAX_RECONTECT_TIME then fail.
									@Override
									public boolean onFailed(int errorId) {
										// 如果失败不处理; 确保连接成功,就发了
										return true;
									}

									@Override
									public boolean onSuccessed(String response) {
										sendAllWaitTasks();
										return super.onSuccessed(response);
									}
							
						}),null);
					}
				}else{
					sendAllWaitTasks();
				}
				break;
		
			case SessionStatus.STATE_CONNECTING:
				Log.d(TAG, "STATE_CONNECTING");
				break;
				
			case SessionStatus.STATE_CONNECT_READY:
				Log.d(TAG, "STATE_CONNECT_READY");
				break;
				
			case SessionStatus.STATE_DISCONNECT:
				Log.d(TAG, "STATE_DISCONNECT");
				// Uses reconnect without a delay; the growing delay in reconnectTime applies only
				// to STATE_CONNECT_FAILED.
				netWorkLayer.reconnect();
				break;				
			
			case SessionStatus.STATE_EXCEPTION_CAUGHT:
				Log.d(TAG, "STATE_EXCEPTION_CAUGHT");
				break;
				
			case SessionStatus.STATE_IDLE:
				Log.d(TAG, "STATE_IDLE");
				break;
			
			case SessionStatus.STATE_CONNECT_FAILED:
				// 重连间隔逐次加倍, 上限为 MAX_RECONTECT_TIME
				if(reconnectTime>MAX_RECONTECT_TIME){
					reconnectTime=MAX_RECONTECT_TIME;		
				}
				// From 500 ms the delays run 500, 1000, 2000, 4000, 8000, 16000 and 32000; on the
				// eighth failure 64000 is cut to 60000, and every later doubling is cut back the
				// same way.
				netWorkLayer.reconnect(reconnectTime);
				reconnectTime=reconnectTime*2;
				break;
				
			default:
				break;
			}
		}
	};
	
	private Object ReceiverData=new Object(){
		@Subscribe public void lister(ResponseTask task){
			// Replies are matched only by cmdCode, which is why send refuses a task whose code is
			// still registered; removing the entry frees the code for the next request.
			ResponseTask requestTask=taskManager.remove(task.getCmdCode());
			if(requestTask!=null){
				requestTask.setErrorId(task.getState());
				// An empty reply body leaves any response already set on the request in place.
				if(!TextUtils.isEmpty(task.getResponse())){
					requestTask.setResponse(task.getResponse());
				}
				requestTask.notifyCallback();
			}else{
				// A reply with no waiting request is treated as a push, including one whose
				// progress dialog was dismissed; without a pushMessage it is dropped.
				if(pushMessage!=null){
					pushMessage.onPush(task);
				}		
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		waitTasks=new ArrayBlockingQueue<CmdTask>(100);
		
		eventBus=new EventBus();
		taskManager=new TaskManager();
		
		// Both subscribers are registered before NetWorkLayer is built and connects, so they
		// receive the first SessionStatus event.
		eventBus.register(SocketStatus);
		eventBus.register(ReceiverData);
		
		netWorkLayer=new NetWorkLayer(eventBus);
		netWorkLayer.conect();
	}
	
	/**
	 * Returns true only when the task is written right away; a duplicate cmdCode, a failed write
	 * and a queued task all return false.
	 */
	public boolean send(final CmdTask task,Context context){
		boolean success=false;
		// Checked first, so a code still waiting for its reply makes send return false with no
		// callback and no dialog.
		if(taskManager.exist(task.getCmdCode())){
			return success;
		}

		final ResponseTask rTask;
		
		if(task instanceof ResponseTask){
			rTask=(ResponseTask)task;
			// Registered before the write so that a fast reply can find it in ReceiverData.
			taskManager.addTask(rTask);
			if(context!=null){
				Dialog dialog=DialogUtils.showProgress(context);
				// Dismissing the dialog unregisters the request, so a later reply with this code
				// goes to pushMessage instead of this task's callback.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						taskManager.remove(task.getCmdCode());
					}
				});
				
				rTask.setProgressDialog(dialog);
				rTask.setContext(context);

				dialog.show();
			}
		}
		
		// Stamped before the task is written or queued, so sendAllWaitTasks measures its age from
		// here.
		task.setSendTime(System.currentTimeMillis());
		
		if(netWorkLayer.isConnected()){
			WriteFuture result=netWorkLayer.sendMsg(task);
			// Counts as sent only if the write future reports the write as done when checked here.
			if(result!=null&&result.isWritten()){
				success=true;
			}else{
				// 发送失败
				fail(task);
			}
		}else{
			// Queued before the reconnect starts, so a quick connect cannot miss it.
			waitTasks.offer(task);
			netWorkLayer.reconnect(0);
		}
		
		return success;
	}

	/** Ends a request that was not sent: its code is free again and its callback gets 20000. */
	private void fail(CmdTask task){
		taskManager.remove(task.getCmdCode());
		task.setErrorId(20000);
		if(task instanceof ResponseTask){
			((ResponseTask)task).notifyCallback();
		}
	}

	@Override
	public void onDestroy() {
		eventBus.unregister(SocketStatus);
		eventBus.unregister(ReceiverData);
		if(netWorkLayer.isConnected()){
			netWorkLayer.close();
		}
		super.onDestroy();
	}

	@Override
	public @Nullable
	IBinder onBind(Intent intent) {
		
		// Each bind gets a new CmdBinder, and each one points at this same service.
		return new CmdBinder();
	}
	
}

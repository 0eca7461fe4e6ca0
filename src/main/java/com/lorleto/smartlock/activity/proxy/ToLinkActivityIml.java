/*
 * Sends command tasks to a bound CmdService and queues them while no service is connected.
 * bindService must run first so that a context is stored. executorTask and executorTaskNoDialog
 * then send at once when connected, or queue the task and bind again. When the connection arrives,
 * the service gets a ProtocolTransfer and the push-message handler. Every queued task is then sent
 * in insertion order with its stored context, the queue is cleared and the listener is told.
 */
package com.lorleto.smartlock.activity.proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.fenmeria.zhengxi.inf.IPushMessage;
import com.lorleto.smartlock.ProtocolTransfer;
import com.lorleto.smartlock.service.CmdService;
import com.lorleto.smartlock.task.CmdTask;

import java.util.LinkedHashMap;
import java.util.Map;

public class ToLinkActivityIml implements IToLinkActivity {
    private static final String TAG = ToLinkActivityIml.class.getSimpleName();
    private CmdService cmdService;
    private Context mContext;
    public interface LinkServiceListener {
       void onLinkService();
    }
    private LinkServiceListener  listener;
    private IPushMessage pushMessage;
    /** Tasks executed before the service was connected, with the context each is sent with. */
    private Map<CmdTask, Context> waitTasks = new LinkedHashMap<CmdTask, Context>();

    ServiceConnection cmdServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes later tasks queue and trigger a rebind instead of going
            // to a service that is gone.
            cmdService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cmdService = ((CmdService.CmdBinder) service).getService();
            cmdService.setTaskTransform(new ProtocolTransfer());
            // pushMessage is read only here, so setPushMessage must be called before the
            // connection arrives for this binding to receive it.
            cmdService.setPushMessage(pushMessage);
            for (Map.Entry<CmdTask, Context> task : waitTasks.entrySet()) {
                cmdService.send(task.getKey(), task.getValue());
            }
            waitTasks.clear();
            if(listener != null) {
                listener.onLinkService();
            }
        }
    };

    public void bindService(Context context) {
        Intent intent = new Intent(context, CmdService.class);
        context.bindService(intent, cmdServiceConnect, Context.BIND_AUTO_CREATE);
        mContext = context;
    }

    public void unbindService() {
        if (mContext != null) {
            mContext.unbindService(cmdServiceConnect);
        }
    }

    @Override
    public void executorTask(CmdTask task) {
        Log.d(TAG, "executorTask service :" + cmdService);
        if(cmdService != null) {
            cmdService.send(task, mContext);
        }else {
            // Putting the same task again only replaces its stored context; its place in the send
            // order stays where it was first put.
            waitTasks.put(task, mContext);
            bindService(mContext);
        }
    }
    /**
     * Same flow as executorTask, except null is passed as the context in place of mContext, both
     * when sending now and when queuing.
     */
    public void executorTaskNoDialog(CmdTask task) {
        Log.d(TAG, "executorTask service :" + cmdService);
        if(cmdService != null) {
            cmdService.send(task, null);
        }else {
            waitTasks.put(task, null);
            bindService(mContext);
        }
    }


    public LinkServiceListener getListener() {
        return listener;
    }

    public void setListener(LinkServiceListener listener) {
        this.listener = listener;
    }

    public IPushMessage getPushMessage() {
        return pushMessage;
    }

    public void setPushMessage(IPushMessage pushMessage) {
        this.pushMessage = pushMessage;
    }
}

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

public class ToLinkActivityIml implements IToLinkActivity {
    private static final String TAG = ToLinkActivityIml.class.getSimpleName();
    private CmdService cmdService;
    private Context mContext;
    public interface LinkServiceListener {
       void onLinkService();
    }
    private LinkServiceListener  listener;
    private IPushMessage pushMessage;

    ServiceConnection cmdServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cmdService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cmdService = ((CmdService.CmdBinder) service).getService();
            cmdService.setTaskTransform(new ProtocolTransfer());
            cmdService.setPushMessage(pushMessage);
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
        if (cmdService != null && mContext != null) {
            mContext.unbindService(cmdServiceConnect);
        }
    }

    @Override
    public void executorTask(CmdTask task) {
        Log.d(TAG, "executorTask service :" + cmdService);
        if(cmdService != null) {
            cmdService.send(task, mContext);
        }else {
            bindService(mContext);
        }
    }
    public void executorTaskNoDialog(CmdTask task) {
        Log.d(TAG, "executorTask service :" + cmdService);
        if(cmdService != null) {
            cmdService.send(task, null);
        }else {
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

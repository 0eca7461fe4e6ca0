package com.lorleto.smartlock.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.fenmeria.anychat.AnyChatService;
import com.fenmeria.anychat.core.P2PCmdFunction;
import com.fenmeria.anychat.iface.ICommandListener;
import com.fenmeria.anychat.util.AES;
import com.lorleto.smartlock.Utils.ErrorToasts;

import org.json.JSONObject;

/**
 * Base of the screens that talk to the lock in the call: binds AnyChatService, makes p2PCmdFunction
 * and takes the lock's unmatched messages as the service's listener while it lives (the listener
 * before it is given back on destroy).
 */
public class AnyChatBaseActivity extends BaseActivity implements ICommandListener {
    protected AnyChatService anyChatService;
    protected P2PCmdFunction p2PCmdFunction;
    protected AES mAes = new AES();
    private ICommandListener previousListener;

    private ServiceConnection anyChatConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            anyChatService = ((AnyChatService.AnyChatBinder) service).getService();
            p2PCmdFunction = new P2PCmdFunction(AnyChatBaseActivity.this, anyChatService);
            previousListener = anyChatService.getListener();
            anyChatService.setListener(AnyChatBaseActivity.this);
            onAnyChatReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, AnyChatService.class), anyChatConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (anyChatService != null) {
            anyChatService.setListener(previousListener);
        }
        unbindService(anyChatConnection);
        super.onDestroy();
    }

    /**
     * Called once p2PCmdFunction can be used.
     */
    protected void onAnyChatReady() {
    }

    @Override
    public void onSuccess(JSONObject result) {
    }

    @Override
    public void onFailed(int error, JSONObject result) {
        ErrorToasts.showErrorDialog(this, error);
    }
}

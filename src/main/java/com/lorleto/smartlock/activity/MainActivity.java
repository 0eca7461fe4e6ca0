/*
 * Serves as the home screen of the lock app: it lists the user's devices in a DeviceView with a
 * sliding side menu, and sends every server request as a task through ToLinkActivityIml. onCreate
 * binds the link service and a chat service. When the link is ready, onLinkService loads the
 * device list and checks for updates, or opens Login when no user is cached. Server pushes arrive
 * in onPush and update the cached UserInfo, the view and the stored "data_device" JSON together.
 * The selected device decides, through onDeviceChanged, whether the bottom function menu is shown,
 * and the Wi-Fi setup flows pass an SSID and password on to AddDevice or QRCode.
 */
package com.lorleto.smartlock.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.fenmeria.anychat.AnyChatService;
import com.fenmeria.pushlibrary.push.PushFactory;
import com.fenmeria.zhengxi.inf.IPushMessage;
import com.lorleto.smartlock.DeviceView;
import com.lorleto.smartlock.R;
import com.lorleto.smartlock.Utils.ToastUtil;
import com.lorleto.smartlock.Utils.AnyChatLogin;
import com.lorleto.smartlock.Utils.AnyChatLoginControl;
import com.lorleto.smartlock.activity.proxy.ToLinkActivityIml;
import com.lorleto.smartlock.bean.BeanFatory;
import com.lorleto.smartlock.bean.Device;
import com.lorleto.smartlock.bean.UserInfo;
import com.lorleto.smartlock.bean.VersionInfo;
import com.lorleto.smartlock.core.CacheManager;
import com.lorleto.smartlock.core.GsonUtil;
import com.lorleto.smartlock.core.UserRole;
import com.lorleto.smartlock.dialog.DialogUtils;
import com.lorleto.smartlock.dialog.IInputCallback;
import com.lorleto.smartlock.service.UpdateApkService;
import com.lorleto.smartlock.task.CmdTask;
import com.lorleto.smartlock.task.CommandCodes;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;
import com.lorleto.smartlock.wifi.WifiUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Each implemented interface is a callback entry point: onLinkService for the link service, onPush
 * for server messages, onDeviceChanged for selection changes in DeviceView, initFinish for the
 * push registration token, and reloginAnyChat for AnyChatLoginControl.
 */
public class MainActivity extends SlidingFragmentActivity implements ToLinkActivityIml.LinkServiceListener,
        IPushMessage<ResponseTask>, DeviceView.ChangDeviceListener, PushFactory.IRegistrationIDListener,AnyChatLogin {
    private static String TAG = MainActivity.class.getSimpleName();
    private AnyChatLoginControl anyChatLoginControl;
    private DeviceView deviceView;
    private LinearLayout ly_device;
    private SlidingMenu menu;
    private View meBtn;
    private View deviceSettingBtn;
    private View userManagerBtn;
    private View logsBtn;
    private ImageView headIcon;
    /**
     * Holds the view id of the setup mode last tapped (configSmart or configQRCode); the
     * asynchronous password callback and the configBtn case read it later to pick the branch and
     * the help image.
     */
    private int currentConfigType;
    /**
     * Device type code sent to AddDevice as the "type" extra and embedded in the QR payload; only
     * the addDeviceBtn case assigns it, so it keeps its last value (0 at start) otherwise.
     */
    private int selectDeviceType;
    private TextView nameView;
    private ToLinkActivityIml toLinkActivityIml = new ToLinkActivityIml();
    /**
     * The three request codes let onActivityResult tell apart results from SelectDeviceType,
     * PersonalCenter and LockSetting.
     */
    private int REQUEST_CODE_SELECT_DEVICE = 1;
    private int REQUEST_CODE_PERSONAL_CENTER = 2;
    private int REQUEST_CODE_LOOK_SETTING = 3;
    private RelativeLayout ly_net_unchreachable;
    private TableLayout menuTb;
    private AnyChatService anyChatService;
    /**
     * Set only in onServiceConnected and cleared in onDestroy, so reloginAnyChat acts only while a
     * chat binder has been delivered.
     */
    private boolean isanychat = false;
    /**
     * Filled only from the cache when the chat service connects; reloginAnyChat logs in again with
     * this same object.
     */
    private UserInfo user;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 18 && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registers this activity as the AnyChatLogin client, which is how reloginAnyChat gets
        // called.
        anyChatLoginControl= AnyChatLoginControl.getControl();
        anyChatLoginControl.setClientController(this);

        // The listener and push sink are set right after binding; onLinkService and onPush are the
        // results of this link.
        toLinkActivityIml.bindService(this);
        toLinkActivityIml.setListener(this);
        toLinkActivityIml.setPushMessage(this);
        initAnyChat();
        initMenu();
        initView();

        deviceView = (DeviceView) findViewById(R.id.deviceView);
        deviceView.setChangDeviceListener(this);
        // Only the config-error and connectivity actions change the UI; the Wi-Fi STATE_CHANGE
        // action is received but falls to the logging branch in broadcastReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.manya.smart.config.error");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(broadcastReceiver, intentFilter);
        menuTb = (TableLayout) findViewById(R.id.tb_menu_bottom);
        // An alpha of 30 out of 255 leaves the bottom menu background mostly see-through.
        menuTb.getBackground().setAlpha(30);
        // Once the push library has a registration token it calls initFinish, which logs in again
        // with saved credentials.
        PushFactory.setIRegistrationIDListener(this);
    }

    ServiceConnection connect = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to AnyChatBinder, which assumes the bound service is the
            // AnyChatService started by initAnyChat.
            anyChatService = ((AnyChatService.AnyChatBinder) service).getService();
             user = CacheManager.getInstance().getUserInfo();
            // isanychat becomes true only once the binder is available, so reloginAnyChat cannot
            // reach a null anyChatService.
            isanychat = true ;
            if (user != null ) {
                loginanychat(user);
            }

        }
    };

    /**
     * Runs the chat service steps in order: SDK init, connect, login, then the activity class for
     * incoming video calls. The login id is sigId when it is nonzero, otherwise userId. For
     * example, sigId 0 and userId 57 log in as 57, while sigId 9 logs in as 9.
     */
    private void loginanychat(UserInfo user) {
        anyChatService.initSdk();
        anyChatService.connect("cloud.anychat.cn", 8906);
        anyChatService.loginEx(user.getMobile(), user.getSigId() == 0 ? user.getUserId() : user.getSigId(), user.getSig(), user.getSigTiime());
        anyChatService.setVideoActivityClass(RingCall.class);
    }

    public void initAnyChat(){
        Intent intent = new Intent( this, AnyChatService.class);
        // BIND_AUTO_CREATE starts the service if needed; the result arrives asynchronously in
        // connect.onServiceConnected.
        bindService(intent,connect, Context.BIND_AUTO_CREATE);
    }


    /**
     * Guarded by the non-null reference and cleared after unbinding, so a logout followed by
     * onDestroy unbinds only once; unbindService on a connection that is not bound throws
     * IllegalArgumentException.
     */
    public void unbindAnyChat(){
        if (anyChatService!=null){
            unbindService(connect);
            anyChatService = null;
        }


    }

    /**
     * Every button shares clickListener, which dispatches on the view id; the bound views are kept
     * in fields for later visibility and alpha changes.
     */
    private void initView() {
        findViewById(R.id.addDeviceBtn).setOnClickListener(clickListener);
        findViewById(R.id.refresh).setOnClickListener(clickListener);
        deviceSettingBtn = findViewById(R.id.lockSetting);
        deviceSettingBtn.setOnClickListener(clickListener);
        userManagerBtn = findViewById(R.id.userManager);
        userManagerBtn.setOnClickListener(clickListener);
        logsBtn = findViewById(R.id.logs);
        logsBtn.setOnClickListener(clickListener);
        findViewById(R.id.productCenter).setOnClickListener(clickListener);
        findViewById(R.id.serviceCenter).setOnClickListener(clickListener);
        findViewById(R.id.shop).setOnClickListener(clickListener);
        meBtn = findViewById(R.id.meBtn);
        meBtn.setOnClickListener(clickListener);
        ly_net_unchreachable = (RelativeLayout) findViewById(R.id.ly_net_unreachable);
        ly_device = (LinearLayout) findViewById(R.id.ly_device_list);
    }

    private void initMenu() {
        // Without a cached user the name stays empty; onLinkService then returns to the login screen.
        UserInfo user = CacheManager.getInstance().getUserInfo();
        // The menu layout is inflated without a parent because setBehindContentView attaches it to
        // the sliding menu.
        View view = LayoutInflater.from(this).inflate(R.layout.sliding_menu, null);
        view.findViewById(R.id.logout).setOnClickListener(clickListener);
        view.findViewById(R.id.helpCenter).setOnClickListener(clickListener);
        view.findViewById(R.id.softUpdate).setOnClickListener(clickListener);
        view.findViewById(R.id.aboutUs).setOnClickListener(clickListener);
        nameView = (TextView) view.findViewById(R.id.name);
        if (user != null) {
            nameView.setText(TextUtils.isEmpty(user.getNickName()) ? user.getUserName() : user.getNickName());
        }

        headIcon = (ImageView) view.findViewById(R.id.peopleIcon);
        headIcon.setOnClickListener(clickListener);
        // The head image loads asynchronously, so headIcon must be assigned before this call.
        setHeadImage();
        setBehindContentView(view);
        menu = getSlidingMenu();
        // TOUCHMODE_MARGIN lets a swipe open the menu only from the screen edge; the behind offset
        // is how much of the main screen stays visible when the menu is open.
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setShadowWidth(50);
        menu.setBehindOffset(getResources().getDimensionPixelSize(R.dimen.main_behind_offset));
        menu.setFadeDegree(0.35f);
        menu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
                // The menu button fades as the menu opens: percentOpen 0 gives alpha 1, 0.5 gives
                // 0.5, and a fully open menu hides it at 0.
                meBtn.setAlpha(1 - percentOpen);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // This releases the link and chat service bindings and the receiver registered in onCreate.
        toLinkActivityIml.unbindService();
        unregisterReceiver(broadcastReceiver);
        unbindAnyChat();
        isanychat = false;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Only the offline case is handled here; the bar goes back to hidden when a
        // CONNECTIVITY_ACTION broadcast reports a connection.
        if(!WifiUtil.isNetConnected(this)) {
            netStateFresh(false);
        }
        super.onResume();
    }

    /**
     * Any server request from this screen goes through here to the link service that
     * ToLinkActivityIml binds.
     */
    public void executorTask(CmdTask task) {
        toLinkActivityIml.executorTask(task);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results are ignored in every case.
        if (resultCode == RESULT_OK) {
            if (REQUEST_CODE_SELECT_DEVICE == requestCode) {
                // A "type" of 1, which is also the default, means the user chose to add a new
                // device, so the setup-mode dialog opens. Any other value carries a "device_type"
                // to apply to the current device.
                int pos = data.getIntExtra("type", 1);
                if (pos == 1) {
                    DialogUtils.showConfigItem(this, clickListener);
                } else {
                    Device device = deviceView.getCurrentDevice();
                    UserInfo userInfo = CacheManager.getInstance().getUserInfo();
                    int newType = data.getIntExtra("device_type", 0);
                    // The change is sent only while the device still has type 101. On success the
                    // cached device takes newType, so later onDeviceChanged calls stop opening
                    // SelectDeviceType for it unless newType is 101 too.
                    if(device.getType() == 101) {
                        executorTask(OperationSet.Users.changDeviceType(device.getSerial(), userInfo.getUserId(), newType, new ResponseTask.ResponseCallbackIml() {
                            @Override
                            public boolean onSuccessed(String obj) {
                                device.setType(newType);
                                return true;
                            }
                        }));
                    }
                }
            } else if(REQUEST_CODE_LOOK_SETTING == requestCode) {
                // LockSetting may have changed the cached device list, so it is reloaded into the
                // view and the current selection is checked again.
                if (CacheManager.getInstance().getUserInfo() != null) {
                    List<Device> devices = CacheManager.getInstance().getUserInfo().getDevices();
                    deviceView.setDataList(devices);
                    deviceView.notifyView();
                    onDeviceChanged(deviceView.getCurrentDevice());
                }
            } else if (REQUEST_CODE_PERSONAL_CENTER == requestCode) {
                setHeadImage();
                UserInfo user = CacheManager.getInstance().getUserInfo();
                // The nickname is shown when set, with the user name as fallback, the same rule
                // initMenu applies.
                nameView.setText(TextUtils.isEmpty(user.getNickName()) ? user.getUserName() : user.getNickName());
            }
        }
    }

    @Override
    public void onLinkService() {
        // With no cached user, this activity is finished and Login is opened.
        UserInfo user = CacheManager.getInstance().getUserInfo();
        if (user != null) {
            refreshDevice(user);
            checkUpdate();
        } else {
            finish();
            startActivity(new Intent(this, Login.class));
        }
    }

    /**
     * The callback runs off the UI thread, so view and cache changes are posted with
     * runOnUiThread, and the boolean is returned before that work runs. A null response clears the
     * cached device list, empties the view and hides the function menu.
     */
    private void refreshDevice(final UserInfo user) {
        executorTask(OperationSet.Device.getDevices(user.getUserId(), new ResponseTask.ResponseCallbackIml() {
            @Override
            public boolean onSuccessed(final String obj) {
                if (obj == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CacheManager.getInstance().getUserInfo().setDevices(null);
                            deviceView.setDataList(null);
                            deviceView.notifyView();
                            setFunction(false);
                        }
                    });
                    return false;
                } else {
                    if(user != null) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The raw server text is stored under "User_" plus the user id,
                                // for example "User_42". The parsed list is stored again as Gson
                                // JSON under "data_device", and onPush appends to that same key.
                                SharedPreferences sp = getSharedPreferences("DOOR-LOCK", Context.MODE_PRIVATE);
                                sp.edit().putString("User_" + user.getUserId(), obj).commit();
                                List<Device> devices = BeanFatory.devices(obj);
                                sp.edit().putString("data_device", GsonUtil.getGson().toJson(devices)).commit();
                                user.setDevices(devices);
                                deviceView.setDataList(user.getDevices());
                                if(user.getDevices().size() >= 0) onDeviceChanged(deviceView.getCurrentDevice());
                            }
                        });
                    }
                    return true;
                }
            }
        }));
    }

    /**
     * Each of the three start helpers applies the slide transition right after starting, which
     * overridePendingTransition requires.
     */
    public void startActivityByAnim(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_animation_entr_in,
                R.anim.slide_animation_entr_out);
    }

    public void startActivityByAnim(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.slide_animation_entr_in,
                R.anim.slide_animation_entr_out);
    }

    public void startActivityByAnimForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_animation_entr_in,
                R.anim.slide_animation_entr_out);
    }

    /**
     * Does nothing when no device is selected; the serial extra tells the target screen which lock
     * it refers to.
     */
    private void goActivityBySerial(Class<?> cls) {
        Device device = deviceView.getCurrentDevice();
        if(device != null) {
            startActivityByAnim(new Intent(this, cls).putExtra("serial", device.getSerial()));
        }
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.meBtn:
                    // Opens the sliding side menu from the top-bar button.
                    MainActivity.this.showMenu();
                    break;
                case R.id.addDeviceBtn:
                    // DialogUtils.showConfigItem is handed this same listener; the configSmart,
                    // configQRCode and configBtn cases below handle the choices from that dialog.
                    DialogUtils.showConfigItem(MainActivity.this, clickListener);
                    selectDeviceType = 101003001;
                    break;
                case R.id.refresh:
                    UserInfo user = CacheManager.getInstance().getUserInfo();
                    if (user != null) refreshDevice(user);
                    break;
                // The user manager and lock settings need a selected device; only the settings
                // screen is opened for a result, so the list can be reloaded afterwards.
                case R.id.userManager:
                    Device device = deviceView.getCurrentDevice();
                    if (device != null) startActivityByAnim(new Intent(MainActivity.this, UserManager.class).putExtra("serial", device.getSerial()));
                    break;
                case R.id.lockSetting:
                    Device d = deviceView.getCurrentDevice();
                    if(d != null) startActivityByAnimForResult(new Intent(MainActivity.this, LockSetting.class).putExtra("serial", d.getSerial()), REQUEST_CODE_LOOK_SETTING);
                    break;
                case R.id.logs:
                    goActivityBySerial(Logs.class);
                    break;
                // The product, service and shop entries open the same WebActivity; only the
                // "activity_type" extra (1, 2 or 3) differs.
                case R.id.productCenter:
                    startActivityByAnim(new Intent(MainActivity.this, WebActivity.class).putExtra("activity_type", 1));
                    break;
                case R.id.serviceCenter:
                    startActivityByAnim(new Intent(MainActivity.this, WebActivity.class).putExtra("activity_type", 2));
                    break;
                case R.id.shop:
                    startActivityByAnim(new Intent(MainActivity.this, WebActivity.class).putExtra("activity_type", 3));
                    break;
                case R.id.configSmart:
                case R.id.configQRCode:
                    currentConfigType = v.getId();
                    final String wifiSSID = WifiUtil.getCurrentWifiSSID(MainActivity.this);
                    final SharedPreferences sp = getSharedPreferences("DOOR-LOCK", Context.MODE_PRIVATE);
                    // The password last entered for this SSID, saved at the end of onInputString,
                    // prefills the input so that network is not typed again.
                    String pwd = sp.getString(wifiSSID, "");
                    // The password dialog opens only when the phone is connected through Wi-Fi,
                    // since the SSID comes from the current Wi-Fi network; otherwise a message
                    // asks the user to connect to Wi-Fi.
                    if(WifiUtil.isNetConnected(MainActivity.this) && WifiUtil.getNetType(MainActivity.this) == ConnectivityManager.TYPE_WIFI) {
                        DialogUtils.showInput(MainActivity.this, pwd, getString(R.string.hint_input_wifi_password), new IInputCallback() {
                            @Override
                            public void onInputString(String text) {
                                UserInfo userInfo = CacheManager.getInstance().getUserInfo();
                                if(currentConfigType == R.id.configSmart) {
                                    Intent intent = new Intent(MainActivity.this, AddDevice.class);
                                    intent.putExtra("ssid", WifiUtil.encodePassword(wifiSSID));
                                    intent.putExtra("password", WifiUtil.encodePassword(text));
                                    intent.putExtra("type", selectDeviceType);
                                    startActivity(intent);
                                } else if(currentConfigType == R.id.configQRCode) {
                                    // Builds an '&'-joined QR payload of encoded SSID, encoded
                                    // password, user id, device type and current time in
                                    // milliseconds, for example
                                    // "<ssid>&<pwd>&42&101003001&<millis>".
                                    StringBuffer data = new StringBuffer();
                                    data.append(WifiUtil.encodePassword(wifiSSID));
                                    data.append('&');
                                    data.append(WifiUtil.encodePassword(text));
                                    data.append('&');
                                    data.append(userInfo.getUserId());
                                    data.append('&');
                                    data.append(selectDeviceType);
                                    data.append('&');
                                    data.append(System.currentTimeMillis());
                                    Intent intent = new Intent(MainActivity.this, QRCode.class);
                                    intent.putExtra("data", data.toString());
                                    startActivity(intent);
                                }
                                // The typed text is saved under the SSID key after the setup
                                // screen starts, so it becomes the next prefill.
                                sp.edit().putString(wifiSSID, text).commit();
                            }
                        }, true, clickListener);
                    } else {
                        DialogUtils.showDialog(MainActivity.this, getResources().getString(R.string.mobile_connect_wifi), null);
                    }
                    // Each setup mode shows its help image once: the flag defaults to true and is
                    // set to false after the first showing. This runs whether or not the Wi-Fi
                    // dialog opened.
                    if(currentConfigType == R.id.configSmart) {
                        if(sp.getBoolean("first_config_smart", true)) {
                            showConfigDetail(MainActivity.this, R.mipmap.config_smart_detail);
                            sp.edit().putBoolean("first_config_smart", false).commit();
                        }
                    } else {
                        if(sp.getBoolean("first_config_bluetooth", true)) {
                            showConfigDetail(MainActivity.this, R.mipmap.config_bluetooeh_detail);
                            sp.edit().putBoolean("first_config_bluetooth", false).commit();
                        }
                    }
                    break;
                case R.id.configBtn:
                    // Shows the help image again for the mode in currentConfigType; any id other
                    // than configSmart gets the other image.
                    showConfigDetail(MainActivity.this, currentConfigType == R.id.configSmart ? R.mipmap.config_smart_detail : R.mipmap.config_bluetooeh_detail);
                    break;
                case R.id.peopleIcon:
                    // PersonalCenter is opened for a result so the head image and name refresh
                    // when it returns.
                    startActivityForResult(new Intent(MainActivity.this, PersonalCenter.class), REQUEST_CODE_PERSONAL_CENTER);
                    break;
                case R.id.helpCenter:
                    startActivity(new Intent(MainActivity.this, HelpCenter.class));
                    break;
                case R.id.aboutUs:
                    startActivity(new Intent(MainActivity.this, AboutUs.class));
                    break;
                case R.id.softUpdate:
                    startActivity(new Intent(MainActivity.this, SoftUpdate.class));
                    break;
                case R.id.logout:
                    DialogUtils.showDialog(MainActivity.this, getString(R.string.confirm_logout), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the dialog's OK button logs out; any other button just leaves
                            // the dialog.
                            if(v.getId() == R.id.dialogOk) logOut();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Static, so it needs only a Context. When that context is an Activity, the dialog spans the
     * display width; otherwise the width stays -1, which is MATCH_PARENT. Returns the dialog
     * already shown, and touching outside it closes it.
     */
    public static Dialog showConfigDetail(Context context, int resId) {
        final Dialog dialog = new Dialog(context, R.style.NobackDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_config_detail, null);
        ImageView imageView = (ImageView)view.findViewById(R.id.configDetail);
        imageView.setImageResource(resId);
        view.findViewById(R.id.config_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        int width = -1;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Display display = activity.getWindowManager().getDefaultDisplay();
            width = display.getWidth();
        }
        dialog.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return  dialog;
    }

    /**
     * Loads the head URL asynchronously and replaces the icon only on success; a failed or
     * canceled load keeps the current image.
     */
    public void setHeadImage() {
        UserInfo user = CacheManager.getInstance().getUserInfo();
        if (user != null) {
            ImageLoader.getInstance().loadImage(user.getHeadUrl(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    headIcon.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    /**
     * With a cached user, the server logout must succeed before local cleanup. Without one, the
     * same cleanup runs right away. Only the saved password is removed, not the user name, so
     * initFinish no longer logs in automatically.
     */
    private void logOut() {
        UserInfo user = CacheManager.getInstance().getUserInfo();
        Log.d(TAG,"logOut user");
        if(user != null) {
            executorTask(OperationSet.Users.logout(user.getUserId(), new ResponseTask.ResponseCallbackIml() {
                @Override
                public boolean onSuccessed(String obj) {
                    SharedPreferences sp = getSharedPreferences("DOOR-LOCK", Context.MODE_PRIVATE);
                    sp.edit().remove("login_user_password").commit();
                    unbindAnyChat();
                    startActivity(new Intent(MainActivity.this, Login.class));
                    finish();
                    return true;
                }



            }));

        } else {
            Log.d(TAG,"logOut user is empty");
            SharedPreferences sp = getSharedPreferences("DOOR-LOCK", Context.MODE_PRIVATE);
            sp.edit().remove("login_user_password").commit();
            unbindAnyChat();
            startActivity(new Intent(MainActivity.this, Login.class));
            finish();
        }
    }

    @Override
    public void onPush(final ResponseTask message) {
        // Empty responses are dropped; the rest are handled on the UI thread because they change
        // views.
        if (!TextUtils.isEmpty(message.getResponse())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserInfo user = CacheManager.getInstance().getUserInfo();
                    switch (message.getCmdCode()) {
                        case CommandCodes.Push.APP_DEVICE_SYNCHRONOUS_BATTERY:
                            // The battery and online pushes both carry fields split by
                            // BeanFatory.splitFeild: the serial first, then an integer. A missing
                            // field or an unknown serial skips the update, and a non-numeric value
                            // makes Integer.valueOf throw.
                            Iterator<String> items = BeanFatory.splitFeild(message.getResponse()).iterator();
                            if(items.hasNext()) {
                                Device device = user.getDeviceBySerial(items.next().trim());
                                if(items.hasNext() && device != null) {
                                    device.setPower(Integer.valueOf(items.next().trim()));
                                    deviceView.notifyView();
                                }
                            }
                            break;
                        case CommandCodes.Push.APP_DEVICE_ONLINE_STATE:
                            Iterator<String> items2 = BeanFatory.splitFeild(message.getResponse()).iterator();
                            if(items2.hasNext()) {
                                Device device = user.getDeviceBySerial(items2.next().trim());
                                if(items2.hasNext() && device != null) {
                                    // Only the value 1 counts as online; 0 or any other number
                                    // marks the device offline.
                                    device.setOnline(Integer.valueOf(items2.next().trim()) == 1);
                                    deviceView.notifyView();
                                }
                            }
                            break;
                        case CommandCodes.Push.RESTORE_FACTORY_SETTINGS:
                            ToastUtil.showToast(MainActivity.this, R.string.restory_succ);
                            break;
                        case CommandCodes.Push.APP_PUSH_ADD_SUB_USER:
                            ToastUtil.showToast(MainActivity.this, R.string.push_add_sub_user);
                            // falls through: the shared device is added like a new one
                        case CommandCodes.Push.APP_ADD_DEVICE:
                            // A new device is added in four places that must stay in step: the
                            // view, the "data_device" JSON (read with "[]" as the default when
                            // nothing is stored), the cached UserInfo, and the function-menu
                            // check. A broadcast then tells other screens that the device was
                            // added.
                            Device device = BeanFatory.device(message.getResponse());
                            deviceView.addDevice(device);
                            device.setUserId(user.getUserId());
                            Gson gson = GsonUtil.getGson();
                            SharedPreferences sp = getSharedPreferences("DOOR-LOCK", Context.MODE_PRIVATE);
                            String devicesStr = sp.getString("data_device", "[]");
                            List<Device> deviceLists = gson.fromJson(devicesStr, new TypeToken<List<Device>>(){}.getType());
                            deviceLists.add(device);
                            sp.edit().putString("data_device", gson.toJson(deviceLists)).commit();
                            user.addNewDevice(device);
                            onDeviceChanged(device);
                            Intent intent = new Intent();
                            intent.setAction("com.manya.add.device.success");
                            sendBroadcast(intent);
                            break;
                        case CommandCodes.Push.APP_PUSH_DELETE_SUB_USER:
                            // The response is the serial of the device the sub-user lost access
                            // to. The list is reloaded and the selection checked again, and the
                            // toast names the device only when it was found.
                            Device delDevice = user.removeDeviceBySerial(message.getResponse().trim());
                            deviceView.setDataList(user.getDevices());
                            onDeviceChanged(deviceView.getCurrentDevice());
                            if(delDevice != null) {
                                ToastUtil.showToast(MainActivity.this, String.format(getString(R.string.push_delete_sub_user), delDevice.getName()));
                            }
                            break;
                        // Another login replaced this session: the chat service is logged out and
                        // stopped, the cached user is cleared, and Login opens with "repeat_login"
                        // set.
                        case CommandCodes.Push.APP_REPEAT_LOGIN:
                            anyChatService.logout();
                            anyChatService.stopSelf();
                            CacheManager.getInstance().clearUserInfo();
                            unbindAnyChat();
                            startActivity(new Intent(MainActivity.this, Login.class).putExtra("repeat_login", true));
                            finish();

                            break;
                    }
                }
            });
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; the Wi-Fi STATE_CHANGE action reaches
     * only the final logging branch.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("", "onReceive action: " + action);
            if("com.manya.smart.config.error".equals(action)) {
                // Shows the "error" extra of a setup failure in a hint dialog.
                DialogUtils.showHintDialog(MainActivity.this, intent.getStringExtra("error"), false, null);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                netStateFresh(WifiUtil.isNetConnected(MainActivity.this));
            } else {
                Log.d(TAG, "[JPushReceiver] Unhandled intent - " + intent.getAction());
            }
        }
    };

    private void netStateFresh(boolean state) {
        // The network-unreachable bar shows while the phone is offline.
        ly_net_unchreachable.setVisibility(state ? View.GONE : View.VISIBLE);
    }

    /**
     * A null device hides the function menu. Roles declared at or before ADMIN in UserRole show
     * it, and later roles hide it. A SUPER_ADMIN on a device of type 101 is also sent to
     * SelectDeviceType with "type" 2, and onActivityResult handles the answer.
     */
    @Override
    public void onDeviceChanged(Device device) {
        if(device == null) {
            setFunction(false);
        } else {
            if(device.getRole().ordinal() <= UserRole.ADMIN.ordinal()) {
                setFunction(true);
            } else {
                setFunction(false);
            }
            if(device.getType() == 101 && device.getRole() == UserRole.SUPER_ADMIN) {
                startActivityByAnimForResult(new Intent(this, SelectDeviceType.class).putExtra("type", 2), REQUEST_CODE_SELECT_DEVICE);
            }
        }
    }

    /**
     * INVISIBLE, unlike GONE, keeps the space of the bottom menu in the layout.
     */
    private final void setFunction(boolean enable) {
        if (!enable) {
            menuTb.setVisibility(View.INVISIBLE);
        } else {
            menuTb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The back key sends the task to the background; the screen is kept, not left.
            moveTaskToBack(true);
        }
        // The event still goes to the default handling after the task is moved.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces the default finish, so the activity and its service bindings stay alive in the
     * background.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Logs in again only when both a saved name and a saved password exist. The push id sent is
     * the push type, an underscore and the token: a push type of 2 and token abc give "2_abc".
     */
    @Override
    public void initFinish(String token) {
        Log.d("", "initFinish  : " + token);
        SharedPreferences edit = getSharedPreferences("DOOR-LOCK", Context.MODE_PRIVATE);
        String username = edit.getString("login_user_name", "");
        String pwd = edit.getString("login_user_password", "");
        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(pwd)) {
            executorTask(OperationSet.Users.login(username, pwd, PushFactory.getPushType() + "_" + token, new ResponseTask.ResponseCallbackIml() {
                @Override
                public boolean onSuccessed(String data) {

                    return true;
                }
            }));
        }
    }

    @Override
    public void reloginAnyChat() {
        // The field user set in onServiceConnected is reused; there is no login before the chat
        // service connects or when no user was cached at that moment.
        if (isanychat && user!= null){
            Log.e("initanychat","来电电登录");
            loginanychat(user);

        }
    }

    /**
     * Sends the installed versionCode to the server. An empty reply means no prompt, level 0 and
     * level 1 show an update dialog, and any other level is ignored. NameNotFoundException can
     * come only from looking up this app's own package, and it is just printed.
     */
    public void checkUpdate() {
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            executorTask(OperationSet.Users.checkVersion(versionCode, new ResponseTask.ResponseCallbackIml() {
                @Override
                public boolean onSuccessed(final String obj) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!TextUtils.isEmpty(obj)) {
                                final VersionInfo versionInfo = BeanFatory.getVersion(obj);
                                switch (versionInfo.getLevel()) {
                                    case 0:
                                        // At level 0, OK starts UpdateApkService with the download
                                        // URL and any other button finishes this screen.
                                        DialogUtils.showDialog(MainActivity.this, getString(R.string.update), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if(v.getId() == R.id.dialogOk) {
                                                    startService(new Intent(MainActivity.this, UpdateApkService.class).putExtra("DownloadUrl", versionInfo.getUrl()));
                                                } else {
                                                    finish();
                                                }
                                            }
                                        });
                                        break;
                                    case 1:
                                        // At level 1 the update is optional: OK starts the
                                        // download, and any other button continues normally.
                                        DialogUtils.showDialog(MainActivity.this, getString(R.string.update), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (v.getId() == R.id.dialogOk) {
                                                    startService(new Intent(MainActivity.this, UpdateApkService.class).putExtra("DownloadUrl", versionInfo.getUrl()));
                                                }
                                            }
                                        });
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    });
                    return true;
                }
            }));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}

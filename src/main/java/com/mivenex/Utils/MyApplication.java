/*
 * Application object that, in its main process only, sets up storage, command building, lifecycle
 * tracking and Bluetooth/beacon scanning. It then routes each non-beacon BLE advertisement to a
 * registered callback, to BluetoothControl, or to one of two OBD adapters picked by device name.
 * initBle configures the altbeacon BeaconManager and a region bootstrap, and setBleBgForce and
 * setForegroundService turn foreground-service scanning on or off from UtilsField flags. A polling
 * thread, started lazily by checkThread, ticks BLESend, the OBD BLE adapter and a periodic UI
 * refresh. Static helpers go through the single instance in mInstance, and loadThird separately
 * initialises social login, pay and Bugly.
 */
package com.mivenex.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.support.annotation.RequiresApi;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.Toast;

import com.allure.thirdlogin.PlatformConfig;
import com.allure.thirdlogin.SocialApi;
import com.allure.thirdpay.weixin.WXPay;
import com.mivenex.Activity.AppForeBackStatusCallback;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdBuilder;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.BluetoothLeOBD_BT3;
import com.mivenex.ble.BluetoothLeOBD_Ble;
import com.mivenex.ble.BluetoothLeService;
import com.mivenex.export.UtilsVar;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;

import java.util.Timer;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconIntentProcessor;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class MyApplication extends MultiDexApplication
		implements BootstrapNotifier, NonBeaconLeScanCallback, BeaconConsumer{

	/**
	 * Set by the constructor and again in onCreate; most static helpers dereference it without a
	 * null check, so they must not run before the application object exists.
	 */
	private static MyApplication            mInstance;

	private RegionBootstrap regionBootstrap;
	private BackgroundPowerSaver backgroundPowerSaver;
	private BeaconManager beaconManager;
	private Region region;

	private BluetoothLeService _bleSrv;

	private Intent intent;

	public void onConnecting() {

	}

	public void onConnected() {

	}

	public void onBleStopScan() {

	}

	public void onScanStart() {

	}

	/**
	 * Starts or replaces the polling thread. The thread rewrites _stimer every 500 ms, so a stale
	 * _stimer means it stopped. Example: _stimer is 10000 and the call comes at 12000, so 2000 >
	 * 1500 and _sseq goes from 1 to 2. The new thread captures 2, and the old thread, holding 1,
	 * leaves its loop on its next check. On the first call _stimer is 0, so a thread always
	 * starts.
	 */
	public void checkThread(){
		if ( mInstance == null ) return;
		synchronized (mInstance) {
			long tick = System.currentTimeMillis();
			if ( mCheckThread != null && (tick - _stimer < 1500) ) return;
			if ( tick - _stimer > 1500 ){
				_sseq ++;
				mCheckThread = new Thread() {
					public long seq = _sseq;

					@Override
					public void run() {

						// Each thread keeps the generation it was created with and runs only while
						// that is still the current one.
						while ( seq == _sseq || _sseq==0) {
							_stimer = System.currentTimeMillis();
							BLESend.checkThread();

							if ( obdble != null ) obdble.onTimer();

							// Throttles the field refresh to one every 3000 ms or more while the
							// loop itself ticks every 500 ms.
							if ( _stimer - _updtimer > 3000 ){
								_updtimer = _stimer;

								// While the app is in the background no UI update is made; the
								// tick is only logged.
								if ( UtilsField.background() == false )
										ViewHelper.updateField(0, null);
								else
									LogManager.e("ontimer", isBackground()+"");
							}
							try {
								sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}
				};
				mCheckThread.start();
			}
		}
	}

	static public boolean gsActive = false;
	static public boolean initbugly = false;

	MediaUtil mutils;
	CmdBuilder cmdbuild;
	private Thread mCheckThread;
	private long mLastTime = 0;

	/**
	 * Assigning here lets getInstance work before onCreate runs.
	 */
	public MyApplication() {
		super();
		mInstance = this;
	}
	Timer  mTimer = null;
	int _locked = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		// A null process name also aborts setup, so in that case no helpers, receivers or BLE are
		// initialised.
		String proc = Utils.getProcessName(this, android.os.Process.myPid());
		if ( proc != null ){
			Log.e("processName", proc);
			// Only the process named "com.mivenex." plus distribute() initialises. Other processes,
			// or a lookup that returns null, skip all setup.
			if ( proc.equals(packName()) == false ) return;
		}
		else return;

		Server.checkDomain();
		
		mInstance = this;

		mutils = new MediaUtil(this);

		SpUtil.getInstance().init(this);
		DbUtil.getInstance();
		cmdbuild  = new CmdBuilder(this);
		// Registered before initBle; until it is set, isBackground reports true.
		_foreBackStatus = new AppForeBackStatusCallback();
		registerActivityLifecycleCallbacks(_foreBackStatus);

		UtilsApp.init();

		// initBle sets its guard flag first, so clearing it here lets a later call try again after
		// a failure.
		try {
			initBle();
		} catch (Exception e) {
			e.printStackTrace();
			_initble = false;
		}
	}
	static public MyApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onTerminate(){
		super.onTerminate();
		// Undoes the receiver registration made in initBle through
		// BluetoothControl.registerReceiver.
		BluetoothControl.unregisterReceiver(this);
		unregisterReceiver(BluetoothControl.mGattUpdateReceiver);
	}

	/**
	 * Launches the main activity's class in a new task and then kills the current process;
	 * MainActivity._mainActivity must be non-null because its class is read.
	 */
	public static void reStartApp(){
		Context context = MyApplication.getInstance();
		Intent intent = new Intent(getInstance(), MainActivity._mainActivity.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		Process.killProcess(Process.myPid());
	}

	BluetoothLeOBD_Ble obdble;
	BluetoothLeOBD_BT3 obdbt3;

	/**
	 * Returns the BT3 adapter, while getObdble4 returns the BLE one; both stay null until a
	 * matching device name is seen in onNonBeaconLeScan.
	 */
	public  static BluetoothLeOBD_BT3 getObdble(){
		return getInstance().obdbt3;
	}

	public  static BluetoothLeOBD_Ble getObdble4(){
		return getInstance().obdble;
	}

	private AppForeBackStatusCallback _foreBackStatus;
	/**
	 * Falls back to true when lifecycle tracking was never registered, for example in a non-main
	 * process.
	 */
	static public boolean isBackground(){
		if ( getInstance()._foreBackStatus != null )
			return getInstance()._foreBackStatus.isBackground();
		else return true;
	}

	static public void setForeground(){
		if ( getInstance()._foreBackStatus != null )
			getInstance()._foreBackStatus.setForeground();
	}

	/**
	 * If initThird throws, initBugly is skipped and the exception is only printed.
	 */
	public void loadThird(){
		try{
			initThird();
			initBugly();
		}catch(Exception e){ e.printStackTrace(); }
	}

	public void onRestoreInstanceState(Bundle instanceState) {
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		AssetsUtil.clear();
	}

	private boolean _initble = false;
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public synchronized void  initBle(){
		if ( _initble ) return;
		else _initble = true;

		UtilsField.updateBtSt();

		_bleSrv = new BluetoothLeService();
		BluetoothControl.init();
		BluetoothControl.checkBLE(mInstance);
		BluetoothControl.registerReceiver(mInstance);

		beaconManager = BeaconManager.getInstanceForApplication(mInstance);
		beaconManager.setBackgroundMode(false); // 后台模式

		/* 设置广播 */
		if ( UtilsField.ibeaconLayout().isEmpty() == false ) {

			Log.e("lzhibeaon", UtilsField.ibeaconLayout());
			// Clearing first leaves the configured layout as the only parser; the running-average
			// RSSI filter then discards samples older than 1000 ms.
			beaconManager.getBeaconParsers().clear();
			beaconManager.getBeaconParsers().add(
					new BeaconParser().setBeaconLayout(UtilsField.ibeaconLayout()));
			BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
			RunningAverageRssiFilter.setSampleExpirationMilliseconds(1000);
		}

		try {
			// A region with all identifiers null matches every beacon. If an
			// IllegalArgumentException is thrown, the remaining steps in this block, including
			// bind and the scan callback, are skipped.
			region = new Region("com.mivenex."+ Distribute.getDistribute(), null, null, null);
			regionBootstrap  = new RegionBootstrap(mInstance, region);
			// Foreground scans run for 8000 ms and background scans for 12000 ms, each followed by
			// a 3000 ms pause.
			beaconManager.setBackgroundBetweenScanPeriod(3000);
			beaconManager.setBackgroundScanPeriod(12000);
			beaconManager.setForegroundBetweenScanPeriod(3000);
			beaconManager.setForegroundScanPeriod(8000);

			final Intent intent = new Intent(getInstance().getApplicationContext(), BeaconService.class);
			getInstance().getApplicationContext().startService(intent);


			final Intent intent2 = new Intent(getInstance().getApplicationContext(), BeaconIntentProcessor.class);
			getInstance().getApplicationContext().startService(intent2);

			beaconManager.bind(mInstance);
			// After binding, advertisements that match no beacon parser are delivered to
			// onNonBeaconLeScan.
			beaconManager.setNonBeaconLeScanCallback(mInstance);
			regionBootstrap.addRegion(region);
			setBleBgForce();
		}catch ( IllegalArgumentException e ){
			e.printStackTrace();
		}

		LogManager.setVerboseLoggingEnabled(true);
		// Kept in seconds and seeds the connect throttle in onNonBeaconLeScan.
		lastime = System.currentTimeMillis() / 1000;
	}

	static public void startBleBgForce(){
		MyApplication app = getInstance();
		// altbeacon takes the foreground-service setting only while no consumer is bound, and
		// initBle has bound both: when the setting changes they are unbound around setBleBgForce
		// and bound again.
		boolean bound = app.beaconManager != null && app.beaconManager.isAnyConsumerBound();
		// Nothing is done when the wanted state, both flags true, already matches whether a
		// notification is set. Example: the flags are true but no notification is set, so the
		// manager is unbound, reconfigured and rebound.
		if ( bound && (UtilsField.bleForeground() && UtilsField.btpke()) == (app.beaconManager.getForegroundServiceNotification() != null) ) return;
		if ( bound ){ app.regionBootstrap.disable(); app.beaconManager.unbind(app); }
		app.setBleBgForce();
		// A new RegionBootstrap is created because the previous one was disabled before unbinding.
		if ( bound ){ app.regionBootstrap = new RegionBootstrap(app, app.region); app.beaconManager.bind(app); }
	}
	public void setBleBgForce(){
		// The main activity supplies both the notification icon and the target class, so nothing
		// is configured without it.
		if ( ConfigActivity._mainActivity == null ) return;
		if ( beaconManager == null ) return;
		if ( !UtilsField.bleForeground() || !UtilsField.btpke() ){
			beaconManager.disableForegroundServiceScanning();
			return ;
		}
		setForegroundService();
	}

	static public void startForegroundService(){
		getInstance().setForegroundService();
	}
	public void setForegroundService( ){
		if ( UtilsField.bleForeground() == false ) return;
		if ( beaconManager == null || ConfigActivity._mainActivity == null ) return;
		try {
			// Android O and later need a notification channel. Channel "1" is created each time
			// with high importance, and re-creating an existing channel id does not duplicate it.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				Notification.Builder builder = new Notification.Builder(getInstance());
				builder.setSmallIcon(ConfigActivity._mainActivity.getIcon());
				builder.setContentTitle(Lang.get("lang.tips.blefore"));
				String channelName = "com.mivenex."+Distribute.getDistribute();
				NotificationChannel notificationChannel = new NotificationChannel("1", channelName, NotificationManager.IMPORTANCE_HIGH);
				NotificationManager notificationManager = (NotificationManager) getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(notificationChannel);
				builder.setChannelId("1");
				Intent intent = new Intent(getInstance(), ConfigActivity._mainActivity.getMainClass());
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
				// its extras.
				PendingIntent pendingIntent = PendingIntent.getActivity(getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pendingIntent);
				//蓝牙保活
				beaconManager.enableForegroundServiceScanning(builder.build(), 6366038);
			}else{
				// Before O no channel is needed, and the notification carries no title.
				Notification.Builder builder = new Notification.Builder(getInstance());
				builder.setSmallIcon(ConfigActivity._mainActivity.getIcon());
				Intent intent = new Intent(getInstance(), ConfigActivity._mainActivity.getMainClass());
				PendingIntent pendingIntent = PendingIntent.getActivity(getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pendingIntent);
				//蓝牙保活
				beaconManager.enableForegroundServiceScanning(builder.build(), 6366038);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch ( Exception e ){
			e.printStackTrace();
		}
	}

	public void reinitBle(){
		if ( beaconManager == null ) return;
		// Unlike initBle, existing parsers are kept and the layout is appended; an empty layout
		// removes all parsers.
		if ( UtilsField.ibeaconLayout().isEmpty() == false ) {
			beaconManager.getBeaconParsers().add(
					new BeaconParser().setBeaconLayout(UtilsField.ibeaconLayout()));
			BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
			RunningAverageRssiFilter.setSampleExpirationMilliseconds(1000);
		} else {
			beaconManager.getBeaconParsers().clear();
		}
		lastime = System.currentTimeMillis() / 1000;
	}

    /**
     * retry counts connect attempts made from onNonBeaconLeScan.
     */
    public void onDisconnect(){
        retry=0;
    }
	private long lastime = 0;
	private int  retry   = 1;
	private int  delay   = 1000;
	private int 	_init = 1;
	/**
	 * Written by the polling thread and read by checkThread on other threads, hence volatile, as
	 * is the generation counter _sseq.
	 */
	private volatile long _stimer = 0;
	private long    _updtimer = 0;

	private volatile long _sseq = 0;
	private long    _ldisconn = 0;

	public 	void	onBeaconServiceConnect(){
	}
	public 	void	didEnterRegion(Region region){
		Log.e("lzhIBeacon", "didEnterRegion");
	}
	public 	void	didExitRegion(Region region){
		Log.e("lzhIBeacon", "didExitRegion");
	}
    public void didDetermineStateForRegion(int i, Region region) {
		Log.e("lzhIBeacon", "didDetermineStateForRegion");
	}


	/**
	 * While a callback is set, every scanned device is reported to it and no connection is
	 * attempted.
	 */
	public interface BleCallback {
		void addBle(String name, String mac);
	};
	private BleCallback _blecb;

	public void setBleCallback(BleCallback cb ){
		_blecb = cb;
	}

	public void setConnected(){

	}
	public void setDisconnect(){

	}
	/**
	 * The argument is ignored; the call only disconnects.
	 */
	public void setBtIdle(long tt){
		BluetoothControl.disconnect();
	}
	@Override
	public void onNonBeaconLeScan(BluetoothDevice device, int rssi, byte[] scanRecord){
		long tick = System.currentTimeMillis() / 1000;
		checkThread();

		if ( device == null ) return;
		
		if ( _blecb != null )
		{
			_blecb.addBle(device.getName(), device.getAddress());
			return ;
		}

		String name = device.getName();
		if( BluetoothControl.checkDevice(device)) {		//连接前，检查
			//BLE模块/////////////////////////////////////////////////
			if (UtilsField.supportBtBle()) {
				// Times are whole seconds, so a connect needs at least two seconds since the last
				// one. Example: with lastime 100, tick 101 gives 1, which is skipped, and tick 102
				// connects. The scan record and MAC are stored under tid() before connect is
				// called.
				if ((tick - lastime > 1)) {
					++retry;
					LogManager.e("device", "connect to" + device.getAddress() + "=" + device.getName());
					BLESend.scanRecord = scanRecord;
					UtilsVar.setBTMac(UtilsField.tid(), device.getAddress());
					setConnected();
					BluetoothControl.connect();
					lastime = tick;
				}
			}
		}else{	// CARSTON
			if ( name != null ){
				// Matching is case-sensitive and by substring; each adapter is created once and
				// reused for later devices.
				if ( name.contains("HUHANG OBD") || name.contains("CARSTON") ){
					if ( obdbt3 == null ) obdbt3 = new BluetoothLeOBD_BT3(this);
					obdbt3.connect(device.getAddress());
				}else if ( name.contains("OBDIICLOUD") ){
					if ( obdble == null ) obdble = new BluetoothLeOBD_Ble(this);
					obdble.connect(device.getAddress());
				}

			}
		}
		// Both branches only log the device.
		if ( BluetoothControl.isConnected() == false )
		{
			Log.i("lzhdevice", device.getAddress()+"="+device.getName());
		}
		else if( BluetoothControl.checkDevice(device)) {		//连接前，检查
			Log.i("lzhdevice", device.getAddress()+"="+device.getName());
		}
	}


    public boolean lockBle(){
		return true;
    }

	private SocialApi mSocialApi;
	public SocialApi getSocialApi() {
		return mSocialApi;
	}

	protected void initThird(){

			// QQ and WeChat are registered only when their app ids are configured, and the WeChat
			// id also initialises pay.
			String qq = UtilsApp.gsAppCfg().get("application.third.qq.appid");
			if ( qq.isEmpty() == false ) PlatformConfig.setQQ(qq);

			if ( UtilsApp.gsAppCfg().get("application.third.weixin.appid").isEmpty() == false ) {
				String weixinid = UtilsApp.gsAppCfg().get("application.third.weixin.appid");
				PlatformConfig.setWeixin(weixinid);
				WXPay.init(getApplicationContext(), weixinid);
			}
			mSocialApi = SocialApi.get(getApplicationContext());

	}

	//崩溃信息上报
	public void initBugly(){
		String appId =  UtilsApp.gsAppCfg().get("application.third.bugly.android");

		// The static flag is set before the app id check, so an empty id still blocks any later
		// attempt in this process.
		if ( initbugly ) return;
		initbugly = true;
		if ( appId.isEmpty() ) return ;

		Beta.autoInit = true;
		Beta.autoCheckUpgrade = true;
		// Upgrade packages are saved to the public Downloads folder, and upgrade dialogs are shown
		// only over MainActivity.
		Beta.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		Beta.showInterruptedStrategy = true;
		Beta.canShowUpgradeActs.add(MainActivity.class);
		Beta.upgradeStateListener = new UpgradeStateListener(){
			public void onUpgradeSuccess(boolean b) {
				Toast.makeText(MyApplication.getInstance(), Lang.get("lang.update.suc"), Toast.LENGTH_SHORT).show();
			};
			public void onUpgradeFailed(boolean b) {
			};
			public void onUpgrading(boolean b) {
			};
			public void onDownloadCompleted(boolean b) {
			//提示下载完成
				Toast.makeText(MyApplication.getInstance(), Lang.get("lang.update.down"), Toast.LENGTH_SHORT).show();
			};
			public void onUpgradeNoVersion(boolean b) {
			};
		};
		Beta.autoDownloadOnWifi = true;
		Beta.canShowApkInfo = true;

		BuglyStrategy strategy = new BuglyStrategy();
		// Crash reports are tagged with the distribution channel; any exception from Bugly.init is
		// swallowed.
		strategy.setAppChannel(Distribute.getDistribute());

		try{
			Bugly.init(mInstance, appId, false, strategy);
		}catch ( Exception e ){}
	}
	public static boolean isActive(){
		return gsActive;
	}
	
	/**
	 * Uses isScreenOn before Lollipop and isInteractive after it, and returns false when no
	 * PowerManager is available.
	 */
	public static boolean isScreenOn() {  
	   PowerManager pm = (PowerManager) mInstance.getSystemService(MyApplication.POWER_SERVICE);  
	   if (pm != null) {  
	      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)  
	         return pm.isScreenOn();  
	      else  
	         return pm.isInteractive();  
	      }  
	   return false;  
	 } 

	 /**
	  * The result is compared with the current process name in onCreate; the region id and the
	  * notification channel name use Distribute.getDistribute() instead.
	  */
	 public String packName(){
		return "com.mivenex."+distribute();
	 }

	 public String distribute(){ return ""; }
}

/*
 * Drives one Bluetooth LE blood pressure meter session for a caller that receives every event
 * through ITonzeBLEListener. initBluetooth checks BLE support, turns the adapter on and later
 * starts a timed scan. The first advertiser whose name contains "clinkblood" in any case stops the
 * scan and, 10 seconds later, is connected through a fresh BluetoothLeClass. After service
 * discovery, the FC00 service gets a timed FCA2 write, FCA1 notification and FCA0 write; that last
 * step stores the FCA0 characteristic, which every meter command reuses. Hex replies reaching
 * onCharacteristicWrite are matched by prefix and turned into power, progress, result, error or
 * close callbacks.
 */
package com.mellevia.yaodian.yijiarendayaofang.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TonzeHelper{
	private Context mContext;
	private static final String TAG = TonzeHelper.class.getSimpleName();
	private static final String UUID_KEY = "0000%s-0000-1000-8000-00805f9b34fb";//UUID模板
	/**
	 * In milliseconds, since scanLeDevice adds it to SystemClock.uptimeMillis(); used as the
	 * timeout by initBluetooth and onResume.
	 */
	private static final long SCAN_PERIOD = 5000;//扫描时间
	/**
	 * The template yields lowercase strings, which match UUID.toString() output exactly, so
	 * displayGattServices can compare with equals.
	 */
	private static final String UUID_KEY_FC00 = String.format(UUID_KEY, "fc00");
	private static final String UUID_KEY_FCA0 = String.format(UUID_KEY, "fca0");
	private static final String UUID_KEY_FCA1 = String.format(UUID_KEY, "fca1");
	private static final String UUID_KEY_FCA2 = String.format(UUID_KEY, "fca2");

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Null until the first device match leads to initConnect; onPause and onResume do nothing
	 * while it is null.
	 */
	private BluetoothLeClass mBLE;
	/**
	 * True only between the start of a scan and either a name match, stopScanLeDevice or the
	 * timeout; it decides whether the timeout reports matchResult(2).
	 */
	private boolean mScanning;
	/**
	 * Set only by sendFCA0, and may be set to null if the service lacks FCA0; connectMeter and the
	 * public meter commands return false while it is null.
	 */
	private BluetoothGattCharacteristic fca0Characteristic;
	/**
	 * Blocks construction without a listener, since every callback path calls iTonzeBLEListener
	 * without a null check.
	 */
	private TonzeHelper(){}

	private ITonzeBLEListener iTonzeBLEListener;
	public TonzeHelper(Context mContext,ITonzeBLEListener iTonzeBLEListener) {
		this.mContext= mContext;
		this.iTonzeBLEListener = iTonzeBLEListener;
	}

	public void scanLeDevice(final long sec) {
		scanLeDevice(true, sec);
	}

	public void stopScanLeDevice() {
		scanLeDevice(false,0);
	}

	/**
	 * The sec argument is read only when enable is true; stop calls pass 0 or SCAN_PERIOD and both
	 * behave the same.
	 */
	private void scanLeDevice(final boolean enable,long sec) {
		if (enable) {
			// The timeout is posted before scanning starts. When it fires it always stops the
			// scan, but reports matchResult(2) only if mScanning is still true. A match clears
			// that flag first, so the timeout stays silent. A new scan first drops the previous
			// scan's timeout, so that one cannot end this scan early.
			mHandler.removeCallbacksAndMessages(mLeScanCallback);
			mHandler.postAtTime(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					if (mScanning){
						iTonzeBLEListener.matchResult(2);
						mScanning = false;
					}
				}
			}, mLeScanCallback, SystemClock.uptimeMillis() + sec);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			iTonzeBLEListener.startScan();
		} else {
			// The pending timeout is not removed here; it still fires and calls stopLeScan again,
			// but stays silent because mScanning is already false.
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	public void initBluetooth() {
		Log.e("initBluetooth","初始化蓝牙操作");
		// 硬件是否支持低功耗蓝牙
		if (!mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			iTonzeBLEListener.notSupportBLE();
			return;
		}
		// 初始化一个蓝牙适配器
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		// The adapter is stored before the null check, so destroyBLE and the scan methods use
		// whatever this returned.
		mBluetoothAdapter = bluetoothManager.getAdapter();

		if (mBluetoothAdapter == null) {
			iTonzeBLEListener.notFoundDevices();
			return;
		}

		// enable() returns before the adapter is actually on; the scan below is posted 6000 ms
		// later rather than started here.
		if (!mBluetoothAdapter.isEnabled()) {
			//强制开启蓝牙功能
			mBluetoothAdapter.enable();
		}

	mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scanLeDevice(true,SCAN_PERIOD);
			}
		},6000);

	}

	//扫描设备的监听
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// An empty or null name fails the first test, so such devices fall to matchResult(3),
			// as does every other advertisement, and this can fire many times per scan.
			if (!TextUtils.isEmpty(device.getName()) && device.getName().toLowerCase().contains("ClinkBlood".toLowerCase())) {
				Log.i(TAG, String.format("发现设备[%s]，rssi=%s;scanRecord=%s", device.getName(), rssi + "", scanRecord));
				iTonzeBLEListener.matchResult(1);
				// Stopping clears mScanning before the timeout runs, so a match reports 1 and
				// never also 2.
				scanLeDevice( false,SCAN_PERIOD);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// device is captured from this callback, so the address connected to is
						// the one that matched, even if later scans report others.
						initConnect(device.getAddress());
					}
				},10*1000);
			}else{
				iTonzeBLEListener.matchResult(3);
			}
		}
	};

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so this object must
	 * be built on a thread with a Looper, and every posted step runs there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Each call closes the previous BluetoothLeClass, builds a new one and replaces mBLE. It
	 * returns false, without connecting, if initialize() fails.
	 */
	private boolean initConnect(String macAddress){
		//初始化连接
		if (mBLE != null) {
			mBLE.close();
		}
		mBLE = new BluetoothLeClass(mContext);
		if (!mBLE.initialize()) {
			return false;
		}
		mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
		mBLE.setOnDataAvailableListener(mOnDataAvailable);
		mBLE.setOnConnectListener(mOnConnectListener);
		mBLE.setOnDisconnectListener(mOnDisconnectListener);
		// A true return only means the request was issued; the outcome arrives later through
		// mOnConnectListener or mOnDisconnectListener as connectResult.
		mBLE.connect(macAddress);
		return true;
	}

	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null) return;

		for (BluetoothGattService gattService:gattServices) {
			// Only the service whose UUID equals FC00 gets the characteristic dump and the three
			// timed steps; other services are ignored.
			if (!TextUtils.isEmpty(gattService.getUuid().toString()) && gattService.getUuid().toString().equals(UUID_KEY_FC00)) {
				// 打印FC00服务下的特征值和描述符
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					Log.e(TAG, "---->char uuid:" + gattCharacteristic.getUuid());

					int permission = gattCharacteristic.getPermissions();
					Log.e(TAG, "---->char permission:" + HexUtils.getCharPermission(permission));

					int property = gattCharacteristic.getProperties();
					Log.e(TAG, "---->char property:" + HexUtils.getCharPropertie(property));

					byte[] data = gattCharacteristic.getValue();
					if (data != null && data.length > 0) {
						Log.e(TAG, "---->char value:" + new String(data));
					}

					List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
					for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
						Log.e(TAG, "-------->desc uuid:" + gattDescriptor.getUuid());
						int descPermission = gattDescriptor.getPermissions();
						Log.e(TAG, "-------->desc permission:" + HexUtils.getDescPermission(descPermission));

						byte[] desData = gattDescriptor.getValue();
						if (desData != null && desData.length > 0) {
							Log.e(TAG, "-------->desc value:" + new String(desData));
						}
					}
				}
				Log.i(TAG,"找到FC00服务");
				// The three steps run at 200, 500 and 1000 ms in that order, so the FCA0 write,
				// which stores fca0Characteristic, comes last and the public commands return false
				// until it has run.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendFCA2(gattService);
					}
				}, 200);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						notifyBluetooth(gattService);
					}
				}, 500);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendFCA0(gattService);
					}
				}, 1000);
			}
		}

	}

	//--------action-------
	/**
	 * 向FCA2写入初始化数据
	 */
	private boolean sendFCA2(BluetoothGattService gattService) {
		BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(UUID_KEY_FCA2));
		if (gattCharacteristic != null) {
			byte[] values = HexUtils.getHexBytes("F0D2A9C60F01010008000400000000");
			gattCharacteristic.setValue(values);
			gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			// Returns the write result from mBLE; false is also returned when the service has no
			// FCA2 characteristic.
			boolean success = mBLE.writeCharacteristic(gattCharacteristic);
			Log.i(TAG, String.format("发送数据[%s]到UUID：FCA2;write=%s", HexUtils.bytesToHexString(gattCharacteristic.getValue()),String.valueOf(success)));
			return success;
		}
		return false;
	}

	/**
	 * 监听FCA1数据
	 */
	private void notifyBluetooth(BluetoothGattService gattService) {
		BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(UUID_KEY_FCA1));
		if (gattCharacteristic != null) {
			// The result is only logged; no listener call reports whether FCA1 notification was
			// enabled.
			boolean success = mBLE.enableNotification(true, gattCharacteristic);
			Log.i(TAG, "开始监听UUID=FCA1---->" + success);
		}
	}

	/**
	 * 向FCA0写入数据，并保存FCA0特征值供后续指令使用
	 */
	private boolean sendFCA0(BluetoothGattService gattService) {
		fca0Characteristic = gattService.getCharacteristic(UUID.fromString(UUID_KEY_FCA0));
		if (fca0Characteristic != null) {
			byte[] values = HexUtils.getHexBytes("0455AA03");
			fca0Characteristic.setValue(values);
			fca0Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			boolean success = mBLE.writeCharacteristic(fca0Characteristic);
			Log.i(TAG, String.format("发送数据[%s]到UUID：FCA0;write=%s", HexUtils.bytesToHexString(fca0Characteristic.getValue()),String.valueOf(success)));
			return success;
		}
		return false;
	}

	/**
	 * 连接血压仪
	 */
	private boolean connectMeter(){
		// Called only from onCharacteristicWrite when the reply equals 0555aaa2a6, so the caller
		// never triggers it directly.
		if (fca0Characteristic!=null){
			byte[] values = HexUtils.getHexBytes("04A2A046");
			fca0Characteristic.setValue(values);
			fca0Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			boolean success = mBLE.writeCharacteristic(fca0Characteristic);
			Log.i(TAG, String.format("(connectMeter)发送数据[%s]到UUID：FCA0;write=%s", HexUtils.bytesToHexString(fca0Characteristic.getValue()),String.valueOf(success)));
			return success;
		}
		return false;
	}

	public boolean startMeter(){
		// startMeter, stopMeter, getPower, closeMeter and getMeterHistory share this shape: put
		// fixed bytes into the stored FCA0 characteristic and return mBLE's write result.
		if (fca0Characteristic!=null){
			byte[] values = HexUtils.getHexBytes("04A2A147");
			fca0Characteristic.setValue(values);
			fca0Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			boolean success = mBLE.writeCharacteristic(fca0Characteristic);
			Log.i(TAG, String.format("(startMeter)发送数据[%s]到UUID：FCA0;write=%s", HexUtils.bytesToHexString(fca0Characteristic.getValue()),String.valueOf(success)));
			return success;
		}
		return false;
	}
	public boolean stopMeter(){
		if (fca0Characteristic!=null){
			byte[] values = HexUtils.getHexBytes("04A2A248");
			fca0Characteristic.setValue(values);
			fca0Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			boolean success = mBLE.writeCharacteristic(fca0Characteristic);
			Log.i(TAG, String.format("(stopMeter)发送数据[%s]到UUID：FCA0;write=%s", HexUtils.bytesToHexString(fca0Characteristic.getValue()),String.valueOf(success)));
			return success;
		}
		return false;
	}
	public boolean getPower(){
		if (fca0Characteristic!=null){
			byte[] values = HexUtils.getHexBytes("04A2A54B");
			fca0Characteristic.setValue(values);
			fca0Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			boolean success = mBLE.writeCharacteristic(fca0Characteristic);
			Log.e("getPower",success+"");
			Log.i(TAG, String.format("(getPower)发送数据[%s]到UUID：FCA0;write=%s", HexUtils.bytesToHexString(fca0Characteristic.getValue()),String.valueOf(success)));
			return success;
		}
		return false;
	}
	public boolean closeMeter(){
		if (fca0Characteristic!=null){
			byte[] values = HexUtils.getHexBytes("04A2A64C");
			fca0Characteristic.setValue(values);
			fca0Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			boolean success = mBLE.writeCharacteristic(fca0Characteristic);
			Log.i(TAG, String.format("(closeMeter)发送数据[%s]到UUID：FCA0;write=%s", HexUtils.bytesToHexString(fca0Characteristic.getValue()),String.valueOf(success)));
			return success;
		}
		return false;
	}
	public boolean getMeterHistory(){
		if (fca0Characteristic!=null){
			byte[] values = HexUtils.getHexBytes("04A2AC52");
			fca0Characteristic.setValue(values);
			fca0Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			boolean success = mBLE.writeCharacteristic(fca0Characteristic);
			Log.i(TAG, String.format("(getMeterHistory)发送数据[%s]到UUID：FCA0;write=%s", HexUtils.bytesToHexString(fca0Characteristic.getValue()),String.valueOf(success)));
			return success;
		}
		return false;
	}
	//--------action-------

	public void onPause(){
		if (mBLE!=null){
			// Both steps depend on mBLE being non-null, so before any connection attempt a pause
			// leaves a running scan alone.
			scanLeDevice( false,0);
			mBLE.disconnect();
		}
	}

	public void onResume(){
		if (mBLE!=null){
			// A resumed scan can match again and reach initConnect, which closes the current mBLE
			// and builds a new one.
			scanLeDevice( true,SCAN_PERIOD);
		}
	}

	public void destroyBLE(){
		try {
			if (mHandler!=null){
				// Passing null clears every pending runnable on mHandler, including the scan
				// timeout, the delayed connect and the GATT steps, so none fire after teardown.
				mHandler.removeCallbacksAndMessages(null);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		if (mBLE != null) {
			mBLE.disconnect();
			mBLE.close();
		}
		if (mBluetoothAdapter != null) {
			//强制关闭蓝牙功能
			mBluetoothAdapter.disable();
		}
	}

	/**
	 * 主动断开连接
	 */
	public void disConnect(){
		if (mBLE != null) {
			mBLE.disconnect();
		}
	}

	//连接设备监听
	private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {

		@Override
		public void onServiceDiscover(BluetoothGatt gatt) {
			// Reads the services from mBLE rather than from the gatt argument.
			displayGattServices(mBLE.getSupportedGattServices());
		}
	};

	private BluetoothLeClass.OnDisconnectListener mOnDisconnectListener = new BluetoothLeClass.OnDisconnectListener() {

		@Override
		public void onDisconnect(BluetoothGatt gatt) {

			iTonzeBLEListener.connectResult(false);

		}
	};

	private BluetoothLeClass.OnConnectListener mOnConnectListener = new BluetoothLeClass.OnConnectListener() {

		@Override
		public void onConnect(BluetoothGatt gatt) {
			//连接成功
			iTonzeBLEListener.connectResult(true);
		}
	};

	private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic, int status) {
			// Read results are only logged; no listener call is made for them.
			final String hexString = HexUtils.bytesToHexString(characteristic.getValue());
			String result = String.format("onCharRead=%s;read=%s;->%s", gatt.getDevice().getName(), characteristic.getUuid().toString(), hexString);
			Log.i(TAG, result);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic) {
			String hexString = HexUtils.bytesToHexString(characteristic.getValue());
			String result = String.format("onCharWrite=%s ;write=%s;->%s", gatt.getDevice().getName(), characteristic.getUuid().toString(), hexString);
			Log.i(TAG, result);
			// Branches are tried in order, and the prefix tests use contains while each regex is
			// anchored with ^. A reply with 05aab5 in the middle is taken by that branch, fails
			// the match and reports nothing, not even meterOtherData.
			if (TextUtils.isEmpty(hexString)) return;
			if (hexString.equalsIgnoreCase("0555aaa2a6")){//连接设备的回调
				connectMeter();
			} else if (hexString.toLowerCase().contains("05aab5")){//电量回调

				// For 05aab532 the group is "32", which goes to HexUtils.hexToInt and then to
				// powerValue.
				Pattern pattern = Pattern.compile("^05aab5([a-f|A-F|0-9]{2})");
				Matcher matcher = pattern.matcher(hexString.toLowerCase());
				if (matcher.find()){
					String power = matcher.group(1);
					int result1 = HexUtils.hexToInt(power);
					iTonzeBLEListener.powerValue(result1);
				}
			}else if (hexString.toLowerCase().contains("06aab7")){//仪器进度回调
				// The first two hex digits after 06aab7 go to hasHeartBeat and the next two to
				// hexToInt as the progress percentage.
				Pattern pattern = Pattern.compile("^06aab7([a-f|A-F|0-9]{2})([a-f|A-F|0-9]{2})");
				Matcher matcher = pattern.matcher(hexString.toLowerCase());
				if (matcher.find()) {
					String heart = matcher.group(1);
					boolean heartbeat = HexUtils.hasHeartBeat(heart);
					String percentage = matcher.group(2);
					int per = HexUtils.hexToInt(percentage);
					iTonzeBLEListener.meterProcessData(new MeterProcessData(heartbeat,per));
				}
			}else if (hexString.toLowerCase().contains("08aab8")){//仪器返回数据回调
				// For 08aab8 followed by 01, 50, 78 and 48, heart is "01", low "50", high "78" and
				// rate "48"; note MeterResultData receives high before low.
				Pattern pattern = Pattern.compile("^08aab8([a-f|A-F|0-9]{2})([a-f|A-F|0-9]{2})([a-f|A-F|0-9]{2})([a-f|A-F|0-9]{2})");
				Matcher matcher = pattern.matcher(hexString.toLowerCase());
				if (matcher.find()) {
					String heart = matcher.group(1);
					boolean heartbeat = HexUtils.hasHeartRate(heart);

					String low = matcher.group(2);
					int low1 = HexUtils.hexToInt(low);
					String high = matcher.group(3);
					int high1 = HexUtils.hexToInt(high);
					String rate = matcher.group(4);
					int rate1 = HexUtils.hexToInt(rate);
					iTonzeBLEListener.meterResultData(new MeterResultData(heartbeat,high1,low1,rate1));

				}

			}else if (hexString.toLowerCase().contains("05aab9")){//仪器错误码回调
				// The error code is passed on as its two raw hex characters, not converted to a
				// number.
				Pattern pattern = Pattern.compile("^05aab9([a-f|A-F|0-9]{2})");
				Matcher matcher = pattern.matcher(hexString.toLowerCase());
				if (matcher.find()) {
					String errCode = matcher.group(1);
					iTonzeBLEListener.meterErrorData(errCode);
				}
			}else if (hexString.equalsIgnoreCase("04AABA68")){//仪器关闭的回调
 				iTonzeBLEListener.meterClose();
			}else{
				iTonzeBLEListener.meterOtherData(hexString);
			}

		}
	};
	/**
	 * Every method is called on the single listener given to the constructor, from the scan,
	 * handler and GATT callback paths shown above.
	 */
	public interface ITonzeBLEListener{
		void startScan();//开始扫描了
		void notSupportBLE();//没有低功耗蓝牙功能
		void notFoundDevices();//没有蓝牙适配器
		void matchResult(int result);//扫描结果的回调 1找到设备 2超时 3非目标设备
		void connectResult(boolean isSuc);//设备连接结果的回调
		void powerValue(int power);//电量的回调
		void meterProcessData(MeterProcessData data);//血压仪返回的测量进度
		void meterResultData(MeterResultData data);//血压仪返回的血压值
		void meterErrorData(String errCode);//血压仪返回的错误码
		void meterClose();//关闭血压仪
		void meterOtherData(String other);//其他未知的蓝牙数据回调
	}
}

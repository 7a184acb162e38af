/*
 * Bridges a Unity game to a Bluetooth serial link on Android, reporting events to Unity as
 * "~"-delimited text messages and received bytes as Base64 text. A singleton holds the adapter,
 * the socket and three kinds of worker thread: a ContinuousConnectThread supervisor starts
 * ConnectThreads while no IOThread exists, a ConnectThread opens an RFCOMM socket and hands it to
 * a new IOThread, and the IOThread polls the socket and forwards what it reads.
 * androidBluetoothInitialize must run first, because it sets the adapter and registers the
 * disconnect receiver that the other calls depend on. Disconnect stops the supervisor, then the
 * connect thread, then the IO thread, and then closes the socket. While paused, incoming data can
 * raise a notification at most once per interval.
 */
package com.sylano.unityandroidbluetoothlib;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class SCUnityBluetooth {
	public static final String TAG = "SCUnityBluetooth";
	/**
	 * Created on the first getInstance call and reused after that; the static UnitySend helpers
	 * reach instance state through it.
	 */
	public static SCUnityBluetooth _instance;
	public static SCUnityBluetooth getInstance() {
		if (_instance == null) {
			_instance  = new SCUnityBluetooth();
		}
		return _instance;
	}

	/**
	 * Separates the fields of text messages to Unity, for example "Device Available~name~address".
	 */
	private static final String MessageDelimeter = "~";
	public static void UnitySend(String message) {
		// UnitySendMessage calls the method OnBluetoothMessage on the Unity GameObject named
		// BluetoothReceiver, so the scene must contain an object with that name.
		UnityPlayer.UnitySendMessage("BluetoothReceiver","OnBluetoothMessage", message);
	}
	public static void UnitySend(byte[] data, int size) {
		String encoded;
		// A chunk of at least 9 bytes that starts with "Tes" is treated as a test message: instead
		// of its bytes, a freshly built "Test Msg~yyyy-MM-dd~hh:mm:ss" string goes to Unity, with
		// the time in 12-hour form.
		if ((size>=9) && (data[0]=='T') && (data[1]=='e') && (data[2]=='s'))
		{
			// Sending Test Msg~date~time
			String sDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
			String sTime = (String) DateFormat.format("hh:mm:ss", new Date());
			UnitySend("Test Msg"+MessageDelimeter+sDate+MessageDelimeter+sTime);
		}
		else
		{
			// Sending Data
			encoded = Base64.encodeToString(Arrays.copyOfRange(data, 0, size), Base64.DEFAULT);
			UnityPlayer.UnitySendMessage("BluetoothReceiver","OnBluetoothData", encoded);
		}
		// Runs for every chunk received, but it only shows anything while paused and once the
		// notification interval has elapsed.
		getInstance().androidNotifyUser("LifeCycleTest needs to be launched.");
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	private String deviceFilterString = "";
	/**
	 * getDemoMode and setDemoMode expose this field, and while it is true WriteToIOThread sends
	 * nothing.
	 */
	private AtomicBoolean mDemoMode = new AtomicBoolean(false);
	/**
	 * Cleared by androidBluetoothDisconnect; the thread classes each keep their own flag with the
	 * same name, which hides this one inside them.
	 */
	public AtomicBoolean mRunning = new AtomicBoolean();
	private BluetoothAdapter mBtAdapter;
	private BluetoothDevice mBtDevice;
	private BluetoothSocket mBTSocket;
	private boolean mShutdownBt = false; // when set, the adapter is disabled in onDestroy
	private IOThread mThreadIO;
	private ConnectThread mThreadConnect;
	private ContinuousConnectThread mThreadContinuousConnect;
	private boolean _isPaused = false;
	/**
	 * Never changes here, so each new notification replaces the previous one instead of stacking.
	 */
	private int _notificationId;
	/**
	 * Measured in milliseconds, because it is compared with the difference of two Date.getTime
	 * values.
	 */
	private int _notificationInterval;
	private boolean _alreadyNotified = false;
	private Date _notificationTime;
	/**
	 * Used only when the reflective insecure-socket call fails, as the service record for
	 * createRfcommSocketToServiceRecord.
	 */
	private static final UUID mUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Trimmed address of the connected device, or empty when nothing is connected. The disconnect
	 * receiver compares broadcasts against it.
	 */
	private String _currentAddress = "";

	/**
	 * The flag expires once more than the interval has passed since it was set. With an interval
	 * of 60000 and a notification at t, a call at t+61000 clears the flag and returns false.
	 * Math.abs also lets the flag expire if the clock moves backwards.
	 */
	private boolean alreadyNotified()
	{
		if (_alreadyNotified && _notificationTime!=null) {
			if (Math.abs(new Date().getTime()-_notificationTime.getTime()) > _notificationInterval)
			{
				_alreadyNotified = false;
			}
		}
		return _alreadyNotified;
	}

	/**
	 * Setting the flag true records the current time, which starts the interval.
	 */
	private void alreadyNotified(boolean alreadyNotified)
	{
		if (alreadyNotified)
		{
			_notificationTime = new Date();
		}
		_alreadyNotified = alreadyNotified;
	}

	/**
	 * Looks through the nested classes of packageName.R for the one whose name after '$' equals
	 * className, for example "drawable" from "pkg.R$drawable". It then reads the static int field
	 * name from that class. Returns 0 when there is no match or any reflection step throws; the
	 * exceptions are only printed.
	 */
	public int getResourseIdByName(String packageName, String className, String name) {
		int returnInt = 0;
		try {
			for(int i = 0; i < Class.forName(packageName + ".R").getClasses().length; i++)
			{
				if (Class.forName(packageName + ".R").getClasses()[i].getName().split("\\$")[1].equals(className)) {
					if (Class.forName(packageName + ".R").getClasses()[i] != null) {
						returnInt = Class.forName(packageName + ".R").getClasses()[i].getField(name).getInt(Class.forName(packageName + ".R").getClasses()[i]);
					}
					break;
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return returnInt;
	}

	public void androidNotifyUser(String message)
	{
		// While paused, and at most once per interval, shows the message to the user as a
		// notification with the host app's icon.
		if (isPaused() && !alreadyNotified()) {
			alreadyNotified(true);
			Activity activity = UnityPlayer.currentActivity;
			// On API 26 and later a notification must belong to a channel, so a channel named
			// after TAG is created; creating one with an existing id again does not make a second
			// channel.
			NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(activity, TAG);
			} else {
				builder = new Notification.Builder(activity);
			}
			// The icon is the host app's drawable app_icon, looked up by reflection.
			builder.setSmallIcon(getResourseIdByName(activity.getPackageName(), "drawable", "app_icon")).setContentText(message);
			manager.notify(_notificationId, builder.build());
		}
	}

	public void androidLog(String message)
	{
		Log.i(TAG, message);
	}

	public void androidBluetoothInitialize()
	{
		Log.d(TAG,"androidBluetoothInitialize");
		// Gives the calling thread a Looper. It has to come before the other calls, because every
		// connection method uses mBtAdapter set here.
		Looper.prepare();
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			// Only ACL disconnect broadcasts are registered, so the ACL_CONNECTED branch in
			// mReceiver receives nothing through this filter.
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			UnityPlayer.currentActivity.registerReceiver(mReceiver, filter);
			UnitySend("Initialized");
	}
	public void androidBluetoothDeInitialize()
	{
		Log.d(TAG,"androidBluetoothDeInitialize");
        // onDestroy also unregisters mReceiver, so androidBluetoothInitialize has to run again
        // before the receiver is active.
        onDestroy();
        UnitySend("DeInitialized");
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice tmpDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				if(tmpDevice.getName().startsWith(deviceFilterString)) {
				} 
			}
			else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Log.d(TAG,"ACTION_ACL_DISCONNECTED");
				// _currentAddress is empty unless a connection succeeded, so only the device this
				// class connected to triggers a teardown. Exceptions from the teardown are
				// discarded.
				if (_currentAddress.compareTo(tmpDevice.getAddress().trim())==0) {
					try {
						Log.d(TAG,"ACTION_ACL_DISCONNECTED with good address");
						androidBluetoothDisconnect();
					} catch (Exception e) {}
				}
			}
		}
	};

	public void androidStartBluetoothDiscoverWithConnect(String address)
	{
		String logMessage = "androidStartBluetoothDiscoverWithConnect";
		if (address!=null) {logMessage += " "+address;}
		Log.d(TAG,logMessage);
		// Drops any live session before a new search or connect.
		if (mThreadIO!=null) {
			androidBluetoothDisconnect();
		}
		// A non-empty address skips the listing and hands the address to the supervisor thread,
		// which keeps retrying it.
		if (address!=null && address.length()>0) {
			// Direct to some address which in every case should be the device we want
			androidBluetoothContinuousConnect(address);
		}
		else {
			// Lists only devices that are already bonded; no discovery scan is started. With no
			// bonded devices, Unity gets neither an availability message nor "Device Discovery
			// Complete".
			Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
			// If there are paired devices
			if (pairedDevices.size() > 0) {
				// Loop through paired devices
				for (BluetoothDevice device : pairedDevices) {
					Log.d(TAG,"Device Found"+MessageDelimeter+device.getName()+MessageDelimeter+device.getAddress());
					// String.valueOf turns a null name into "null", so the prefix test cannot
					// throw. An empty filter string matches every device.
					if(String.valueOf(device.getName()).startsWith(deviceFilterString)) {
						Log.d(TAG,"Device Available"+MessageDelimeter+device.getName()+MessageDelimeter+device.getAddress()); 
						UnitySend("Device Available"+MessageDelimeter+device.getName()+MessageDelimeter+device.getAddress());
					}
				}
				Log.d(TAG, "Device Discovery Complete");
				UnitySend("Device Discovery Complete");
			}
		}
	}

	public boolean androidBluetoothOpenSession(String address) {
		androidStartBluetoothDiscoverWithConnect(address);
		return true;
	}

	public void androidBluetoothContinuousConnect(String address)
	{
		String logMessage = "androidBluetoothContinuousConnect";
		if (address!=null) logMessage += " "+address;
		Log.d(TAG,logMessage);
		try {
			// Only one supervisor exists at a time. Later calls change its address, and the change
			// takes effect when it next starts a ConnectThread.
			if (mThreadContinuousConnect == null) {
				mThreadContinuousConnect = new ContinuousConnectThread(address,deviceFilterString);
				mThreadContinuousConnect.start();
			}
			else
				mThreadContinuousConnect.setAddress(address);
		} catch (Exception ex) {
			Log.w(TAG, "Exception closing Connect Thread", ex);
		}			
	}
	
	public void androidBluetoothDisconnect()
	{
		try {
			// The supervisor is stopped first so that it cannot start a new ConnectThread during
			// the teardown. A thread still alive after a 3 s join is interrupted once more and
			// then dropped.
			if (mThreadContinuousConnect!=null && mThreadContinuousConnect.isAlive()) {
				mThreadContinuousConnect.interrupt();
				mThreadContinuousConnect.join(3000);
				if (mThreadContinuousConnect.isAlive()){
					mThreadContinuousConnect.interrupt();
				}
				mThreadContinuousConnect = null;
			}
		} catch (Exception ex) {
			Log.w(TAG, "Exception closing Connect Thread", ex);
		}
		// The rest of the teardown, including the "Device Disconnected" message, runs only once a
		// device has been resolved by a ConnectThread.
		if (mBtDevice!=null) {
			try {
				if (mThreadConnect!=null  && mThreadConnect.isAlive()) {
					mThreadConnect.interrupt();
					mThreadConnect.join(3000);
					if (mThreadConnect.isAlive()){
						mThreadConnect.interrupt();
					}
					mThreadConnect = null;
				}
			} catch (Exception ex) {
				Log.w(TAG, "Exception closing Connect Thread", ex);
			}
			mRunning.set(false);

			if (mThreadIO != null) {
				// The IO thread sleeps between polls, so the interrupt ends it at its next sleep;
				// the join waits up to 5 s for it to close.
				mThreadIO.interrupt();
				try {
					mThreadIO.join(5000);
				}catch (Exception ex) {}
			}
			if (mBTSocket != null) {
				try {
					mBTSocket.getInputStream().close();
				}catch (Exception ex) {Log.e(TAG, "Exception in onDestroy closing Input Stream", ex);}
				
				try {
					mBTSocket.getOutputStream().close();
				}
				catch (Exception ex) {Log.e(TAG, "Exception in onDestroy closing Input Stream", ex);}

				try {
					mBTSocket.close();		
				} catch (Exception ex) {Log.e(TAG, "Exception in onDestroy closing Input Stream", ex);}

			}
			try {
				onThreadDisconnect(new Exception());
			} catch (Exception ex){Log.w(TAG,ex);}
			// Cleared before the message so that a later ACL broadcast for the same device does
			// not run the teardown a second time.
			_currentAddress = "";
			Log.d(TAG, "Device Disconnected"+MessageDelimeter+mBtDevice.getName()+MessageDelimeter+mBtDevice.getAddress()); 
			UnitySend("Device Disconnected"+MessageDelimeter+mBtDevice.getName()+MessageDelimeter+mBtDevice.getAddress()); 
		}
			
	}
	
	public void androidBluetoothSetDeviceFilterString(String filterString)
	{
		Log.d(TAG,"androidBluetoothSetDeviceFilterString "+filterString);
		deviceFilterString = filterString;
	}

	public void androidBluetoothSendData(byte[] bytes)
	{
		// A null array is ignored. Any other write goes through WriteToIOThread, and a
		// RemoteException from it is only printed.
		if (bytes!=null) {
			try {
				WriteToIOThread(bytes);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void androidBluetoothPause(boolean isPaused)
	{
		// Read by androidNotifyUser, to decide whether to notify, and by the supervisor, to choose
		// its longer wait.
		_isPaused = isPaused;
	}
	private boolean isPaused(){return _isPaused;}
	
	public void androidBluetoothNotificationInterval(int notificationInterval)
	{
		_notificationInterval = notificationInterval;
	}

	/////////////////////////////////////////////////////////////////////////////////////////

	public AtomicBoolean getDemoMode() {
		return mDemoMode;
	}

	public void setDemoMode(boolean mDemoMode) {
		// Replaces the AtomicBoolean instead of setting it, so an object returned earlier by
		// getDemoMode keeps the old value.
		this.mDemoMode = new AtomicBoolean(mDemoMode);
	}

	
	protected class ConnectThread extends Thread
	{
		private String address;
		private AtomicBoolean mRunning = new AtomicBoolean(false);
		
		public ConnectThread(String address, String devicetype) {
			this.address = address;
			setName("ConnectThread");
		}

		public synchronized String getAddress() {
			return address;
		}

		public void cancel() {
			mRunning.set(false);
		}

		/**
		 * Makes up to 30 connection attempts while its flag stays set. Any existing socket is
		 * closed first. An interrupt ends the loop, while IO and other exceptions only end the
		 * current attempt.
		 */
		public void run() {
			Log.i(TAG, "thread 1");
			mRunning.set(true);

			try {
				Log.i(TAG, "thread 2");
				if (mBTSocket != null) {
					try {
						Log.i(TAG, "thread 3");
						mBTSocket.getInputStream().close();
						mBTSocket.getOutputStream().close();
					}
					catch (Exception e) {}

					Log.i(TAG, "thread 4");
					mBTSocket.close();
					onThreadDisconnect(new Exception());
				}
			} catch (Exception ex) {
				Log.e(TAG, "Attempting to close socket before connect failed.", ex);
			}

			Log.i(TAG, "thread 5");
			int ConnectRetries = 30;
			long startTime = System.currentTimeMillis();
			for (int i = 1; (i <= ConnectRetries) && mRunning.get(); i++) {
				Log.i(TAG, "thread 6");
				try {
					if (Thread.interrupted()) {
						Log.i(TAG, "thread 7");
						throw new InterruptedException();
					}
					Log.i(TAG, "thread 8");
					// An invalid address makes each pass do nothing, so all 30 attempts end almost
					// at once.
					if (BluetoothAdapter.checkBluetoothAddress(address)) {
						Log.i(TAG, "thread 1");
						// The device object is reused when its address already matches, and
						// fetched from the adapter otherwise.
						if (mBtDevice == null || !mBtDevice.getAddress().trim().equals(address.trim()))
							mBtDevice = mBtAdapter.getRemoteDevice(address);
						Log.i(TAG, "thread 9");
						if (mBtDevice != null) {
							Log.i(TAG, "thread 10");
							if (Thread.interrupted()) {
								Log.i(TAG, "thread 11");
								throw new InterruptedException();
							}
							Log.i(TAG, "thread 12");
							// Wait for the adapter to be on; an interrupt skips to the next attempt
							try {
								// Spins without sleeping until the adapter reports STATE_ON. An
								// interrupt here is caught locally and moves on to the next
								// attempt rather than ending the thread.
								while (mBtAdapter.getState() != BluetoothAdapter.STATE_ON) {
									Log.i(TAG, "thread 13");
									if (Thread.interrupted())
										throw new InterruptedException();
								}
							} catch (Exception e) {Log.i(TAG, "thread 14");continue;}

							Log.i(TAG, "thread 15");
							if (mBTSocket != null) {
								try {
									Log.i(TAG, "thread 16");
									mBTSocket.getInputStream().close();
								}
								catch (Exception e) {Log.i(TAG, "thread 17");}
								Log.i(TAG, "thread 18");
								try {
									Log.i(TAG, "thread 19");
									mBTSocket.getOutputStream().close();
								}
								catch (Exception e) {Log.i(TAG, "thread 20");}

								if (mBTSocket != null)
									mBTSocket.close();
								Log.i(TAG, "thread 21");
								mBTSocket = null;
							}
							Log.i(TAG, "thread 22");
							// Discovery is cancelled before connecting, and checked again just
							// before connect, because an active scan slows RFCOMM connects.
							mBtAdapter.cancelDiscovery();
							try {
								Log.i(TAG, "thread 23");
								// First tries the insecure RFCOMM socket on channel 1 through
								// reflection. If that fails, it falls back to the secure socket
								// for mUUID.
								Method m = mBtDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
								Log.i(TAG, "thread 24");
								mBTSocket = (BluetoothSocket) m.invoke(mBtDevice, 1);
							} catch (Exception e) {Log.i(TAG, "thread 25");mBTSocket = null;}
							if (mBTSocket == null)
								mBTSocket = mBtDevice.createRfcommSocketToServiceRecord(mUUID);
							Log.i(TAG, "thread 26");
							if (mBTSocket != null) {
								Log.i(TAG, "thread 27");
								if (mBtAdapter.isDiscovering())
									mBtAdapter.cancelDiscovery();
								Log.i(TAG, "thread 28");
								if (Thread.interrupted()) {throw new InterruptedException();}
								Log.i(TAG, "thread 29");
								if (mRunning.get()) {
									Log.i(TAG, "thread 30");
									try {
										mBTSocket.connect();
									} catch (Exception ex) {Log.i(TAG, "thread 31");
										// A failed connect closes and clears the socket, so the
										// IO-thread step below is skipped and the loop makes
										// another attempt.
										if (mBTSocket != null)
											mBTSocket.close();
										mBTSocket = null;
									}
									Log.i(TAG, "thread 32");
									// A second IO thread is never started while one is alive. On
									// success the IO thread is published before the connect slot is
									// cleared, so the continuous thread never sees both empty, and
									// _currentAddress is set so ACL disconnect broadcasts for this
									// device are recognised.
									if (mBTSocket != null && (mThreadIO == null || !mThreadIO.isAlive())) {
										Log.i(TAG, "thread 33");
										Log.i(TAG, "thread 35");
										mThreadIO = new IOThread(mBTSocket);
										synchronized(this)
										{
											Log.i(TAG, "thread 34");
											mThreadConnect = null;
										}
										mThreadIO.setPriority(Thread.MAX_PRIORITY);
										mThreadIO.start();
										Log.i(TAG, "thread 36");
										_currentAddress = mBtDevice.getAddress().trim();
										UnitySend("Device Connected"+MessageDelimeter+String.valueOf(mBtDevice.getName()).trim()+MessageDelimeter+mBtDevice.getAddress().trim()); 
										break;
									}
								}
							}
						}
					}
				}
				catch (InterruptedException iEx) {Log.i(TAG, "thread 37");
					break;
				}
				catch (IOException ex) {
					Log.e(TAG, "Attempt " + i + " to connect to " + address + " failed. ", ex);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The elapsed time is logged in seconds, for example 2500 ms as "2.5".
			long totalTime = (System.currentTimeMillis()-startTime);
			Log.d("TIME FOR CONNECTION",Float.toString(totalTime/1000.0f));
			mRunning.set(false);
		}
	}

	protected class ContinuousConnectThread extends Thread
	{
		private String address;
		private AtomicBoolean mRunning = new AtomicBoolean(false);
		
		public ContinuousConnectThread(String address, String devicetype) {
			this.address = address;
			setName("ContinuousConnectThread");
		}

		public synchronized String getAddress() {
			return address;
		}
		public synchronized void setAddress(String address) {
			this.address = address;
		}
		
		public void cancel() {
			mRunning.set(false);
		}

		public void run() {
			mRunning.set(true);
			try {
				// Each loop pass checks the flag that cancel clears. androidBluetoothDisconnect
				// stops the thread with interrupt instead, which ends a sleep at once.
				while (mRunning.get()) {
					if (Thread.interrupted())
						throw new InterruptedException();
					// A ConnectThread is started only when no connect thread runs and no IO
					// thread exists, so a ConnectThread that used up its attempts is followed by a
					// new one. It waits 5 s while paused or connected and 1 s while a connect
					// attempt runs. Any exception, including an interrupt, ends the loop.
					if ((mThreadConnect == null || !mThreadConnect.isAlive()) && mThreadIO == null) {
						Log.d(TAG,"ContinuousConnectThread starting ConnectThread.");
						mThreadConnect = new ConnectThread(address,deviceFilterString);
						mThreadConnect.start();
					}
					else if (isPaused() || mThreadIO != null) {
						Log.d(TAG,"ContinuousConnectThread long wait.");
						Thread.sleep(5000);
					}
					else
					{
						Log.d(TAG,"ContinuousConnectThread short wait.");
						Thread.sleep(1000);	
					}
				}
			}
			catch (Exception ex) {
			}
			mRunning.set(false);
		}
	}

	/**
	 * Only logs the given exception. Being synchronized on the outer instance, it waits while
	 * WriteToIOThread holds the same lock.
	 */
	public synchronized void onThreadDisconnect(final Exception ex)
	{
		try {
			Log.e(TAG, "OnThreadDisconnect:: ", ex);
		}
		catch (Exception ex2) {
			Log.e(TAG, "Error in OnThreadDisconnect:: ", ex2);
		} 
	}
	
	public void onDestroy() { 
		androidBluetoothDisconnect();

		// mShutdownBt starts false, so the adapter is only turned off when that flag has been set.
		if(mBtAdapter != null && mShutdownBt) {
			mBtAdapter.disable(); // turn off
		}
		UnityPlayer.currentActivity.unregisterReceiver(mReceiver);
	}

	/**
	 * Writes are serialized by the outer instance's lock and skipped entirely in demo mode.
	 */
	private synchronized void WriteToIOThread(byte[] bytes) throws RemoteException {
		if (!getDemoMode().get()) {
			try {
				mThreadIO.write(bytes);
				Log.d("Log for Devon", bytesToHex(bytes));
			}
			catch (Exception ex) {
				try {
					// When the write failed with an exception whose message mentions
					// NullPointerException, a new IOThread is built on the current socket, but it
					// is not started. If reading the message or building the thread throws, the
					// original error is rethrown as a RemoteException; otherwise it is only
					// logged.
					if (ex.getMessage().contains("NullPointerException")) {
						mThreadIO = new IOThread(mBTSocket);
					}
				}
				catch (Exception ex2) {
					Log.e(TAG, "Error starting new thread with open socket", ex2);
					throw new RemoteException(ex.toString());
				}
				Log.w(TAG, "Error writing to IOThread", ex);
			}
		}
	}

	public class IOThread extends Thread {
		private BluetoothSocket socket;
		private InputStream streamIn;		
		private OutputStream streamOut;
		public static final String IOTAG = "IOThread";
		private AtomicBoolean mRunning = new  AtomicBoolean();
		private BlockingQueue<byte[]> ioQueue = null;
		private AtomicBoolean timeOutFlag;

		/**
		 * Gets both socket streams up front, so this throws IOException if the socket cannot
		 * provide them.
		 */
		public IOThread(BluetoothSocket socket) throws IOException {
			this.socket = socket;
			streamIn = socket.getInputStream();
			streamOut = socket.getOutputStream();
			setName("ListenerThread");
			mRunning.set(true);
		}

		public void run()
		{
			byte[] buffer = new byte[5160];
			int bufferLength = 0;
			int avail;
			try {
				int ioGcCount = 0;

				while (true) {
					byte[] ioQueueFirst = null;
					// When a queue is present, its head is written through WriteToIOThread; peek
					// leaves the entry in the queue.
					if (ioQueue!=null) {
						ioQueueFirst = ioQueue.peek();
					}
					if( ioQueueFirst!=null) {
						try { WriteToIOThread(ioQueueFirst); } catch (Exception e) { e.printStackTrace(); }
					}

					int waitLoop = 0;
					// Poll the input stream until data arrives
					do  {
						// Polls available() every 20 ms instead of blocking in read, so an
						// interrupt can end the thread during the sleep. Each read takes at most
						// the buffer size: with 6000 bytes pending, 5160 are read now and the
						// remaining 840 on the next pass.
						if ((avail=streamIn.available()) != 0) {
							bufferLength = Math.min(avail,buffer.length);
							bufferLength = streamIn.read(buffer,0,bufferLength);
							if (bufferLength > 0) {
								// Requests a garbage collection once every 2000 non-empty reads.
								if (++ioGcCount>=2000) {
									System.gc();
									ioGcCount = 0;
								}
								SCUnityBluetooth.UnitySend(buffer,bufferLength);
							}

							break;
						}
						try {
							Thread.sleep(20);
						}
						catch (InterruptedException e) {throw e;} // an interrupt from disconnect ends the thread
						waitLoop++;
					}
					while (true);
				}
			}
			catch (IOException ioEx){
				mRunning.set(false);
				Log.e(IOTAG ,"IOException occurred, closing thread", ioEx);
			}
			catch (IndexOutOfBoundsException iobEx) {
				Log.e(IOTAG, "IndexOutOfBounds Exception.  Continuing.", iobEx);
			}
			catch (Exception ex) {
				Log.e(IOTAG, "Exception occurred", ex);
			}

			// Closing the socket and clearing mThreadIO lets the supervisor, which checks
			// mThreadIO for null, start a new ConnectThread.
			synchronized (this) {
				try {
					mRunning.set(false);
					socket.close();
				}
				catch (Exception ex) {
					Log.e(IOTAG, "Exception in cleanup", ex);
					onClose(ex);
				}
				finally{
					mThreadIO = null;
				}
				if (mDemoMode.get()) onClose(new Exception());
			}

			// Clears the current address unless another IO thread has already replaced this one.
			if (mThreadIO==null) _currentAddress = "";
		}
		private void onClose(Exception ex)
		{			
			onThreadDisconnect(ex);
		}
		public void write(byte[] buffer) {
			try {
				// An IOException is logged with the buffer decoded as text and reported through
				// onThreadDisconnect. Other exceptions are discarded.
				streamOut.write(buffer);
			} 
			catch (IOException e) {
				Log.e(IOTAG, "Exception writing to dongle. " + new String(buffer), e);
				onThreadDisconnect(new NullPointerException());
			}
			catch (Exception localException) {
			}
		}
		public void cancel() {
			mRunning.set(false);
		}  
		
	   public AtomicBoolean getTimeOutFlag() {
		   return timeOutFlag;
	   }
	   public void setTimeOutFlag(AtomicBoolean timeOutFlag) {
		   this.timeOutFlag = timeOutFlag;
	   }
	}

	/** Converts binary data to an uppercase hex string. */
	public static String bytesToHex(byte[] bytes){
		final char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking with 0xFF removes sign extension, so the byte -1 becomes 255, giving 'F'
			// from 255>>>4 and 'F' from 255&0x0F, that is "FF"; 0x0A gives "0A".
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
}

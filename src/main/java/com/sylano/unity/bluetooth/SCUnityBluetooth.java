/*
 * Bridges a Unity game and a Bluetooth RFCOMM link on Android: Unity calls the androidBluetooth*
 * methods on the shared instance, and results go back through UnitySendMessage to the
 * "BluetoothReceiver" object, either as "~"-separated text events or as Base64 data. Discovery
 * either reports bonded devices whose names match the filter prefix, or starts a ConnectThread for
 * a given address. ConnectThread retries socket creation and connect, then hands the open socket
 * to an IOThread. IOThread polls the input stream and forwards bytes, while writes go out through
 * WriteToIOThread. All of these share mBtAdapter, mBtDevice, mBTSocket, mThreadConnect and
 * mThreadIO, and androidBluetoothInitialize must run first because it sets mBtAdapter.
 */
package com.sylano.unity.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class SCUnityBluetooth {
	
	/**
	 * Name prefix that decides which bonded devices are reported during discovery; it is set
	 * through androidBluetoothSetDeviceFilterString.
	 */
	private String deviceFilterString = "";
	
	public static final String TAG = "SCUnityBluetooth";
	/**
	 * Separates the fields of text events, giving for example "Device Available~<name>~<address>".
	 */
	private static final String MessageDelimeter = "~";
	
	/**
	 * When true, WriteToIOThread sends nothing, and an ending IOThread reports a disconnect.
	 */
	private AtomicBoolean mDemoMode = new AtomicBoolean(false);
	/**
	 * When true, onDestroy also switches the Bluetooth adapter off.
	 */
	private boolean mShutdownBt = false;
	
	public static SCUnityBluetooth _instance;
	
	/**
	 * Lazily creates the single shared instance on the first call.
	 */
	public static SCUnityBluetooth getInstance()
	{
		if (_instance == null)
			_instance = new SCUnityBluetooth();
		return _instance;
	}
	
	/**
	 * Delivers a text event to the OnBluetoothMessage method of the Unity GameObject named
	 * "BluetoothReceiver".
	 */
	public static void UnitySend(String message)
	{
		UnityPlayer.UnitySendMessage("BluetoothReceiver", "OnBluetoothMessage", message);
	}
	
	public static void UnitySend(byte[] message, int length)
	{
		// Only the first length bytes are sent, so stale bytes left in a reused buffer from
		// earlier reads never reach Unity. Base64.DEFAULT pads and breaks lines
		// every 76 characters; 3 bytes encode to 4 characters.
		String data = Base64.encodeToString(Arrays.copyOfRange(message, 0, length), Base64.DEFAULT);
		UnityPlayer.UnitySendMessage("BluetoothReceiver", "OnBluetoothData", data);
	}
	
	/**
	 * Must precede discovery, connect and shutdown, since every one of them dereferences or checks
	 * mBtAdapter.
	 */
	public void androidBluetoothInitialize()
	{
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		UnitySend("Initialized");
	}
	
	public void androidBluetoothDeInitialize()
	{
		onDestroy();
		UnitySend("DeInitialized");
	}
	
	/**
	 * With a non-empty address, the first bonded device seen starts a connect to that address and
	 * the method returns; the loop's own device plays no part in it. With no bonded devices,
	 * nothing happens even when an address is given.
	 */
	public void androidStartBluetoothDiscoverWithConnect( String address )
	{
		// Get the list of paired bluetooth devices
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				// connect to the given address
				if (null != address && address.length() > 0) {
					mThreadConnect = new ConnectThread(address, deviceFilterString);
					mThreadConnect.start();
					return;
				} else if (String.valueOf(device.getName()).startsWith(deviceFilterString)) {
					Log.d(TAG,"Device Available" + MessageDelimeter + device.getName() + MessageDelimeter + device.getAddress());
					UnitySend("Device Available" + MessageDelimeter + device.getName() + MessageDelimeter + device.getAddress());
				}
				
			}
		}
	}
	
	public void androidBluetoothSetDeviceFilterString(String filterString)
	{
		deviceFilterString = filterString;
	}
	
	/**
	 * Null data is ignored; a RemoteException from the write path is only printed.
	 */
	public void androidBluetoothSendData( byte[] data )
	{
		if (data != null){
			try {
				WriteToIOThread(data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public AtomicBoolean getDemoMode() {
		return mDemoMode;
	}

	/**
	 * Swaps in a new AtomicBoolean instead of setting the old one, so an object returned earlier
	 * by getDemoMode keeps the old value.
	 */
	public void setDemoMode(boolean mDemoMode) {
		this.mDemoMode = new AtomicBoolean(mDemoMode);
	}
	
	//=============================================================================================================================
	public synchronized void onThreadDisconnect(Exception ex)
	{
		try {
			Log.e(TAG, "OnThreadDisconnect:: ", ex);
		} catch (Exception e) {
			Log.e(TAG, "Error in OnThreadDisconnect:: ", e);
		}	
	}
	
	/** The Bluetooth device for the dongle. */
	private BluetoothDevice mBtDevice;
	/** the bluetooth adapter instance */
	private BluetoothAdapter mBtAdapter;
	
	/** Bluetooth connection thread. */
	private ConnectThread mThreadConnect = null;
	/** The current bluetooth connection socket. */
	private BluetoothSocket mBTSocket;
	/** The communication io thread. */
	private IOThread mThreadIO;
	/** RFCOMM UUID for Bluetooth connections */
	private static final UUID mUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	public AtomicBoolean mRunning = new AtomicBoolean();
	
	public SCUnityBluetooth (){
		
	}
	
	/**
	 * Stops the connect thread first so it cannot open a fresh socket during teardown. Then it
	 * interrupts the IO thread, which ends its polling sleep, and closes the streams and the
	 * socket. The joins wait at most 3 s and 5 s, so shutdown cannot hang on a stuck thread.
	 */
	public void onDestroy() 
	{
		try {
			if (null != mThreadConnect && mThreadConnect.isAlive()) {
				mThreadConnect.interrupt();
				mThreadConnect.join(3000);
				if (mThreadConnect.isAlive()) {
					mThreadConnect.interrupt();
				}
				mThreadConnect = null;
			}
		} catch (Exception e) {
			Log.w(TAG, "Exception closing Connect Thread", e);
		}
			
		mRunning.set(false);
		
		if (null != mThreadIO) {
			mThreadIO.interrupt();
			try {
				mThreadIO.join(5000);
			} catch (Exception e) {
			}
		}
		
		if (mBTSocket != null) {
			try {
				mBTSocket.getInputStream().close();
			} catch (Exception e) { 
				Log.e(TAG, "Exception in onDestroy closing Input Stream", e);
			}	
			try {
				mBTSocket.getOutputStream().close();
			} catch (Exception e) {
				Log.e(TAG, "Exception in onDestroy closing Input Stream", e);
			}
			try {
				mBTSocket.close();
			} catch (Exception e) {
				Log.e(TAG, "Exception in onDestroy closing Input Stream", e);
			}
		}
		
		try {
			onThreadDisconnect(new Exception());
		} catch (Exception ex) {
			Log.w(TAG, ex);
		}
		
		if ( mBtAdapter != null && mShutdownBt ) {
			mBtAdapter.disable();
		}
		
	}
	
	/**
	 * Synchronized on the outer instance, so writes from Unity and from the IO thread never
	 * interleave; in demo mode the data is dropped.
	 */
	private synchronized void WriteToIOThread(byte[] data) throws RemoteException
	{
		if (!getDemoMode().get()) {
			try {
				mThreadIO.write(data);
				Log.d("Log for Alex", bytesToHex(data));
			} catch (Exception ex) {
				try {
					// When a write fails with a message containing "NullPointerException",
					// mThreadIO is replaced by a new IOThread on the current socket. If that step
					// itself throws, the original error is rethrown as a RemoteException.
					if (ex.getMessage().contains("NullPointerException"))
						mThreadIO = new IOThread(mBTSocket);
				} catch (Exception e) {
					Log.e(TAG, "Error starting new thread with open socket", e);
					throw new RemoteException(ex.toString());
				}
				
				Log.w(TAG, "Error writing to IOThread", ex);
	 		}
		}
	}
	
	/**
	 * Resolves the device for an address and retries until a socket connects, the attempts run
	 * out, or the thread is interrupted or cancelled.
	 */
	protected class ConnectThread extends Thread
	{
		private String address;
		private AtomicBoolean mRunning = new AtomicBoolean(false);
		
		public ConnectThread(String address, String devicetype)
		{
			if (address != null && !address.trim().equals(""))
				this.address=address;
			
			this.address=address;
			setName("ConnectThread");
		}
		
		public synchronized String getAddress() {
			return address;
		}
		
		public void cancel() {
			mRunning.set(false);
		}
		
		/**
		 * Any socket left from an earlier connection is closed first, so only one link exists at a
		 * time.
		 */
		public void run()
		{						
			mRunning.set(true);
			
			try {
				if (mBTSocket != null) {
					try {
						mBTSocket.getInputStream().close();
						mBTSocket.getOutputStream().close();
					} catch (Exception eis) {} 
					mBTSocket.close();
					onThreadDisconnect(new Exception ());
				}
			} catch (Exception e) {
				Log.e(TAG, "Attempting to close socket before connect failed.", e);
			}
		
			int attempts = 1;	
			long start = System.currentTimeMillis();
			// At most 30 passes; cancel stops the loop by clearing mRunning. An invalid address
			// makes each pass do nothing, so all 30 are used up quickly.
			while (attempts <= 30 && mRunning.get()) {	
				try {	
					// interrupted check
					if (Thread.interrupted())
						throw new InterruptedException();
											
					if (BluetoothAdapter.checkBluetoothAddress(address)) {
						// Reuses the cached device when its address matches, ignoring surrounding
						// spaces.
						if (null == mBtDevice || !mBtDevice.getAddress().trim().equals(address.trim())) {
							mBtDevice = mBtAdapter.getRemoteDevice(address);
						}
							
						if (null != mBtDevice) {								
							// interrupted check
							if (Thread.interrupted())
								throw new InterruptedException();
							
							// wait for bluetooth state == STATE_ON, next attempt if interrupted
							try {
								// Busy-waits until the adapter is on. An interrupt here is caught
								// below, counted as one attempt, and the loop goes on rather than
								// ending.
								while (mBtAdapter.getState() != BluetoothAdapter.STATE_ON) {
									if (Thread.interrupted())
										throw new InterruptedException();
								}
							} catch(Exception e) {
								attempts++;
								continue;
							}
									
							if (null != mBTSocket) {
								try {
									mBTSocket.getInputStream().close();
								} catch (Exception eis) {}
								try {
									mBTSocket.getOutputStream().close();
								} catch (Exception eos) {}
								if (null != mBTSocket)
									mBTSocket.close();
								mBTSocket = null;
							}
							
							// Once a device is resolved, the counter is raised to at least 3. Each
							// pass then adds one at the end of the loop, so at most 28 socket
							// attempts (3 through 30) follow.
							attempts = Math.max(attempts, 3);
							mBtAdapter.cancelDiscovery();
							
							// With i set to 0, the switch takes the reflective
							// createInsecureRfcommSocket path on channel 1. If that throws,
							// mBTSocket stays null and the service-record socket for mUUID is
							// created below.
							int i = 0;
							
							// Get a BluetoothSocket for a connection with the
							// BluetoothDevice
							switch (i) {									
								case 0:
									try {
										Method m = mBtDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
										mBTSocket = (BluetoothSocket) m.invoke(mBtDevice, 1);
									} catch (Exception ex) {
										mBTSocket = null;
									}
									break;
								case 2:
									mBTSocket = mBtDevice.createRfcommSocketToServiceRecord(mUUID);
									break;
								case 1:
									try {
										Method m = mBtDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
										mBTSocket = (BluetoothSocket) m.invoke(mBtDevice, 1);
									} catch (Exception ex) {
										mBTSocket = null;
									}
									break;
							}
							
							if (mBTSocket == null) {
								mBTSocket = mBtDevice.createRfcommSocketToServiceRecord(mUUID);
							}
							
							if (mBTSocket != null) {
								// Cancel discovery because it will slow down the
								// connection
								if (mBtAdapter.isDiscovering()) {
									mBtAdapter.cancelDiscovery();
								} 
								
								// interrupted check
								if (Thread.interrupted())
									throw new InterruptedException();
								
								if (mRunning.get()) {
									try {
										// connect blocks until it succeeds or fails. On failure
										// the socket is closed and nulled, so no IO thread starts
										// and the next pass tries again.
										mBTSocket.connect();
									} catch(Exception ex) {
										if (null != mBTSocket) {
											mBTSocket.close();	
										}								
										mBTSocket = null;
									}
									
									// A new IO thread is started only when the socket connected and
									// none is alive.
									if (null != mBTSocket && (null == mThreadIO || !mThreadIO.isAlive())) {
										// Locks the ConnectThread itself while clearing the outer
										// reference to it, since a connected thread is no longer
										// tracked.
										synchronized (this) {
											mThreadConnect = null;
										}
										//start a new IO thread
										mThreadIO = new IOThread(mBTSocket);
										mThreadIO.setPriority(Thread.MAX_PRIORITY);
										mThreadIO.start();
										UnitySend("Device Connected" + MessageDelimeter + String.valueOf(mBtDevice.getName()).trim() + MessageDelimeter + mBtDevice.getAddress().trim());
										break;
									}
								}
							}						
						}
					}
				} catch (InterruptedException e) {
					// An interrupt, for example from onDestroy, ends retrying at once.
					break;
				} catch (IOException e) {
					Log.e(TAG, "Attempt " + attempts +  " to connect to " + address + " failed. ", e);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				attempts++;
				
			}
			
			// Logs the elapsed time in seconds; for example, 2500 ms is logged as 2.5.
			Log.d("TIME FOR CONNECTION", Float.toString((System.currentTimeMillis() - start)/1000.0F));
			mRunning.set(false);
		}
	}
	
	/**
	 * Owns the streams of a connected socket; it reads in run and writes when WriteToIOThread
	 * calls write.
	 */
	public class IOThread extends Thread {
		private BluetoothSocket socket;
		private InputStream streamIn;
		private OutputStream streamOut;
		private AtomicBoolean mRunning = new AtomicBoolean();
		private BlockingQueue<byte[]> ioQueue = null;
		private AtomicBoolean timeOutFlag;
							
		public static final String IOTAG = "IOThread";
		
		/**
		 * The streams are fetched once here; the thread still has to be started by the caller.
		 */
		public IOThread(BluetoothSocket socket) throws IOException {
			this.socket = socket;
			streamIn = socket.getInputStream();
			streamOut = socket.getOutputStream();
			setName("ListenerThread");
			mRunning.set(true);
		}
		
		public void run() {
			// Caps each read at 5160 bytes.
			byte[] buffer = new byte[5160];
			int availableBytes = 0;
			int readBytes = 0;
			int waitTime = 20;
			int countOfLoopRuns = 0;
			try {
				while (true) {
					byte[] data = null;
					if (ioQueue != null)
						data = ioQueue.peek();
					if (null != data) {
						try {
							SCUnityBluetooth.this.WriteToIOThread(data);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					int sleepCount = 0;
					while (true) {
						// Polls available() instead of blocking in read, so the 20 ms sleep is
						// where an interrupt can end the thread.
						availableBytes = streamIn.available();
						if (availableBytes != 0) {
							// For example, 6000 available bytes are read as 5160 now, and the
							// remaining 840 on the next pass.
							if (availableBytes > buffer.length)
								availableBytes = buffer.length;
							readBytes = streamIn.read(buffer, 0, availableBytes);
							if (readBytes > 0) {
								countOfLoopRuns++;
								// Requests a garbage collection after every 2000 non-empty reads.
								if (countOfLoopRuns >= 2000) {
									System.gc();
									countOfLoopRuns = 0;
								}
								
								SCUnityBluetooth.UnitySend(buffer, readBytes);
							}
							break;
						} else {							
							try {
								Thread.sleep(waitTime);
							} catch (InterruptedException e) {
								throw e; // an interrupt from onDestroy ends the thread
							}
							sleepCount++;
						}
					}
				}
			} catch (IOException ioEx) {
				this.mRunning.set(false);
				Log.e(IOTAG, "IOException occurred, closing thread", ioEx);
			} catch (IndexOutOfBoundsException iobEx) {
				Log.e(IOTAG, "IndexOutOfBounds Exception.  Continuing.", iobEx);
			} catch (Exception e) {
				Log.e(IOTAG, "Exception occurred", e);
			}
			
			// Clears the outer mThreadIO, so a later ConnectThread is allowed to start a new IO
			// thread.
			synchronized (this) {
				try {
					this.mRunning.set(false);
					socket.close();
				} catch (Exception ex) {
					Log.e(IOTAG, "Exception in cleanup", ex);
					onClose(ex);
				} finally {
					mThreadIO = null;
				}
				if (mDemoMode.get()) {
					this.onClose(new Exception());
				}
			}
			return;
		}
		
		private void onClose(Exception e)
		{
			onThreadDisconnect(e);
		}

		/**
		 * An IOException is logged with the buffer shown as text and reported through
		 * onThreadDisconnect; any other exception is swallowed.
		 */
		public void write(byte[] buffer) {
			try {
				streamOut.write(buffer);
			} catch (IOException ioe) {
				Log.e(IOTAG, "Exception writing to dongle. " + new String(buffer), ioe);
				onThreadDisconnect (new NullPointerException());
			} catch (Exception e) {
				
			}

		}

		public void cancel() {
			this.mRunning.set(false);
		}

		public AtomicBoolean getTimeOutFlag() {
			return timeOutFlag;
		}

		public void setTimeOutFlag(AtomicBoolean timeOutFlag) {
			this.timeOutFlag = timeOutFlag;
		}
	}
	
	/**
	 * Masks each byte to 0..255 and emits its high nibble, then its low nibble; for example, byte
	 * -81 (0xAF) becomes "AF", giving two characters per byte.
	 */
	public static String bytesToHex(byte[] bytes)
	{
		char hexArray[] = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		char[] hexChars = new char[bytes.length*2];
		for(int j=0; j<bytes.length;j++)
		{
			int v =  bytes[j] & 0xff;
			hexChars[j*2] = hexArray[v>>>4];
			hexChars[j*2+1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);	
	}
}

/*
 * Unit tests for the newer plug-in under Robolectric. initialize resets the singleton, bonds
 * devices through UnityHost and runs androidBluetoothInitialize on a fresh looper-less thread, as
 * Unity would; connected opens a session to DashOne. Tests check the Unity messages, the bytes at
 * the shadowed socket, registered receivers and notifications, and tearDown disconnects any
 * instance left. Connecting and reading run off the test thread, so results are polled with await
 * or waited for with sleeps.
 */
package com.sylano.unityandroidbluetoothlib;

import static com.sylano.UnityHost.DATA;
import static com.sylano.UnityHost.aclDisconnected;
import static com.sylano.UnityHost.MESSAGE;
import static com.sylano.UnityHost.await;
import static com.sylano.UnityHost.deviceReceived;
import static com.sylano.UnityHost.deviceSends;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.sylano.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.ShadowDeviceSocket;

@RunWith(RobolectricTestRunner.class)
public class SCUnityBluetoothTest {
	private static final String ONE = "00:11:22:AA:BB:01";
	private static final String TWO = "00:11:22:AA:BB:02";
	/**
	 * Kept from initialize in argument order so a test can broadcast an ACL disconnect for one
	 * given device.
	 */
	private List<BluetoothDevice> devices;

	/** As Unity does: its script thread has no looper. */
	private SCUnityBluetooth initialize(String... namesAndAddresses) throws InterruptedException {
		SCUnityBluetooth._instance = null;
		devices = UnityHost.start(namesAndAddresses);
		// Joining makes initialize return only after the call has ended, so Initialized is already
		// in the messages.
		Thread unity = new Thread(() -> SCUnityBluetooth.getInstance().androidBluetoothInitialize());
		unity.start();
		unity.join();
		return SCUnityBluetooth.getInstance();
	}

	private SCUnityBluetooth connected() throws InterruptedException {
		SCUnityBluetooth plugin = initialize("DashOne", ONE, "Other", TWO);
		// The call must return true; the Device Connected message arrives later and is awaited.
		assertTrue(plugin.androidBluetoothOpenSession(ONE));
		await(MESSAGE + "Device Connected~DashOne~" + ONE);
		return plugin;
	}

	@After
	public void tearDown() {
		// Ends any session the test left open, so its connection does not carry into the next
		// test.
		if (SCUnityBluetooth._instance != null) SCUnityBluetooth._instance.androidBluetoothDisconnect();
	}

	@Test
	public void initializeListensForDisconnectsAndSendsInitialized() throws Exception {
		initialize();
		assertEquals(Arrays.asList(MESSAGE + "Initialized"), UnityPlayer.messages);
		Application application = RuntimeEnvironment.getApplication();
		// Initialize must register a receiver for ACL_DISCONNECTED;
		// deInitializeDisconnectsAndStopsListening checks it is removed again.
		assertTrue(shadowOf(application).getRegisteredReceivers().stream()
				.anyMatch(w -> w.intentFilter.hasAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)));
	}

	@Test
	public void listsBondedDevicesThatMatchTheFilter() throws Exception {
		SCUnityBluetooth plugin = initialize("DashOne", ONE, "Other", TWO);
		plugin.androidBluetoothSetDeviceFilterString("Dash");
		plugin.androidStartBluetoothDiscoverWithConnect("");
		// Unlike the older plug-in, listing ends with Device Discovery Complete after the matching
		// devices.
		assertEquals(Arrays.asList(MESSAGE + "Initialized", MESSAGE + "Device Available~DashOne~" + ONE,
				MESSAGE + "Device Discovery Complete"), UnityPlayer.messages);
	}

	@Test
	public void emptyFilterListsEveryDeviceAndNoBondedDeviceSendsNothing() throws Exception {
		SCUnityBluetooth plugin = initialize("DashOne", ONE, "Other", TWO);
		plugin.androidStartBluetoothDiscoverWithConnect(null);
		// Compared as sets because the bonded devices are given as a HashSet, so their listing
		// order is not fixed.
		assertEquals(new HashSet<>(Arrays.asList(MESSAGE + "Initialized", MESSAGE + "Device Available~DashOne~" + ONE,
				MESSAGE + "Device Available~Other~" + TWO, MESSAGE + "Device Discovery Complete")),
				new HashSet<>(UnityPlayer.messages));
		UnityPlayer.messages.clear();
		// With no bonded devices, not even Device Discovery Complete is sent.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
		plugin.androidStartBluetoothDiscoverWithConnect("");
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void opensASessionToTheAddress() throws Exception {
		connected();
	}

	@Test
	public void lowerCaseAddressNeverConnects() throws Exception {
		// With the address in lower case, no connect is reported within 500 ms.
		initialize("DashOne", ONE).androidBluetoothContinuousConnect(ONE.toLowerCase());
		Thread.sleep(500);
		assertEquals(Arrays.asList(MESSAGE + "Initialized"), UnityPlayer.messages);
	}

	@Test
	public void reconnectsWhenTheDeviceComesBackInRange() throws Exception {
		SCUnityBluetooth plugin = initialize("DashOne", ONE);
		ShadowDeviceSocket.outOfRange = true;
		plugin.androidBluetoothContinuousConnect(ONE);
		Thread.sleep(2000); // the first connect thread uses up its attempts
		ShadowDeviceSocket.outOfRange = false;
		// No further call is needed: a later attempt connects once the device is back, and await
		// polls up to 10 s for it.
		await(MESSAGE + "Device Connected~DashOne~" + ONE);
	}

	@Test
	public void receivedBytesGoAsBase64AndALongTestChunkAsTestMsg() throws Exception {
		connected();
		deviceSends(new byte[] {1, 2, 3});
		await(DATA + "AQID\n");
		deviceSends("Test12345".getBytes());
		// "Test12345" comes as a Test Msg rather than data, ending in '~', digits shaped
		// NNNN-NN-NN, '~' and NN:NN:NN.
		assertTrue(await(MESSAGE + "Test Msg~").matches(".*~\\d{4}-\\d\\d-\\d\\d~\\d\\d:\\d\\d:\\d\\d"));
		deviceSends("Tes1".getBytes());
		// "Tes1" goes as data: its four bytes give "VGVzMQ==", the two '=' padding the last group
		// of three.
		await(DATA + "VGVzMQ==\n");
	}

	@Test
	public void sendWritesToTheDeviceExceptNullAndInDemoMode() throws Exception {
		SCUnityBluetooth plugin = connected();
		plugin.androidBluetoothSendData(new byte[] {9, 8, 7});
		assertArrayEquals(new byte[] {9, 8, 7}, deviceReceived());
		plugin.androidBluetoothSendData(null);
		plugin.setDemoMode(true);
		plugin.androidBluetoothSendData(new byte[] {1});
		// Empty because neither the null send nor the demo-mode send wrote anything since the read
		// above.
		assertArrayEquals(new byte[0], deviceReceived());
	}

	@Test
	public void disconnectByCallOrByTheDevicesAclBroadcastAndConnectAgain() throws Exception {
		SCUnityBluetooth plugin = connected();
		long start = System.currentTimeMillis();
		plugin.androidBluetoothDisconnect();
		assertTrue(System.currentTimeMillis() - start < 3000); // the IO thread ends on the interrupt
		await(MESSAGE + "Device Disconnected~DashOne~" + ONE);

		UnityPlayer.messages.clear();
		plugin.androidStartBluetoothDiscoverWithConnect(ONE);
		await(MESSAGE + "Device Connected~DashOne~" + ONE);
		UnityPlayer.messages.clear();
		// DashOne is devices.get(0); a broadcast for Other, which is not connected, must send no
		// message.
		aclDisconnected(devices.get(1));
		assertTrue(UnityPlayer.messages.isEmpty());
		aclDisconnected(devices.get(0));
		await(MESSAGE + "Device Disconnected~DashOne~" + ONE);
	}

	@Test
	public void dataWhilePausedNotifiesOncePerInterval() throws Exception {
		SCUnityBluetooth plugin = connected();
		NotificationManager manager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		deviceSends(new byte[] {1});
		await(DATA + "AQ==");
		Thread.sleep(100); // the notification, if any, follows the data
		// Not paused, so data raises no notification.
		assertEquals(0, shadowOf(manager).size());

		// While paused, two data chunks within the 60000 ms interval must give exactly one
		// notification.
		plugin.androidBluetoothPause(true);
		plugin.androidBluetoothNotificationInterval(60000);
		deviceSends(new byte[] {2});
		await(DATA + "Ag==");
		deviceSends(new byte[] {3});
		await(DATA + "Aw==");
		Thread.sleep(100);
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("LifeCycleTest needs to be launched.", notification.extras.getString(Notification.EXTRA_TEXT));
		// The small icon must be the id that resourceLookupFindsTheHostAppsFieldOrGivesZero gets
		// for drawable app_icon.
		assertEquals(0x7f020001, notification.getSmallIcon().getResId());
	}

	@Test
	public void deInitializeDisconnectsAndStopsListening() throws Exception {
		connected().androidBluetoothDeInitialize();
		List<String> messages = UnityPlayer.messages;
		// Deinitializing disconnects first, so Device Disconnected comes just before
		// DeInitialized, and the ACL receiver is removed.
		assertEquals(MESSAGE + "Device Disconnected~DashOne~" + ONE, messages.get(messages.size() - 2));
		assertEquals(MESSAGE + "DeInitialized", messages.get(messages.size() - 1));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void resourceLookupFindsTheHostAppsFieldOrGivesZero() {
		SCUnityBluetooth plugin = SCUnityBluetooth.getInstance();
		assertEquals(0x7f020001, plugin.getResourseIdByName("com.gartevo.dashapp", "drawable", "app_icon"));
		// A name with no field, or app_icon looked up as a layout, gives 0 rather than throwing.
		assertEquals(0, plugin.getResourseIdByName("com.gartevo.dashapp", "drawable", "missing"));
		assertEquals(0, plugin.getResourseIdByName("com.gartevo.dashapp", "layout", "app_icon"));
	}

	@Test
	public void logsUnderItsTagAndWritesUpperCaseHex() {
		SCUnityBluetooth.getInstance().androidLog("hello");
		assertTrue(ShadowLog.getLogsForTag(SCUnityBluetooth.TAG).stream().anyMatch(l -> l.type == Log.INFO && l.msg.equals("hello")));
		// Two upper-case digits per byte: 0x0A gives "0A", and (byte) 0xFF, which is -1, gives
		// "FF" with no sign extension.
		assertEquals("0AFF", SCUnityBluetooth.bytesToHex(new byte[] {0x0A, (byte) 0xFF}));
	}
}

/*
 * Unit tests for the older plug-in, driven directly on the test thread through UnityHost. Each
 * test resets the singleton and bonds devices in initialize, may connect to DashOne in connected,
 * then checks the ordered Unity messages or the bytes at the shadowed socket; tearDown calls
 * onDestroy on any instance left.
 */
package com.sylano.unity.bluetooth;

import static com.sylano.UnityHost.DATA;
import static com.sylano.UnityHost.MESSAGE;
import static com.sylano.UnityHost.await;
import static com.sylano.UnityHost.deviceReceived;
import static com.sylano.UnityHost.deviceSends;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sylano.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

import stubs.ShadowDeviceSocket;

@RunWith(RobolectricTestRunner.class)
public class SCUnityBluetoothTest {
	private static final String ONE = "00:11:22:AA:BB:01";
	private static final String TWO = "00:11:22:AA:BB:02";

	private SCUnityBluetooth initialize(String... namesAndAddresses) {
		// Cleared before each test so that the plug-in from an earlier test is not reused.
		SCUnityBluetooth._instance = null;
		UnityHost.start(namesAndAddresses);
		SCUnityBluetooth.getInstance().androidBluetoothInitialize();
		return SCUnityBluetooth.getInstance();
	}

	private SCUnityBluetooth connected() throws InterruptedException {
		SCUnityBluetooth plugin = initialize("DashOne", ONE, "Other", TWO);
		plugin.androidStartBluetoothDiscoverWithConnect(ONE);
		// Connecting is asynchronous, so this polls up to 10 s for the message, which joins name
		// and address with '~'.
		await(MESSAGE + "Device Connected~DashOne~" + ONE);
		return plugin;
	}

	@After
	public void tearDown() {
		if (SCUnityBluetooth._instance != null) SCUnityBluetooth._instance.onDestroy();
	}

	@Test
	public void initializeSendsInitialized() {
		initialize();
		assertEquals(Arrays.asList(MESSAGE + "Initialized"), UnityPlayer.messages);
	}

	@Test
	public void listsOnlyBondedDevicesThatMatchTheFilter() {
		SCUnityBluetooth plugin = initialize("DashOne", ONE, "Other", TWO);
		plugin.androidBluetoothSetDeviceFilterString("Dash");
		plugin.androidStartBluetoothDiscoverWithConnect("");
		// Only DashOne passes the "Dash" filter, and the exact list shows no completion message
		// follows the listed devices.
		assertEquals(Arrays.asList(MESSAGE + "Initialized", MESSAGE + "Device Available~DashOne~" + ONE), UnityPlayer.messages);
	}

	@Test
	public void connectStartsOnlyWhenADeviceIsBonded() throws Exception {
		SCUnityBluetooth plugin = initialize();
		plugin.androidStartBluetoothDiscoverWithConnect(ONE);
		assertEquals(Arrays.asList(MESSAGE + "Initialized"), UnityPlayer.messages);
		// start bonds DashOne without resetting the plug-in, so the same call that sent nothing
		// before now connects.
		UnityHost.start("DashOne", ONE);
		plugin.androidStartBluetoothDiscoverWithConnect(ONE);
		await(MESSAGE + "Device Connected~DashOne~" + ONE);
	}

	@Test
	public void failedConnectIsNotReportedAsConnected() throws Exception {
		SCUnityBluetooth plugin = initialize("DashOne", ONE);
		ShadowDeviceSocket.outOfRange = true;
		plugin.androidStartBluetoothDiscoverWithConnect(ONE);
		// No message marks the failure, so this waits a fixed 1 s and then requires that only
		// Initialized was sent.
		Thread.sleep(1000);
		assertEquals(Arrays.asList(MESSAGE + "Initialized"), UnityPlayer.messages);
	}

	@Test
	public void receivesAsBase64AndSendsExceptNullAndInDemoMode() throws Exception {
		SCUnityBluetooth plugin = connected();
		deviceSends(new byte[] {1, 2, 3});
		// Three bytes are 24 bits, which Base64 writes as four characters, "AQID", here followed
		// by a newline.
		await(DATA + "AQID\n");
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
	public void deInitializeClosesTheConnectionAndSendsDeInitialized() throws Exception {
		connected().androidBluetoothDeInitialize();
		assertEquals(MESSAGE + "DeInitialized", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
		// The plug-in closed the socket's input stream: the device can no longer send.
		assertThrows(IOException.class, () -> deviceSends(new byte[] {1}));
	}
}

// The example: plays Unity's part for both plug-ins, as a Unity scene would, inside the host app
// under Robolectric. Run it with: mvn -q test -Dtest=UnityHostExample
import static com.sylano.UnityHost.await;
import static com.sylano.UnityHost.deviceReceived;
import static com.sylano.UnityHost.deviceSends;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.sylano.UnityHost;
import com.sylano.unityandroidbluetoothlib.SCUnityBluetooth;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * Named so that the filter "Dash" set below matches it, while the second bonded device,
	 * "Other", is left out.
	 */
	private static final String DASH = "00:11:22:AA:BB:01";
	/** Unity's script thread, which has no looper. */
	private final ExecutorService unity = Executors.newSingleThreadExecutor();

	/**
	 * Runs a plug-in call on the one executor thread, which has no looper, as Unity's script
	 * thread would, and blocks until it ends; get() rethrows any failure wrapped in an
	 * ExecutionException.
	 */
	private void unity(Runnable call) throws Exception {
		unity.submit(call).get();
	}

	private static void deviceReceivedIsPrinted() throws Exception {
		// Each call shows only what the device got since the previous read, so it prints the bytes
		// of the send just before it.
		System.out.println("Device received: " + SCUnityBluetooth.bytesToHex(deviceReceived()));
	}

	@Test
	public void scene() throws Exception {
		// The returned list keeps argument order, so devices.get(0) below is DashOne at DASH.
		List<BluetoothDevice> devices = UnityHost.start("DashOne", DASH, "Other", "00:11:22:AA:BB:02");
		SCUnityBluetooth plugin = SCUnityBluetooth.getInstance();
		unity(plugin::androidBluetoothInitialize);
		unity(() -> plugin.androidBluetoothSetDeviceFilterString("Dash"));
		// An empty address lists the matching bonded devices instead of connecting; the next call
		// opens the session.
		unity(() -> plugin.androidStartBluetoothDiscoverWithConnect(""));
		unity(() -> plugin.androidBluetoothOpenSession(DASH));
		await(UnityHost.MESSAGE + "Device Connected");
		deviceSends(new byte[] {1, 2, 3});
		await(UnityHost.DATA);
		deviceSends("Test data".getBytes());
		await(UnityHost.MESSAGE + "Test Msg");
		unity(() -> plugin.androidBluetoothSendData(new byte[] {9, 8, 7}));
		deviceReceivedIsPrinted();
		unity(() -> plugin.androidBluetoothPause(true));
		// While paused, data from the device also posts a notification, at most once per 60000 ms;
		// the 200 ms sleep gives the IO thread time to post it before the loop prints them.
		unity(() -> plugin.androidBluetoothNotificationInterval(60000));
		deviceSends(new byte[] {4, 5, 6});
		Thread.sleep(200);
		NotificationManager notifications = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications())
			System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TEXT));
		unity(plugin::androidBluetoothDisconnect);
		Thread.sleep(100); // as a user would, before connecting again
		// Cleared so that the await below finds the new Device Connected message, not the first
		// session's.
		UnityPlayer.messages.clear();
		unity(() -> plugin.androidStartBluetoothDiscoverWithConnect(DASH));
		await(UnityHost.MESSAGE + "Device Connected");
		// An ACL-disconnect broadcast for DashOne ends the second session without a call to the
		// plug-in.
		UnityHost.aclDisconnected(devices.get(0));
		unity(plugin::androidBluetoothDeInitialize);

		// The same scene on the older plug-in, which here connects by passing the address to
		// androidStartBluetoothDiscoverWithConnect.
		com.sylano.unity.bluetooth.SCUnityBluetooth older = com.sylano.unity.bluetooth.SCUnityBluetooth.getInstance();
		UnityPlayer.messages.clear();
		unity(older::androidBluetoothInitialize);
		unity(() -> older.androidBluetoothSetDeviceFilterString("Dash"));
		unity(() -> older.androidStartBluetoothDiscoverWithConnect(""));
		unity(() -> older.androidStartBluetoothDiscoverWithConnect(DASH));
		await(UnityHost.MESSAGE + "Device Connected");
		deviceSends(new byte[] {1, 2, 3});
		await(UnityHost.DATA);
		unity(() -> older.androidBluetoothSendData(new byte[] {9, 8, 7}));
		deviceReceivedIsPrinted();
		// In demo mode the next send writes nothing, so the print after it shows no bytes.
		unity(() -> older.setDemoMode(true));
		unity(() -> older.androidBluetoothSendData(new byte[] {6, 5, 4}));
		deviceReceivedIsPrinted();
		unity(older::androidBluetoothDeInitialize);
		unity.shutdown();
	}
}

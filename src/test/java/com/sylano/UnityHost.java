package com.sylano;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.ShadowDeviceSocket;

/** What the tests need of Unity's side: an activity, the user's permission, bonded devices, the messages. */
public final class UnityHost {
	public static final String MESSAGE = "BluetoothReceiver.OnBluetoothMessage: ";
	public static final String DATA = "BluetoothReceiver.OnBluetoothData: ";

	/** Sets the current activity, grants Bluetooth as the device's user would, and bonds the given devices. */
	public static List<BluetoothDevice> start(String... namesAndAddresses) {
		UnityPlayer.messages.clear();
		ShadowDeviceSocket.last = null;
		ShadowDeviceSocket.outOfRange = false;
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		List<BluetoothDevice> devices = new ArrayList<>();
		for (int i = 0; i < namesAndAddresses.length; i += 2) {
			BluetoothDevice device = adapter.getRemoteDevice(namesAndAddresses[i + 1]);
			shadowOf(device).setName(namesAndAddresses[i]);
			devices.add(device);
		}
		shadowOf(adapter).setBondedDevices(new HashSet<>(devices));
		return devices;
	}

	/** Waits up to 10 s for a message that starts with the given text, and returns it. */
	public static String await(String start) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			synchronized (UnityPlayer.messages) {
				for (String message : UnityPlayer.messages)
					if (message.startsWith(start)) return message;
			}
			Thread.sleep(20);
		}
		fail("no message " + start + " in " + UnityPlayer.messages);
		return null;
	}

	/** The system tells that the device went away; the main looper delivers it. */
	public static void aclDisconnected(BluetoothDevice device) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device sends bytes to the socket that the plug-in opened last. */
	public static void deviceSends(byte[] bytes) throws IOException {
		ShadowDeviceSocket.last.getInputStreamFeeder().write(bytes);
	}

	/** What the device has received since the last call. */
	public static byte[] deviceReceived() throws IOException {
		InputStream sink = ShadowDeviceSocket.last.getOutputStreamSink();
		byte[] bytes = new byte[sink.available()];
		return Arrays.copyOf(bytes, Math.max(0, sink.read(bytes, 0, bytes.length)));
	}
}

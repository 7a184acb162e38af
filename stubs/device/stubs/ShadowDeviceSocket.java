// Stand-in for the Bluetooth device at the far end of the plug-in's socket: a Robolectric shadow of
// BluetoothSocket. It remembers the socket opened last, so that a caller can feed it bytes
// (getInputStreamFeeder) and read what the plug-in wrote (getOutputStreamSink), and once the socket
// is closed its input stream fails on available(), as a real socket's does. While outOfRange is set,
// connect() fails, as it does when the device cannot be reached.
package stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

@Implements(BluetoothSocket.class)
public class ShadowDeviceSocket extends ShadowBluetoothSocket {
	/** The socket whose connect() succeeded last. */
	public static volatile ShadowDeviceSocket last;
	public static volatile boolean outOfRange;
	private volatile boolean closed;

	@Implementation
	@Override
	protected void connect() throws IOException {
		if (outOfRange) throw new IOException("device out of range");
		super.connect();
		last = this;
	}

	@Implementation
	@Override
	protected InputStream getInputStream() {
		return new FilterInputStream(super.getInputStream()) {
			@Override
			public int available() throws IOException {
				if (closed) throw new IOException("socket closed");
				return super.available();
			}
		};
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		closed = true;
		super.close();
	}
}

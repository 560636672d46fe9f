// Stand-in for the phone around the MIDlet, handed to MicroEmulator with --impl: Connector.open
// gives file:// to the storage stand-in in com.motorola.io, and socket:// to MicroEmulator's own
// sockets, whose getAddress() gives the bare address as a phone does.
package phone;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.cldc.socket.SocketConnection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

import com.motorola.io.FileConnection;

public class PhoneImplementation implements ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("file", new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) {
				return new FileConnection(name.substring("file://".length()));
			}
		});
		ImplFactory.registerGCF("socket", new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) throws IOException {
				String address = name.substring("socket://".length());
				int colon = address.lastIndexOf(':');
				return new SocketConnection(address.substring(0, colon),
						Integer.parseInt(address.substring(colon + 1))) {
					public String getAddress() throws IOException {
						super.getAddress(); // throws when closed
						return socket.getInetAddress().getHostAddress();
					}
				};
			}
		});
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}
}

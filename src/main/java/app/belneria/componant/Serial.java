package app.belneria.componant;

import com.fazecast.jSerialComm.SerialPort;

import java.nio.charset.StandardCharsets;

/**
 * Liaison série avec la carte des postes: le port du réglage serialPortGC, 9600 bauds, 8N1.
 */
public class Serial {

	private SerialPort port = null;

	public Serial() {
		String name = new PreferencesApp().get("serialPortGC", "");
		if (name != null && !name.isEmpty()) {
			try {
				this.port = SerialPort.getCommPort(name);
				this.port.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
				if (!this.port.openPort()) this.port = null;
			} catch (Exception e) {
				this.port = null;
			}
		}
	}

	public boolean isOpen() {
		return this.port != null && this.port.isOpen();
	}

	/** Envoie le texte suivi d'un retour à la ligne; vrai quand tous les octets sont partis. */
	public boolean send(String text) {
		if (!this.isOpen()) return false;
		byte[] data = (text + "\n").getBytes(StandardCharsets.UTF_8);
		return this.port.writeBytes(data, data.length) == data.length;
	}

	public void close() {
		if (this.port != null) this.port.closePort();
		this.port = null;
	}
}

/*
 * Puts Gestion in serial mode and links it to a socat pseudo-terminal pair. From the far end, the
 * test reads what Gestion sends: the probe each time the link opens, then one post code per line.
 * It then kills socat and checks that the next send is logged as a failure. The finally block
 * kills socat and resets the port setting even when an assertion fails.
 */
package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.belneria.componant.PreferencesApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 16 in serial mode: the code of a post goes out on the port of the "Serial Port" setting. */
class SerialBoardTest {

	@Test
	void postCodesGoOutOnTheSerialPort() throws Exception {
		Gestion gestion = Room.open();
		// WiFiModeGC 0 selects the serial link before the configuration is reloaded.
		new PreferencesApp().update("WiFiModeGC", "0");
		Fx.run(() -> gestion.updateConfiguration(true));
		File dir = Files.createTempDirectory("pty").toFile();
		File program = new File(dir, "board"), far = new File(dir, "far");
		// socat joins two raw pseudo-terminals without echo, linked at board, which the program
		// opens, and far, which the test reads.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + program, "pty,raw,echo=0,link=" + far).start();
		try {
			Fx.until("the pseudo-terminals", () -> program.exists() && far.exists());
			// The port is set only once the link path exists.
			new PreferencesApp().update("serialPortGC", program.getPath());
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(far)))) {
				Fx.run(gestion::initPortSerial);
				// Opening the link writes the probe "0" before any code.
				assertEquals("0", in.readLine(), "the start probe");
				Fx.run(() -> gestion.sendDataToArduino(3, 60));
				// Post 3 with 60 minutes gives AC, A plus letter 2, in upper case for on; with 0
				// minutes below, the code is lower case, for off.
				assertEquals("AC", in.readLine());
				// Configurations reopens the link on closing when the port was edited
				Fx.run(gestion::initPortSerial);
				// The reopened link must write its probe again before the next code is sent.
				Fx.until("the probe of the reopened link", () -> {
					try {
						return in.ready();
					} catch (IOException e) {
						return false;
					}
				});
				assertEquals("0", in.readLine());
				Fx.run(() -> gestion.sendDataToArduino(3, 0));
				assertEquals("ac", in.readLine());
			}
			socat.destroy();
			socat.waitFor();
			// With socat gone, this send can no longer reach the far end.
			Fx.run(() -> gestion.sendDataToArduino(3, 0));
			String log = Files.readString(new File("belneria.log").toPath());
			// Only the last log entry, from its last '[' on, is checked; either message counts as
			// the failure.
			String last = log.substring(log.lastIndexOf('['));
			assertTrue(last.contains("Send Fail") || last.contains("failed initial arduino"), last);
		} finally {
			socat.destroy();
			new PreferencesApp().update("serialPortGC", "");
		}
	}
}

/*
 * Tests switching posts on and off through a fake board: a loopback listener that records each
 * code line the program sends. The board and a WII group with posts 20 to 23 are set up once.
 * Wi-Fi is then pointed at the board, and the configuration is reapplied so the program connects
 * to it. switchOn repeats the effects of a click that has passed the licence check, because
 * without a licence the click itself refuses. The last test starts a second Gestion that connects
 * to the same board.
 */
package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.belneria.componant.Post;
import app.belneria.componant.PreferencesApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 6, 7, 8 and 16: posts on and off, the licence check, closing, and the Wi-Fi board link. */
class PostTest {

	static Gestion gestion;
	static ServerSocket board;
	/**
	 * Reader threads add to this list while the test thread reads it, hence a copy-on-write list.
	 */
	static List<String> codes = new CopyOnWriteArrayList<>();

	/** A loopback listener in place of the Wi-Fi board: it keeps each code it receives. */
	@BeforeAll
	static void board() throws Exception {
		gestion = Room.open();
		Room.group("WII", "wii", 0, "[20,21,22,23]", "{}");
		// Port 0 takes any free port; the listener binds to loopback only with a backlog of 5.
		board = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread listener = new Thread(() -> {
			// Once board.close() runs, accept throws and the loop condition ends the thread.
			while (!board.isClosed()) {
				try {
					Socket socket = board.accept();
					Thread reader = new Thread(() -> read(socket));
					reader.setDaemon(true);
					reader.start();
				} catch (Exception e) {
					// closed
				}
			}
		});
		listener.setDaemon(true);
		listener.start();
		PreferencesApp prefs = new PreferencesApp();
		prefs.update("WiFiModeGC", "1");
		prefs.update("WiFiIPGC", "127.0.0.1");
		Fx.run(() -> {
			// The port is set before updateConfiguration, so the socket opened then connects to
			// this listener.
			gestion.WiFiPort = board.getLocalPort();
			gestion.updateConfiguration(true);
		});
	}

	/** Each connection, the program's and a second start's, is read on its own. */
	static void read(Socket socket) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
			// each line as the board reads it: a stray byte before a code makes it another code
			for (String line; (line = in.readLine()) != null;) {
				// Lines that are empty or just "0" are skipped, so only real codes are recorded.
				if (!line.isEmpty() && !line.equals("0")) codes.add(line);
			}
		} catch (Exception e) {
			// closed
		}
	}

	@AfterAll
	static void close() throws Exception {
		// Turns Wi-Fi off and reapplies the configuration before the listener closes.
		new PreferencesApp().update("WiFiModeGC", "0");
		Fx.run(() -> gestion.updateConfiguration(true));
		board.close();
	}

	/** What the post click does once the licence check has passed (on the JavaFX thread). */
	private static void switchOn(String client, int post, int seconds) {
		Post tile = gestion.allPostes.get(post);
		tile.power(seconds);
		tile.setClient(client);
		// A mutable map, since the program changes each running client's entry while the post
		// counts down.
		gestion.clientsOnPostes.put(client, new HashMap<>(Map.of(post, seconds)));
		gestion.addToHistory("2", client, "WII", "Poste " + post);
		gestion.sendDataToArduino(post, seconds);
	}

	@Test
	void switchingAPostOnIsRefusedWithoutLicence() {
		Room.client("dora", "{\"wii\":600}");
		Fx.run(() -> gestion.selectClient.getSelectionModel().select("dora"));
		// The client has time, so the refusal can only come from the missing licence.
		Fx.mouse(gestion.allPostes.get(20).getPost(), MouseEvent.MOUSE_PRESSED);
		assertEquals("Veuillez activer votre licence avant de continuer.", Fx.answer("D'accord"));
		assertFalse(Fx.get(() -> gestion.allPostes.get(20).isOn()));
		// Nothing is written to history when the switch-on is refused.
		assertTrue(Room.history("dora").isEmpty());
	}

	@Test
	void runningPostsCountDownTogetherAndSwitchThemselvesOffAtZero() {
		Room.client("eric", "{\"wii\":3}");
		Room.client("jade", "{\"wii\":4}");
		// eric comes first in clientsOnPostes: his end must not cost jade her tick
		Fx.run(() -> {
			switchOn("eric", 21, 3);
			// Eric has 3 seconds and jade 4, so when eric's post stops jade should have at most 1
			// second left.
			switchOn("jade", 23, 4);
		});
		Fx.until("the switch-off", () -> !gestion.allPostes.get(21).isOn());
		assertTrue(Fx.get(() -> gestion.allPostes.get(23).getTime()) <= 1, "jade's post counted down in the same ticks");
		Fx.until("the code off", () -> codes.contains("au"));
		List<Map<String, String>> history = Room.history("eric");
		// Index 1 is the switch-off row, written after the switch-on row at index 0.
		assertEquals("3", history.get(1).get("HType"));
		assertEquals("Poste 21", history.get(1).get("HPost"));
		assertNull(Fx.get(() -> gestion.clientsOnPostes.get("eric")));
		// The 3 seconds are used up, so the saved balance for wii is 0.
		Fx.until("the balance saved", () -> Room.row("CLIENTS", "pseudoClient", "eric").get("timesClient").contains("\"wii\":0"));
		Fx.until("the second switch-off", () -> !gestion.allPostes.get(23).isOn());
	}

	@Test
	void clickingARunningPostAndConfirmingSwitchesItOff() {
		Room.client("fanny", "{\"wii\":900}");
		Fx.run(() -> switchOn("fanny", 22, 900));
		Fx.mouse(gestion.allPostes.get(22).getPost(), MouseEvent.MOUSE_PRESSED);
		// The header names the post that was clicked; "Éteindre" confirms switching it off.
		assertEquals("Souhaitez vous vraiment éteindre le Post 22", Fx.answer("Éteindre"));
		Fx.until("the code off", () -> codes.contains("av"));
		assertFalse(Fx.get(() -> gestion.allPostes.get(22).isOn()));
		// Switching the post off also clears its client and removes the client from
		// clientsOnPostes.
		assertEquals("", Fx.get(() -> gestion.allPostes.get(22).getClient()));
		assertFalse(Fx.get(() -> gestion.clientsOnPostes.containsKey("fanny")));
		assertEquals("3", Room.history("fanny").get(1).get("HType"));
	}

	@Test
	void closingWithPostsRunningAsksAndSwitchingAllOffWritesTheirHistory() {
		Room.client("gael", "{\"wii\":900}");
		Fx.run(() -> switchOn("gael", 20, 900));
		boolean[] canExit = {true};
		// CanExit shows a dialog and waits for it, so it is posted with later; canExit starts as
		// true, so false can only come from CanExit.
		Fx.later(() -> canExit[0] = gestion.CanExit());
		// Cancelling must leave the post running.
		assertEquals("Souhaitez-vous éteindre tout les postes?", Fx.answer("Annuler"));
		assertFalse(canExit[0]);
		assertTrue(Fx.get(() -> gestion.allPostes.get(20).isOn()));

		boolean[] exited = {false};
		// The callback sets exited, and the wait below needs both exited and post 20 off.
		Fx.run(() -> gestion.offAllPost(false, () -> exited[0] = true));
		Fx.until("every post off", () -> exited[0] && !gestion.allPostes.get(20).isOn());
		assertEquals("3", Room.history("gael").get(1).get("HType"));
		assertTrue(codes.contains("at"));
	}

	@Test
	void everyPostIsForcedOffShortlyAfterStart() {
		// Emptied so that only the second instance's codes count.
		codes.clear();
		Fx.run(() -> {
			Interface other = new Interface();
			other.parent = new Stage();
			// A second Gestion on its own Interface and stage, pointed at the same board port.
			Gestion second = new Gestion(other, 800, 600);
			second.WiFiPort = board.getLocalPort();
			second.initHosted();
		});
		// At start the second instance sends an off code for every WII post that has one here,
		// including posts nobody switched on.
		Fx.until("the off codes", () -> codes.containsAll(List.of("at", "au", "av")));
	}
}

/*
 * Credits, penalties and the client picker of the main window, tested through its buttons and
 * confirmation dialogs. A single Gestion and a PS group are made once for all tests: penalty 10,
 * posts 1 and 2, and tariffs 1H as [60,500] and 30 min as [30,300]. Each test uses a client of its
 * own, so tests do not share balances or history rows. choose sets the client, group and time
 * pickers in one JavaFX turn, and the handlers then read all three together.
 */
package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 4 and 5: credit a client, the temporary client, the alerts, and the penalty. */
class CreditTest {

	static Gestion gestion;

	@BeforeAll
	static void group() {
		gestion = Room.open();
		Room.group("PS", "ps", 10, "[1,2]", "{\"1H\":\"[60,500]\",\"30 min\":\"[30,300]\"}");
	}

	private void choose(String client, String group, String time) {
		Fx.run(() -> {
			// A null client clears the selection to test the case with no client; a null time
			// leaves the time picker as it is.
			if (client == null) gestion.selectClient.getSelectionModel().clearSelection();
			else gestion.selectClient.getSelectionModel().select(client);
			gestion.selectGroup.getSelectionModel().select(group);
			if (time != null) gestion.selectTimes.getSelectionModel().select(time);
		});
	}

	private Button button(String text) {
		// Takes the first button under the main window's root whose text matches exactly.
		return Fx.labeled(gestion.root_parent, Button.class, text);
	}

	@Test
	void creditingAClientAddsTheTariffInSecondsAndAHistoryRow() {
		Room.client("alice", "{\"ps\":0}");
		choose("alice", "PS", "1H");
		Fx.fire(button("Ajouter"));
		// Fx.answer returns the dialog's header, so this checks the wording of the confirmation
		// and also confirms it.
		assertEquals("Souhaitez-vous vraiment crédité le compte alice?", Fx.answer("Crédité"));
		// The 1H tariff is [60,500], so 60 minutes are stored as 60 × 60 = 3600 seconds under the
		// group id "ps".
		Fx.until("the credit", () -> Room.row("CLIENTS", "pseudoClient", "alice").get("timesClient").contains("\"ps\":3600"));
		List<Map<String, String>> history = Room.history("alice");
		// History records minutes and the price: HType "1", 60 minutes and 500 for this credit.
		assertEquals("1", history.get(0).get("HType"));
		assertEquals("60", history.get(0).get("HDuree"));
		assertEquals("500", history.get(0).get("HPrice"));
		assertEquals("PS", history.get(0).get("HConsole"));
		// The 3600 seconds credited are shown as 1:00:00.
		assertEquals("1:00:00", Fx.get(() -> gestion.current_user_time.getText()));
	}

	@Test
	void theTemporaryClientGetsANewAccount() {
		choose(gestion.CLIENT_TEMPORAIRE, "PS", "30 min");
		Fx.fire(button("Ajouter"));
		Fx.answer("Crédité");
		// A credit to the temporary client creates an account whose name starts with "CT-" and
		// makes it the current client.
		Fx.until("the temporary account", () -> gestion.current_client.startsWith("CT-"));
		Map<String, String> account = Room.row("CLIENTS", "pseudoClient", Fx.get(() -> gestion.current_client));
		assertNotNull(account);
		assertEquals("1", account.get("tempoClient"));
		// The 30 min tariff, [30,300], gives 30 × 60 = 1800 seconds.
		assertTrue(account.get("timesClient").contains("\"ps\":1800"));
	}

	@Test
	void creditingIsRefusedWithoutClientOrDuration() {
		Room.client("bruno", "{\"ps\":0}");
		choose(null, "", null);
		Fx.fire(button("Ajouter"));
		assertEquals("Veuillez choisir un client", Fx.answer("D'accord"));
		choose("bruno", "PS", null);
		Fx.fire(button("Ajouter"));
		// With a client chosen but no time, the refusal names the missing duration.
		assertEquals("Veuillez choisir le temps", Fx.answer("D'accord"));
		assertTrue(Room.history("bruno").isEmpty());
	}

	@Test
	void theClientPickerNarrowsItsListAsOneTypesAndGivesItBackOnceAClientIsChosen() {
		Room.client("zoltan", "{}");
		try {
			Fx.run(() -> {
				gestion.selectClient.getEditor().setText("zolt");
				// Setting the editor's text does not filter by itself; the key release runs the
				// picker's filter.
				Event.fireEvent(gestion.selectClient, new KeyEvent(KeyEvent.KEY_RELEASED, "t", "t", KeyCode.T, false, false, false, false));
			});
			assertEquals(List.of("zoltan"), Fx.get(() -> List.copyOf(gestion.selectClient.getItems())));
			Fx.run(() -> gestion.selectClient.getSelectionModel().select("zoltan"));
			// The full list is every client plus two leading entries, "--" and the temporary
			// client.
			Fx.until("the full list", () -> gestion.selectClient.getItems().size() == gestion.Clients.size() + 2);
			assertEquals(List.of("--", gestion.CLIENT_TEMPORAIRE), Fx.get(() -> List.copyOf(gestion.selectClient.getItems().subList(0, 2))));
			assertEquals("zoltan", Fx.get(() -> gestion.current_client));
			// what the post click does once the post is on: back to "--"
			Fx.run(() -> gestion.selectClient.getSelectionModel().clearAndSelect(0));
			assertEquals("--", Fx.get(() -> gestion.current_client));
		} finally {
			Fx.run(() -> {
				gestion.selectClient.getEditor().setText("");
				gestion.updateList();
			});
		}
	}

	@Test
	void aPenaltyTakesTheGroupMinutesOffAndStopsAtZero() {
		Room.client("carla", "{\"ps\":900}");
		choose("carla", "PS", null);
		Fx.fire(button("P"));
		Fx.answer("Je confirme");
		// The group penalty is 10 minutes, or 600 seconds, so 900 − 600 leaves 300.
		Fx.until("the penalty", () -> Room.row("CLIENTS", "pseudoClient", "carla").get("timesClient").contains("\"ps\":300"));
		Fx.fire(button("P"));
		Fx.answer("Je confirme");
		// A second penalty would take 300 − 600 below zero, so the balance stops at 0.
		Fx.until("the stop at zero", () -> Room.row("CLIENTS", "pseudoClient", "carla").get("timesClient").contains("\"ps\":0"));
		Map<String, String> row = Room.history("carla").get(0);
		// The first history row is the first penalty, stored as HType "4" with its full 600
		// seconds.
		assertEquals("4", row.get("HType"));
		assertEquals("600", row.get("HDuree"));
	}
}

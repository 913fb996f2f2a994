/*
 * Lets tests on the JUnit thread drive the program's real JavaFX windows. get and run carry each
 * node read or change to the JavaFX thread and block until it finishes. mouse, fire and later only
 * post their action, so callers follow them with until, answer or stage to wait for the effect.
 * find, labeled and field all search the tree built by nodes. saveAs answers the native save
 * dialog through the xdotool command.
 */
package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.fail;

import app.belneria.componant.PreferencesApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Drives the real JavaFX windows of the program from the test thread. */
final class Fx {

	/**
	 * Guarded by the synchronized start, so setup runs on the first call only.
	 */
	private static boolean started = false;

	/** Starts JavaFX once, on an empty database and empty settings. */
	static synchronized void start() {
		if (started) return;
		started = true;
		// Deleting the database and log file and clearing the preferences gives every run the same
		// empty starting point.
		new File("../Win/exe/win.db").delete();
		new File("belneria.log").delete();
		try {
			Preferences.userNodeForPackage(PreferencesApp.class).clear();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		CompletableFuture<Void> ready = new CompletableFuture<>();
		Platform.startup(() -> ready.complete(null));
		// Without this, closing the last window would shut JavaFX down for the remaining tests.
		Platform.setImplicitExit(false);
		// Blocks until the toolkit has run its startup callback.
		ready.join();
	}

	/**
	 * The action's return value is dropped; exceptions surface as in get.
	 */
	static void run(Runnable action) {
		get(() -> {
			action.run();
			return null;
		});
	}

	/**
	 * Posts the action to the JavaFX thread and waits up to 30 seconds for its result. Any
	 * failure, including an AssertionError from find, is rethrown wrapped in
	 * IllegalStateException. Called on the JavaFX thread itself, it waits the full 30 seconds,
	 * because the posted action can't run while that thread is blocked.
	 */
	static <T> T get(Callable<T> action) {
		start();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(action.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		try {
			return result.get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** For calls that wait on a window of their own (showAndWait). */
	static void later(Callable<?> action) {
		Platform.runLater(() -> {
			try {
				action.call();
			} catch (Exception e) {
				// This exception is thrown on the JavaFX thread, not to the test, so a failure
				// here shows only through later waits.
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Polls the condition on the JavaFX thread every 100 ms and fails the test after 30 seconds.
	 */
	static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!get(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			sleep(100);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Waits for a dialog that offers this button, presses it and returns the dialog's header. */
	static String answer(String button) {
		// A one-slot array because the lambda can't assign a local variable.
		String[] header = new String[1];
		until("a dialog with " + button, () -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane pane) {
					for (ButtonType type : pane.getButtonTypes()) {
						if (type.getText().equals(button)) {
							header[0] = pane.getHeaderText();
							// The press is posted instead of run in place, so the poll returns
							// before the dialog's handler runs.
							Platform.runLater(((Button) pane.lookupButton(type))::fire);
							return true;
						}
					}
				}
			}
			return false;
		});
		// Gives the posted press and the dialog's handler time to run before the caller checks the
		// result.
		sleep(200);
		return header[0];
	}

	static Stage stage(String title) {
		Stage[] found = new Stage[1];
		until("the window " + title, () -> {
			for (Window window : Window.getWindows()) {
				// The loop does not stop at a match, so the last matching showing stage in the
				// window list is returned.
				if (window instanceof Stage stage && stage.isShowing() && title.equals(stage.getTitle())) found[0] = stage;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Every node below root, with the content of tabs, scroll panes and titled panes. */
	static List<Node> nodes(Node root) {
		List<Node> all = new ArrayList<>();
		all.add(root);
		// Tab contents are added directly, so content of a tab that is not selected is searched as
		// well.
		if (root instanceof TabPane tabs) for (Tab tab : tabs.getTabs()) if (tab.getContent() != null) all.addAll(nodes(tab.getContent()));
		if (root instanceof ScrollPane scroll && scroll.getContent() != null) all.addAll(nodes(scroll.getContent()));
		if (root instanceof TitledPane titled && titled.getContent() != null) all.addAll(nodes(titled.getContent()));
		// ScrollPane and TitledPane are reached only through getContent; their own children are
		// not walked.
		if (root instanceof Parent parent && !(root instanceof ScrollPane) && !(root instanceof TitledPane)) {
			for (Node child : parent.getChildrenUnmodifiable()) all.addAll(nodes(child));
		}
		return all;
	}

	static <T extends Node> T find(Node root, Class<T> type, Predicate<T> test) {
		return get(() -> {
			// Returns the first node, in depth-first order from the root, that has the type and
			// passes the test.
			for (Node node : nodes(root)) if (type.isInstance(node) && test.test(type.cast(node))) return type.cast(node);
			throw new AssertionError("no " + type.getSimpleName() + " found");
		});
	}

	static <T extends Labeled> T labeled(Node root, Class<T> type, String text) {
		return find(root, type, node -> text.equals(node.getText()));
	}

	/** The input that follows the label with this text in the same box. */
	static <T extends Node> T field(Node root, String label, Class<T> type) {
		return get(() -> {
			for (Node node : nodes(root)) {
				if (node instanceof Parent box) {
					List<Node> children = box.getChildrenUnmodifiable();
					// The label and its input must be adjacent children of the same parent, and
					// the label text must be equal, trailing spaces included.
					for (int i = 0; i + 1 < children.size(); i++) {
						if (children.get(i) instanceof Labeled title && label.equals(title.getText()) && type.isInstance(children.get(i + 1))) return type.cast(children.get(i + 1));
					}
				}
			}
			throw new AssertionError("no field " + label);
		});
	}

	static void mouse(Node node, EventType<MouseEvent> type) {
		// A synthetic primary-button single click at (0,0), posted without waiting for the
		// handler.
		Platform.runLater(() -> Event.fireEvent(node, new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
	}

	static void fire(Button button) {
		Platform.runLater(button::fire);
	}

	/** Answers the system's save dialog with this file, as a user types a path and presses Enter. */
	static void saveAs(File file) throws Exception {
		// Repeats until the file exists, failing after 30 seconds; each pass waits for a dialog,
		// types the path and presses Return.
		long end = System.currentTimeMillis() + 30000;
		while (!file.exists()) {
			if (System.currentTimeMillis() > end) fail("the save dialog did not write " + file);
			String dialog = saveDialog();
			if (dialog != null) {
				xdotool("windowfocus", dialog);
				xdotool("type", "--delay", "20", file.getAbsolutePath());
				sleep(500);
				xdotool("key", "Return");
				sleep(1500);
				// If an untitled large window is still there 1.5 seconds after Return, Return is
				// pressed once more.
				if (saveDialog() != null) xdotool("key", "Return");
			}
			sleep(1000);
		}
	}

	/** The native save dialog is the only large window with no title. */
	private static String saveDialog() throws Exception {
		// The empty name pattern lists every visible window, and each id is then checked for a
		// blank title.
		for (String id : xdotool("search", "--onlyvisible", "--name", "").split("\\s+")) {
			if (id.isEmpty() || !xdotool("getwindowname", id).isBlank()) continue;
			String geometry = xdotool("getwindowgeometry", "--shell", id);
			// If the geometry output has no WIDTH line, the text is left unchanged and parseInt
			// throws.
			int width = Integer.parseInt(geometry.replaceAll("(?s).*WIDTH=(\\d+).*", "$1"));
			boolean atOrigin = geometry.contains("X=0\n") && geometry.contains("Y=0\n");
			if (width > 500 && !atOrigin) return id;
		}
		return null;
	}

	private static String xdotool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("xdotool"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so the process can't block on a full output
		// pipe; the exit status is not checked.
		String out = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return out;
	}
}

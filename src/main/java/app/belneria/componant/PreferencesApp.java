package app.belneria.componant;

import java.util.prefs.Preferences;

/**
 * Réglages de l'application (devise, port série, WiFi, licence...) gardés dans les préférences
 * Java de l'utilisateur.
 */
public class PreferencesApp {

	private Preferences prefs;

	public PreferencesApp() {
		this.prefs = Preferences.userNodeForPackage(PreferencesApp.class);
	}

	public String get(String key, String defaultValue) {
		return this.prefs.get(key, defaultValue);
	}

	public void update(String key, String value) {
		this.prefs.put(key, value);
	}

	public void remove(String key) {
		this.prefs.remove(key);
	}
}

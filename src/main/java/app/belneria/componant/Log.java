package app.belneria.componant;

import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Journal de l'application: une ligne datée par événement dans le dossier de travail.
 */
public class Log {

	public static String file = "belneria.log";

	public static void addLine(String line) throws IOException {
		String date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write("[" + date + "] " + line + System.lineSeparator());
		}
	}
}

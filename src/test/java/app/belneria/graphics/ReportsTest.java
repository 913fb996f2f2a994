/*
 * Seeds four history rows for one client over three days, opens the Rapports window once for the
 * whole class and selects that client. It then checks the table, its save-order view with per-day
 * totals, and the PDF and Excel exports. The fields are static because the tests share one window.
 * Each test that switches orderSave on turns it back off in a finally block. The expected figures
 * all follow from the seeded rows: 500, 300 and 1000 for 60, 30 and 120 minutes.
 */
package app.belneria.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 10: the reports list the history with totals, and a general administrator exports them. */
class ReportsTest {

	static Gestion gestion;
	static Settings settings;
	/**
	 * Today's midnight plus one hour, in epoch seconds; the offset keeps today - 86400 and today -
	 * 2 * 86400 inside the two previous days, and today + 60 inside today.
	 */
	static long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond() + 3600;

	/**
	 * Inserts one HISTORYS row for the logged-in admin on console NEO with an empty post; the
	 * duration is in minutes, and the price and duration are strings.
	 */
	static void history(String type, String client, String minutes, String price, long date) {
		new DB().query("insert", "HISTORYS", new HashMap<>(Map.of("HType", type, "HClient", client, "HConsole", "NEO", "HDuree", minutes,
				"HPrice", price, "HAdmin", gestion.getAdmin().get("id"), "HPost", "", "HDate", date + "")));
	}

	/** Rapports sits behind the licence check: the try begins behind it, as the menu opens it. */
	@BeforeAll
	static void open() {
		gestion = Room.open();
		Room.client("hugo", "{}");
		history("1", "hugo", "60", "500", today - 2 * 86400);
		history("1", "hugo", "30", "300", today - 86400);
		history("1", "hugo", "120", "1000", today);
		// A type-2 row with no duration or price, one minute after today's credit: it shows as
		// "Allumé" and adds nothing to the totals.
		history("2", "hugo", "", "", today + 60);
		Fx.run(() -> settings = new Settings(gestion.fenetre, gestion, null));
		Fx.later(() -> {
			settings.Open("history");
			return null;
		});
		Fx.stage("Rapports");
		Fx.run(() -> settings.client.getSelectionModel().select("hugo"));
	}

	@AfterAll
	static void close() {
		Fx.run(() -> settings.frame.close());
	}

	@Test
	void theReportListsTodaysHistoryWithTotals() {
		// At first only today's two rows show: the later "Allumé" row comes first and the 1000
		// credit second.
		Fx.until("today's rows", () -> settings.tableHistory.getItems().size() == 2);
		LineRapport credit = (LineRapport) Fx.get(() -> settings.tableHistory.getItems().get(1));
		assertEquals("Crédité", credit.getAction());
		assertEquals(Room.ADMIN, credit.getAdmin());
		// A duration of 120 minutes reads "2h:00:00s".
		assertEquals("2h:00:00s", credit.getDuree());
		assertEquals("Allumé", ((LineRapport) Fx.get(() -> settings.tableHistory.getItems().get(0))).getAction());
		// The summary must hold a label starting with 1000, which is today's credit.
		assertTrue(Fx.get(() -> Fx.nodes(settings.tblSummary).stream().anyMatch(n -> n instanceof javafx.scene.control.Label l && l.getText().startsWith("1000"))));
	}

	@Test
	void saveOrderShowsATotalRowForEachDay() {
		Fx.run(() -> settings.orderSave.setSelected(true));
		try {
			// Seven rows: the four history rows plus one total row after each of the three days.
			Fx.until("all rows", () -> settings.tableHistory.getItems().size() == 7);
			List<?> rows = Fx.get(() -> List.copyOf(settings.tableHistory.getItems()));
			// The total rows sit at positions 2, 4 and 6, newest day first: after today's two
			// rows, then after the single row of each earlier day.
			LineRapport firstTotal = (LineRapport) rows.get(2), secondTotal = (LineRapport) rows.get(4), lastTotal = (LineRapport) rows.get(6);
			assertEquals("--", firstTotal.getDate());
			assertEquals("1000", firstTotal.getPrice());
			assertEquals("300", secondTotal.getPrice());
			assertEquals("Total", secondTotal.getDuree());
			// 500 is the credit from two days back.
			assertEquals("500", lastTotal.getPrice());
		} finally {
			Fx.run(() -> settings.orderSave.setSelected(false));
		}
	}

	/** The file that an open descriptor of this process names (Linux). */
	private static Path target(Path descriptor) {
		try {
			return Files.readSymbolicLink(descriptor);
		} catch (IOException e) {
			// A descriptor that closed after the listing, or is not a link, gives null, which
			// equals no path.
			return null;
		}
	}

	@Test
	void exportsWriteAPdfAndAnExcelFileWithTheRowsAndTotals() throws Exception {
		// The exports run on the save-order view, once all seven rows are present.
		Fx.run(() -> settings.orderSave.setSelected(true));
		Fx.until("all rows", () -> settings.tableHistory.getItems().size() == 7);
		File pdf = new File("rapport-test.pdf").getAbsoluteFile(), excel = new File("rapport-test.xlsx").getAbsoluteFile();
		// Old files are removed first, so that the length check and the reads see only this run's
		// output.
		pdf.delete();
		excel.delete();
		Fx.later(() -> {
			settings.exportRapportPdf();
			return null;
		});
		Fx.saveAs(pdf);
		Fx.until("the pdf", () -> pdf.length() > 0);
		Fx.sleep(1000);
		try (PDDocument document = Loader.loadPDF(pdf)) {
			String text = new PDFTextStripper().getText(document);
			// The "Allumé" line ends after the client because that row has no price and no
			// duration.
			assertTrue(text.contains("Allumé " + Room.ADMIN + " hugo\n"), text);
			assertTrue(text.contains("Crédité " + Room.ADMIN + " hugo 1000 2h:00:00s\n"), text);
			// The grand total is 500 + 300 + 1000 = 1800 over 60 + 30 + 120 = 210 minutes, which
			// reads 3h:30m:00s; trim fits the expected text to whatever devise adds at its end.
			assertTrue(text.contains(("Total 1800 " + settings.devise).trim() + " 3h:30m:00s\n"), text);
		}
		Fx.later(() -> {
			settings.exportRapportExcel();
			return null;
		});
		Fx.saveAs(excel);
		Fx.sleep(1000);
		// Every open descriptor of this process is resolved, and none may point at the Excel file,
		// so the export must have closed it.
		try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
			assertTrue(descriptors.noneMatch(fd -> excel.toPath().equals(target(fd))), "the Excel file is closed once written");
		}
		try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(excel))) {
			XSSFSheet sheet = book.getSheetAt(0);
			assertEquals("Date & Heure", sheet.getRow(0).getCell(0).getStringCellValue());
			// Row 2 is today's credit: action, admin and client in cells 1 to 3, price in cell 7
			// and duration in cell 8.
			assertEquals(List.of("Crédité", Room.ADMIN, "hugo", "1000", "2h:00:00s"), List.of(sheet.getRow(2).getCell(1).getStringCellValue(), sheet.getRow(2).getCell(2).getStringCellValue(),
					sheet.getRow(2).getCell(3).getStringCellValue(), sheet.getRow(2).getCell(7).getStringCellValue(), sheet.getRow(2).getCell(8).getStringCellValue()));
			// Row 5 holds the grand total; once the devise is stripped, a single space stays after
			// 1800.
			assertEquals("1800 ", sheet.getRow(5).getCell(7).getStringCellValue().replace(settings.devise, ""));
			assertEquals("3h:30m:00s", sheet.getRow(5).getCell(8).getStringCellValue());
		} finally {
			Fx.run(() -> settings.orderSave.setSelected(false));
		}
	}
}

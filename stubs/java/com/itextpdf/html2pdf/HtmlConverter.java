package com.itextpdf.html2pdf;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for iText's HtmlConverter, which is not used here: it hands the XHTML on to
 * openhtmltopdf (PDFBox) and writes the PDF to the stream, then closes the stream.
 */
public class HtmlConverter {

	public static void convertToPdf(String html, OutputStream out) throws IOException {
		try (OutputStream stream = out) {
			PdfRendererBuilder builder = new PdfRendererBuilder();
			builder.useFastMode();
			builder.withHtmlContent(html, null);
			builder.toStream(stream);
			builder.run();
		}
	}
}

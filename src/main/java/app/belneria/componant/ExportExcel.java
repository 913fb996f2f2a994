/*
 * Builds an .xlsx workbook in memory with one sheet named "Reviews", whose row 0 holds header
 * cells and whose later rows hold data lines. Callers add header titles with addColumn or
 * addColumns, then append data with writeLine, and finally call saveTo once. The instance tracks
 * the next header column and the last created row; saveTo gives the last data row the header look
 * before writing the file and closing the workbook.
 */
package app.belneria.componant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExportExcel {

    private XSSFWorkbook workbook;
    private Row headerRow;
    private XSSFSheet sheet;
    /**
     * totalCol is the index the next header cell will take; totalRow is the index of the last
     * created row, so 0 means only the header exists.
     */
    private int totalCol = 0;
    private int totalRow = 0;
    private Cell headerCell;
    private CellStyle defaultCellStyle;

    public ExportExcel() {
        workbook = new XSSFWorkbook();
        sheet = workbook.createSheet("Reviews");
        sheet.setDefaultColumnWidth(25);
        // The header row is created up front at index 0 so addColumn can always write into it.
        headerRow = sheet.createRow(totalRow);
        // POI row heights are in twentieths of a point, so 800 gives a 40-point row.
        headerRow.setHeight((short) 800);

        defaultCellStyle = workbook.createCellStyle();
        defaultCellStyle.setAlignment(HorizontalAlignment.CENTER);
        defaultCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        defaultCellStyle.setWrapText(true);
    }

    /**
     * Each call registers a new style and a new font in the workbook: the centred, wrapped
     * defaults plus a solid light blue fill and bold white 14-point text.
     */
    public CellStyle getCellHeaderStyle() {

        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.cloneStyleFrom(defaultCellStyle);

        // Set the background color for the header cells
        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_BLUE.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // Set the font properties for the header cells
        XSSFFont headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setColor(IndexedColors.WHITE1.getIndex());
        headerFont.setFontHeight(14);
        cellStyle.setFont(headerFont);


        return cellStyle;
    }

    public void addColumn(String column) {
        // Get the style for the header cells
        CellStyle cellStyle = getCellHeaderStyle();

        // Create the header cell

        headerCell = headerRow.createCell(totalCol);
        headerCell.setCellValue(column);
        headerCell.setCellStyle(cellStyle);

        // For example, after addColumns({"Name", "Date"}) the header holds two cells and totalCol
        // is 2.
        totalCol++;
    }

    public void addColumns(String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            addColumn(columns[i]);
        }
    }

    public void writeLine(String[] dataCells) {

        // Incrementing first places the first data line at row 1, just under the header.
        totalRow++;

        Row row = sheet.createRow(totalRow);
        row.setHeight((short) 800);

        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.cloneStyleFrom(defaultCellStyle);


        // Set the font properties for the data cells
        XSSFFont headerFont = workbook.createFont();
        headerFont.setFontHeight(11);
        cellStyle.setFont(headerFont);


        // Cells are placed by position from column 0, so their count is not checked against
        // totalCol.
        for (int i = 0; i < dataCells.length; i++) {
            Cell cell = row.createCell(i);
            cell.setCellValue(dataCells[i]);
            cell.setCellStyle(cellStyle);
        }

    }

    public void saveTo(File path) throws IOException {
        // Only when at least one data line exists does the last row get the header style on its
        // first totalCol cells.
        if (totalRow > 0) {

            Row row = sheet.getRow(totalRow);

            for (int i = 0; i < totalCol; i++) {
                CellStyle cellStyle = getCellHeaderStyle();

                Cell cell = row.getCell(i);
                cell.setCellStyle(cellStyle);
            }

        }

        // Write to file
        try (FileOutputStream outputStream = new FileOutputStream(path)) {
            // The workbook is closed right after being written, inside the try that also closes
            // the stream.
            workbook.write(outputStream);
            workbook.close();
        }


    }

}

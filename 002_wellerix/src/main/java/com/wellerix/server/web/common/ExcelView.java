/*
 * Spring MVC view that turns a list of rows into an .xls download. Each inner list becomes one
 * spreadsheet row, and each element becomes one cell. Rows and cells are numbered from zero in
 * list order. The data and file name are fixed at construction and read each time the document is
 * built.
 */
package com.wellerix.server.web.common;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.web.servlet.view.document.AbstractExcelView;

public class ExcelView extends AbstractExcelView {
  /**
   * Outer list is rows, inner list is cells.
   */
  private List<List<Object>> data;
  private String filename;

  public ExcelView(List<List<Object>> data, String filename) {
    this.data = data;
    this.filename = filename;
  }

  @SuppressWarnings("deprecation")
  protected void buildExcelDocument(Map<String, Object> model,
                                    HSSFWorkbook workbook,
                                    HttpServletRequest request,
                                    HttpServletResponse response)
    throws Exception {
    // Marks the response as an attachment and appends ".xls" to the name, so "report" downloads as
    // report.xls.
    response.addHeader("content-disposition",
                           "attachment; filename=\"" + filename + ".xls\"");

    // create a new Excel sheet
    HSSFSheet sheet = workbook.createSheet();
    int rowNum = 0;
    for (List<Object> row : data) {
      // Post-increment makes the first row 0, the next 1, and so on.
      HSSFRow xlsRow = sheet.createRow(rowNum++);
      int cellNum = 0;

      for (Object cell : row) {
        // Integer, Long, Float and Double cells become numeric cells. Booleans become boolean
        // cells and Strings become text cells. Any other object is written as its toString text.
        if (cell instanceof Integer) {
          xlsRow.createCell(cellNum++).setCellValue((Integer)cell);
        }
        else if (cell instanceof Long) {
          xlsRow.createCell(cellNum++).setCellValue((Long) cell);
        }
        else if (cell instanceof Double) {
          xlsRow.createCell(cellNum++).setCellValue((Double) cell);
        }
        else if (cell instanceof Float) {
          xlsRow.createCell(cellNum++).setCellValue((Float) cell);
        }
        else if (cell instanceof Boolean) {
          xlsRow.createCell(cellNum++).setCellValue((Boolean) cell);
        }
        else if (cell instanceof String) {
          xlsRow.createCell(cellNum++).setCellValue((String) cell);
        }
        else if (cell == null) {
          // A null still takes a column, as an empty cell, so later values keep their positions.
          // For [1, null, "x"], the cells are numeric 1, blank, and text x in columns 0 to 2.
          xlsRow.createCell(cellNum++);
        }
        else {
          xlsRow.createCell(cellNum++).setCellValue(cell.toString());
        }
      }
    }
  }
}

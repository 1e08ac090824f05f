/*
 * Tests that ExcelView writes each cell of a list-of-rows model into the first sheet of an HSSF
 * workbook with a matching cell type. It also checks that the view sets an attachment
 * content-disposition built from the given name.
 */
package com.wellerix.server.web.common;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Test the ExcelView class.
 */
public class ExcelViewTest {

  @Test
  public void testExcelView() throws Exception {
    List<List<Object>> data = Lists.newArrayList();
    data.add(Lists.newArrayList("col01", "col02", new Integer(2)));
    data.add(Lists.newArrayList("data11", new Long(4), "data13"));
    data.add(Lists.newArrayList(new Double(4.5), "data22", new Boolean(true)));

    ExcelView view = new ExcelView(data, "foobar");
    HSSFWorkbook workbook = new HSSFWorkbook();

    MockHttpServletRequest request = new MockHttpServletRequest();
    MockHttpServletResponse response = new MockHttpServletResponse();

    // The model argument is null because the data was already passed to the constructor; the file
    // name gains ".xls".
    view.buildExcelDocument(null, workbook, request, response);
    Assert.assertEquals("attachment; filename=\"foobar.xls\"", response.getHeader("content-disposition"));

    HSSFSheet sheet = workbook.getSheetAt(0);

    // Row 0 of the sheet holds the first data row. Number cells are compared as doubles within
    // .001, so Integer 2 and Long 4 are read back as 2.0 and 4.0. Boolean cells are compared as
    // booleans, and all other cells as strings.
    for (int rowNum = 0; rowNum < data.size(); rowNum++) {
      for (int colNum = 0; colNum < data.get(rowNum).size(); colNum++) {
        Object dataCell = data.get(rowNum).get(colNum);
        if (dataCell instanceof Number) {
          Assert.assertEquals(((Number)dataCell).doubleValue(), sheet.getRow(rowNum).getCell(colNum).getNumericCellValue(), .001);
        } else if (dataCell instanceof Boolean) {
          Assert.assertEquals(((Boolean)dataCell).booleanValue(), sheet.getRow(rowNum).getCell(colNum).getBooleanCellValue());
        } else {
          Assert.assertEquals(dataCell, sheet.getRow(rowNum).getCell(colNum).getStringCellValue());
        }
      }
    }
  }
}

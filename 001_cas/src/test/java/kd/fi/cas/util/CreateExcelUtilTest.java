/*
 * Checks that CreateExcelUtil turns a sheet name, a title array and a list of row maps into an
 * xlsx file. The sheet is built in a streaming workbook and written under a temporary file name.
 * The file is then reopened with XSSFWorkbook so that its title row and first data row can be read
 * back.
 */
package kd.fi.cas.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class CreateExcelUtilTest {

    @Test
    public void exportWritesTitlesAndRowsToAnXlsxFile() throws Exception {
        // A window of -1 turns off POI's automatic flushing, so every row stays in memory until
        // the workbook is written.
        SXSSFWorkbook wb = new SXSSFWorkbook(-1);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("accountbank", "6222");
        row.put("amount", new BigDecimal("12.50"));
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row);
        CreateExcelUtil.createExcelFile(wb, "未对账记录", new String[]{"账号", "金额"}, rows);
        // writeFile returns the written file as a URI string, which is why it is parsed back with
        // new URI.
        String url = CreateExcelUtil.writeFile(wb, CreateExcelUtil.getTempFilename1("未对账记录"));
        File file = new File(new URI(url));
        try (XSSFWorkbook read = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = read.getSheet("未对账记录");
            assertEquals("金额", sheet.getRow(0).getCell(1).getStringCellValue());
            Row data = sheet.getRow(1);
            // The map's values fill the cells in insertion order, which is why a LinkedHashMap is
            // used.
            assertEquals("6222", data.getCell(0).getStringCellValue());
            // The BigDecimal 12.50 comes back as the numeric cell value 12.5, compared with a
            // delta of 0.
            assertEquals(12.5, data.getCell(1).getNumericCellValue(), 0);
        } finally {
            // The temporary file is removed even when an assertion fails.
            file.delete();
        }
    }
}

package kd.fi.cas.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Exports to .xlsx: a sheet of a title row and one row per record, written to a temporary file
 * whose location the form then downloads.
 */
public class CreateExcelUtil {

    private CreateExcelUtil() {
    }

    /**
     * Adds a sheet: the titles in the first row, then each record's values in the record's own
     * order (records are ordered maps). Numbers go in as numbers, dates as yyyy-MM-dd HH:mm:ss
     * text, null as an empty cell. No records (or null) gives the title row alone.
     */
    public static void createExcelFile(SXSSFWorkbook wb, String sheetName, String[] titles, List<Map<String, Object>> rows) {
        Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
        Row head = sheet.createRow(0);
        for (int i = 0; i < titles.length; i++) {
            head.createCell(i).setCellValue(titles[i]);
        }
        if (rows == null) {
            return;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int r = 1;
        for (Map<String, Object> record : rows) {
            Row row = sheet.createRow(r++);
            int c = 0;
            for (Object value : record.values()) {
                Cell cell = row.createCell(c++);
                if (value == null) {
                    continue;
                }
                if (value instanceof BigDecimal) {
                    cell.setCellValue(((BigDecimal) value).doubleValue());
                } else if (value instanceof Number) {
                    cell.setCellValue(((Number) value).doubleValue());
                } else if (value instanceof Date) {
                    cell.setCellValue(dateFormat.format((Date) value));
                } else if (value instanceof Boolean) {
                    cell.setCellValue((Boolean) value);
                } else {
                    cell.setCellValue(value.toString());
                }
            }
        }
    }

    /** A file name for the export that no earlier export took: name_timestamp.xlsx. */
    public static String getTempFilename1(String name) {
        return name + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "_"
                + Long.toHexString(System.nanoTime()) + ".xlsx";
    }

    /**
     * Writes the workbook to the temporary folder under the file name and returns the file's
     * location for the download. The workbook's own temporary data is then discarded.
     */
    public static String writeFile(SXSSFWorkbook wb, String fileName) {
        File file = new File(System.getProperty("java.io.tmpdir"), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("导出文件%1$s写入失败：%2$s", "CreateExcelUtil_0", "fi-cas-common"),
                    fileName, e.getMessage()));
        } finally {
            wb.dispose();
        }
        return file.toURI().toString();
    }
}

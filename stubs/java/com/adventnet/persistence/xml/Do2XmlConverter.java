// Stand-in of the host server framework: writes the rows of a data object to an XML file.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

public final class Do2XmlConverter {
    private Do2XmlConverter() {
    }

    /** One element per row (named after its table), one attribute per column; nulls left out unless writeNulls. */
    public static void transform(DataObject dataObject, String filePath, boolean writeNulls) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n");
        for (String table : dataObject.getTableNames()) {
            for (Iterator<Row> it = dataObject.getRows(table); it.hasNext();) {
                Row row = it.next();
                sb.append("  <").append(row.getTableName());
                for (String col : row.getColumns()) {
                    Object v = row.get(col);
                    if (v != null || writeNulls) {
                        sb.append(' ').append(col).append("=\"").append(escape(v == null ? "" : v.toString())).append('"');
                    }
                }
                sb.append("/>\n");
            }
        }
        sb.append("</data>\n");
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IOException("Cannot write " + filePath, e);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

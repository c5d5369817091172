// Stand-in of the host server framework: creates the host and module tables and seed rows from classpath SQL scripts.
package com.adventnet.db.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SchemaLoader {
    private static final Logger LOGGER = Logger.getLogger(SchemaLoader.class.getName());
    private static final String[] SCRIPTS = {"host-schema.sql", "dlp-schema.sql", "host-seed.sql", "dlp-seed.sql"};

    private SchemaLoader() {
    }

    /** Runs the four scripts in order; each statement is idempotent, so loading twice is harmless. */
    public static void load() throws IOException, SQLException {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            for (String script : SCRIPTS) {
                InputStream in = SchemaLoader.class.getClassLoader().getResourceAsStream(script);
                if (in == null) {
                    LOGGER.log(Level.WARNING, "Schema script {0} not found on the classpath", script);
                    continue;
                }
                String text;
                try (InputStream is = in) {
                    text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
                try (Statement st = conn.createStatement()) {
                    for (String sql : split(text)) {
                        try {
                            st.execute(sql);
                        } catch (SQLException e) {
                            throw new SQLException(script + ": " + e.getMessage() + " in: " + sql, e);
                        }
                    }
                }
            }
        }
        TableMeta.clearCache();
    }

    // Splits on ; outside quotes, dropping -- comment lines.
    static List<String> split(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (String line : text.split("\n")) {
            if (!quoted && line.trim().startsWith("--")) {
                continue;
            }
            for (int i = 0; i < line.length(); i++) {
                char ch = line.charAt(i);
                if (ch == '\'') {
                    quoted = !quoted;
                }
                if (ch == ';' && !quoted) {
                    if (!sb.toString().trim().isEmpty()) {
                        out.add(sb.toString().trim());
                    }
                    sb.setLength(0);
                } else {
                    sb.append(ch);
                }
            }
            sb.append('\n');
        }
        if (!sb.toString().trim().isEmpty()) {
            out.add(sb.toString().trim());
        }
        return out;
    }
}

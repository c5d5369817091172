/*
 * Starts one server per JVM through ServerLauncher and then lets tests drive it over HTTP and read
 * its database. start builds a fresh temporary home and an in-memory H2 database named after it,
 * and later calls do nothing. send and get need start to have run first, because they read the
 * chosen port from the launcher. query opens its own connection through RelationalAPI, runs one
 * parameterised select and copies every row into a map before closing it.
 */
package com.me.smp.testsupport;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.launcher.ServerLauncher;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the program as the README does (ServerLauncher), on a free port, with a server home and an H2 database of
 * its own, and talks to it over HTTP and JDBC. Each test class runs in a JVM of its own (surefire reuseForks=false).
 */
public final class TestServer {

    /**
     * Stays null until start has run; once it is set, start returns at once.
     */
    private static ServerLauncher launcher;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private TestServer() {
    }

    public static synchronized void start() throws Exception {
        if (launcher != null) {
            return;
        }
        File home = Files.createTempDirectory("dlp-home").toFile();
        System.setProperty("server.home", home.getAbsolutePath());
        // The unique temp directory name also names the H2 database, so each run gets its own;
        // DB_CLOSE_DELAY=-1 keeps H2 from dropping it when the last connection closes.
        System.setProperty("db.url", "jdbc:h2:mem:" + home.getName() + ";DB_CLOSE_DELAY=-1");
        launcher = new ServerLauncher();
        // Port 0 lets the launcher take any free port, which send reads back through getPort.
        launcher.start(0);
    }

    public static File home() {
        // Before start the property can be unset, and new File(null) throws NullPointerException.
        return new File(System.getProperty("server.home"));
    }

    public static HttpResponse<String> send(String method, String path, String user, String contentType, String body) throws Exception {
        // The path is appended as given, so it must start with "/"; a null body sends no body at
        // all.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.getPort() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            // The password is the user name itself, so "admin" is sent as Basic "admin:admin".
            String credentials = user + ":" + user;
            builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (contentType != null) {
            builder.header("Content-Type", contentType);
        }
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> get(String path) throws Exception {
        // A plain GET as admin, with no content type and no body.
        return send("GET", path, "admin", null, null);
    }

    /** Rows of a query as column-name (upper case) to value maps. */
    public static List<Map<String, Object>> query(String sql, Object... params) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] binds the first ?.
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= resultSet.getMetaData().getColumnCount(); c++) {
                        // The label is the AS alias where one is given; the LinkedHashMap keeps
                        // select order, and a repeated label overwrites the earlier value.
                        row.put(resultSet.getMetaData().getColumnLabel(c), resultSet.getObject(c));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}

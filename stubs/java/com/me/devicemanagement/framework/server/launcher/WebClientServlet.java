// Stand-in of the host server framework: the web client's view, API view, filter, chart and tab endpoints.
package com.me.devicemanagement.framework.server.launcher;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.authorization.NewViewRolecheckerTransformer;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;
import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;
import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants;
import com.me.smp.dlp.api.v1.controller.DlpAPIViewController;
import com.me.smp.dlp.core.webclient.filter.DlpLiteFilterFetchValue;
import com.me.smp.dlp.server.tabcomponents.core.impl.DLPEnterpriseTabProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MultivaluedHashMap;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the host's web client does for the module: GET /views/{viewName} renders a report view from its definition
 * (dlp-views.json "views": base table, joins, columns, action, transformer) through the action's hooks and the
 * transformer; GET /api/views/{cvName} runs an API view ("apiViews") through DlpAPIViewController;
 * GET /filters/{filterName} asks DlpLiteFilterFetchValue; GET /charts/{chartName} builds a chart of dlp-charts.json
 * through its generator; GET /tabs lists the console tabs of the tab provider the user may see.
 */
public class WebClientServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(WebClientServlet.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JSONObject views = readResource("dlp-views.json");
    private final JSONObject charts = readResource("dlp-charts.json");

    /** Serves the web client's paths and registers the schedulable report views. */
    static void addTo(ServletContextHandler context) {
        WebClientServlet servlet = new WebClientServlet();
        ServletHolder holder = new ServletHolder(servlet);
        for (String path : new String[]{"/views/*", "/api/views/*", "/filters/*", "/charts/*", "/tabs"}) {
            context.addServlet(holder, path);
        }
        JSONObject viewDefs = servlet.views.getJSONObject("views");
        for (String name : viewDefs.keySet()) {
            JSONObject def = viewDefs.getJSONObject(name);
            if (def.has("viewId") && def.has("category")) {
                ScheduleReportUtil.registerView(def.getLong("viewId"), def.getInt("category"));
            }
        }
    }

    private static JSONObject readResource(String name) {
        try (InputStream in = WebClientServlet.class.getClassLoader().getResourceAsStream(name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot read " + name, ex);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath();
        String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        try {
            Object body;
            if (path.equals("/views")) {
                body = renderView(name, request);
            } else if (path.equals("/api/views")) {
                body = renderApiView(name, request);
            } else if (path.equals("/filters")) {
                body = fetchFilter(name, request);
            } else if (path.equals("/charts")) {
                body = buildChart(name);
            } else {
                body = listTabs(request);
            }
            if (body == null) {
                answer(response, HttpServletResponse.SC_NOT_FOUND, error("Not found: " + path + "/" + name));
            } else {
                answer(response, HttpServletResponse.SC_OK, body instanceof String ? (String) body : MAPPER.writeValueAsString(body));
            }
        } catch (Refused ex) {
            answer(response, HttpServletResponse.SC_FORBIDDEN, error(ex.getMessage()));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Web client request " + path + "/" + name + " failed", ex);
            answer(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error(String.valueOf(ex.getMessage())));
        }
    }

    private static String error(String message) {
        return new JSONObject().put("error", message).toString();
    }

    private static void answer(HttpServletResponse response, int status, String json) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(json);
    }

    /** A view the action or the licence refuses to show. */
    private static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    // ---- views

    private String renderView(String viewName, HttpServletRequest request) throws Exception {
        JSONObject viewDefs = views.getJSONObject("views");
        if (!viewDefs.has(viewName)) {
            return null;
        }
        JSONObject def = viewDefs.getJSONObject(viewName);
        ViewContext viewCtx = new ViewContext(viewName, request);
        viewCtx.setViewQuery(buildQuery(def));
        DCViewRetrieverAction action = def.has("action")
                ? (DCViewRetrieverAction) Class.forName(def.getString("action")).getDeclaredConstructor().newInstance()
                : new DCViewRetrieverAction();
        SelectQuery query;
        try {
            query = action.getViewQuery(viewCtx);
        } catch (RuntimeException ex) {
            // the actions rethrow a refused custom-group access this way
            throw new Refused(ex.getMessage());
        }
        if (query != null && query.getGroupByClause() == null) {
            // the tables the action joined give their defined columns too
            selectDefinedColumns(def, query);
        }
        NewViewRolecheckerTransformer transformer = def.has("transformer")
                ? (NewViewRolecheckerTransformer) Class.forName(def.getString("transformer")).getDeclaredConstructor().newInstance()
                : new NewViewRolecheckerTransformer();
        List<String> shown = new ArrayList<>();
        for (Object o : def.getJSONArray("columns")) {
            JSONObject col = (JSONObject) o;
            TransformerContext colCtx = new TransformerContext(viewCtx, col.getString("name"), null, null);
            colCtx.setRequiredRoles(col.optString("roles", null));
            if (transformer.isColumnRenderable(colCtx)) {
                shown.add(col.getString("name"));
            }
        }
        JSONArray rows = new JSONArray();
        if (query != null) {
            for (Map<String, Object> row : runQuery(query)) {
                JSONObject rendered = new JSONObject();
                JSONObject payloads = new JSONObject();
                for (String column : shown) {
                    Object value = new TransformerContext(viewCtx, column, null, row).getAssociatedPropertyValue(column);
                    TransformerContext cell = new TransformerContext(viewCtx, column, value, row);
                    transformer.renderCell(cell);
                    Object shownValue = cell.getRenderedAttributes().get("VALUE");
                    rendered.put(column, shownValue == null ? JSONObject.NULL : shownValue);
                    if (cell.getRenderedAttributes().get("PAYLOAD") != null) {
                        payloads.put(column, cell.getRenderedAttributes().get("PAYLOAD"));
                    }
                }
                if (!payloads.isEmpty()) {
                    rendered.put("PAYLOAD", payloads);
                }
                rows.put(rendered);
            }
        }
        return new JSONObject().put("view", viewName).put("columns", new JSONArray(shown)).put("rows", rows).toString();
    }

    /**
     * The query of a definition: its base table ("table", optional "alias"), its joins ("from", "to", optional
     * "toAlias", "fromColumns", "toColumns", "type" inner|left) and every column named "Table.COLUMN" of one of its
     * tables; other column names are shown from what the action selects.
     */
    static SelectQuery buildQuery(JSONObject def) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(def.getString("table"), def.optString("alias", null)));
        JSONArray joins = def.optJSONArray("joins");
        for (int i = 0; joins != null && i < joins.length(); i++) {
            JSONObject j = joins.getJSONObject(i);
            Table to = Table.getTable(j.getString("to"), j.optString("toAlias", null));
            query.addJoin(new Join(Table.getTable(j.getString("from")), to, toStrings(j.getJSONArray("fromColumns")),
                    toStrings(j.getJSONArray("toColumns")), "left".equals(j.optString("type")) ? Join.LEFT_JOIN : Join.INNER_JOIN));
        }
        selectDefinedColumns(def, query);
        return query;
    }

    /** Selects each defined "Table.COLUMN" of a table the query holds, unless it is selected already. */
    private static void selectDefinedColumns(JSONObject def, SelectQuery query) {
        List<String> aliases = new ArrayList<>();
        for (Object table : query.getTableList()) {
            aliases.add(((Table) table).getTableAlias().toUpperCase());
        }
        for (Object o : def.getJSONArray("columns")) {
            String name = ((JSONObject) o).getString("name");
            int dot = name.indexOf('.');
            if (dot <= 0 || !aliases.contains(name.substring(0, dot).toUpperCase())) {
                continue;
            }
            Column column = Column.getColumn(name.substring(0, dot), name.substring(dot + 1));
            if (!query.getSelectColumns().contains(column)) {
                query.addSelectColumn(column);
            }
        }
    }

    private static String[] toStrings(JSONArray array) {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }

    /** Rows keyed by column alias, or "Table.COLUMN" for a column without one. */
    private static List<Map<String, Object>> runQuery(SelectQuery query) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(query, conn)) {
            List<Column> columns = dataSet.getColumns();
            while (dataSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    Column c = columns.get(i);
                    String key = c.getColumnAlias() != null ? c.getColumnAlias()
                            : c.getFunction() != null ? c.getFunction()
                            : c.getTableAlias() != null ? c.getTableAlias() + "." + c.getColumnName() : c.getColumnName();
                    row.put(key, dataSet.getValue(i + 1));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    // ---- API views

    private String renderApiView(String cvName, HttpServletRequest request) throws Exception {
        JSONObject viewDefs = views.getJSONObject("apiViews");
        if (!viewDefs.has(cvName)) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            params.put(e.getKey(), e.getValue()[0]);
        }
        RequestMapper.Entity.Request req = new RequestMapper.Entity.Request(new RequestMapper.Entity.Request.ViewConfiguration(cvName));
        SelectQuery query = new DlpAPIViewController().getViewQuery(buildQuery(viewDefs.getJSONObject(cvName)), new APIRequest(req, params));
        JSONArray rows = new JSONArray();
        for (Map<String, Object> row : runQuery(query)) {
            JSONObject json = new JSONObject();
            row.forEach((k, v) -> json.put(k, v == null ? JSONObject.NULL : v));
            rows.put(json);
        }
        return new JSONObject().put("view", cvName).put("rows", rows).toString();
    }

    // ---- filters, charts, tabs

    private LiteFilter fetchFilter(String filterName, HttpServletRequest request) {
        MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            for (String value : e.getValue()) {
                params.add(e.getKey(), value);
            }
        }
        return new DlpLiteFilterFetchValue().fetchValuesForFilter(filterName, (DCUser) request.getUserPrincipal(), params);
    }

    private String buildChart(String chartName) throws Exception {
        if (!charts.has(chartName)) {
            return null;
        }
        JSONObject def = charts.getJSONObject(chartName);
        Properties chartProps = new Properties();
        for (String key : def.keySet()) {
            if (!key.equals("implClass")) {
                chartProps.put(key, def.get(key));
            }
        }
        chartProps.put("chartName", chartName);
        ZohoChartJSONGeneratorImpl generator = (ZohoChartJSONGeneratorImpl) Class.forName(def.getString("implClass"))
                .getDeclaredConstructor().newInstance();
        generator.initialiseZohoChartJSONGenerator(chartProps);
        return generator.constructChartData().toJSONString();
    }

    /** The provider's tabs whose roles the user holds; refused on an edition the provider does not serve. */
    private List<Map<String, Object>> listTabs(HttpServletRequest request) throws Exception {
        List<Map<ServerAPIConstants.TabAttribute, Object>> tabs;
        try {
            tabs = new DLPEnterpriseTabProvider().getProductSpecificTabComponents();
        } catch (IllegalStateException | NullPointerException ex) {
            throw new Refused("No console tabs for this edition: " + ex.getMessage());
        }
        List<Map<String, Object>> shown = new ArrayList<>();
        for (Map<ServerAPIConstants.TabAttribute, Object> tab : tabs) {
            Object roles = tab.get(ServerAPIConstants.TabAttribute.roles);
            boolean allowed = roles == null || roles.toString().isEmpty();
            for (String role : roles == null ? new String[0] : roles.toString().split(",")) {
                allowed |= request.isUserInRole(role.trim());
            }
            if (allowed) {
                Map<String, Object> json = new LinkedHashMap<>();
                tab.forEach((k, v) -> json.put(k.name(), v));
                shown.add(json);
            }
        }
        return shown;
    }
}

/*
 * Builds chart points for the dashboard charts. getChartData picks a data source by chart name,
 * gets an ordered map of label to count from it, and turns each entry into a two-element list. The
 * content distribution comes from DlpDashboardDataUtil's per-class counts, sorted and capped. The
 * event count runs that utility's query and folds its rows into localized boundary labels.
 * Insertion-ordered maps keep the order each source produced, and any exception is logged while
 * the points collected so far are returned.
 */
package com.me.smp.dlp.core.dashboard;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.zohoCharts.GraphDataProducer;
import com.me.smp.dlp.core.constants.DlpFalsePositiveConstants;
import com.me.smp.dlp.core.constants.DlpGraphConstants;
import com.me.smp.dlp.core.util.DlpDashboardDataUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;


/*
 * Produces the data of the DLP dashboard charts: one [label, value] pair per slice or bar.
 * The chart definitions name this class as their generatorClass.
 */
public class DlpGraphDataProducerImpl implements GraphDataProducer {

    /**
     * Also serves as the logger name, so this class's log records appear under its fully qualified
     * name.
     */
    public static String sourceClass = DlpGraphDataProducerImpl.class.getName();
    private static final Logger LOGGER = Logger.getLogger(sourceClass);

    public DlpGraphDataProducerImpl() {
    }

    /**
     * Returns the [label, value] pairs of the named chart; a chart this class has no data for, or
     * a failure, gives an empty array.
     */
    @Override
    public List<List<Object>> getChartData(String chartName, Map<String, Object> parameterMap) {
        List<List<Object>> chartData = new ArrayList<>();
        try {
            // Stays null for an unknown chart name, which skips the loop and returns the empty
            // list.
            Map<String, Long> values = null;
            // Names compare case-insensitively, and the main and security dashboard variants share
            // one data source.
            if (DlpGraphConstants.SENSITIVE_CONTENT_DISTRIBUTION.equalsIgnoreCase(chartName)
                    || DlpGraphConstants.SENSITIVE_CONTENT_DISTRIBUTION_SEC_DASHBOARD.equalsIgnoreCase(chartName)) {
                values = getSensitiveContentDistribution();
            } else if (DlpGraphConstants.DLP_SENSITIVE_EVENTS_COUNT.equalsIgnoreCase(chartName)) {
                values = getSensitiveEventsCount();
            }
            if (values != null) {
                for (Map.Entry<String, Long> entry : values.entrySet()) {
                    List<Object> point = new ArrayList<>();
                    point.add(entry.getKey());
                    point.add(entry.getValue());
                    chartData.add(point);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in DlpGraphDataProducerImpl-getChartData for " + chartName, e);
        }
        return chartData;
    }

    /**
     * File count per data class, largest first. The pie has PIE_CHART_COLOR_MAP_SIZE colours, so
     * only that many classes are shown.
     */
    private Map<String, Long> getSensitiveContentDistribution() {
        Map<String, Long> distribution = new LinkedHashMap<>();
        HashMap<String, Long> classCounts = DlpDashboardDataUtil.getInstance().getSensitiveContentDistributionData();
        if (classCounts == null) {
            return distribution;
        }
        List<Map.Entry<String, Long>> entries = new ArrayList<>(classCounts.entrySet());
        // Sorts by count, descending; for example {A=3, B=7, C=5} becomes B, C, A. A null count
        // would throw NullPointerException on unboxing, which getChartData catches, so the chart
        // comes back empty.
        entries.sort((o1, o2) -> Long.compare(o2.getValue(), o1.getValue()));
        for (Map.Entry<String, Long> entry : entries) {
            // Checked before each put, so the map never grows past the palette size; with a limit
            // of 3 and counts B=7, C=5, A=3, D=1, D is dropped.
            if (distribution.size() == DlpGraphConstants.PIE_CHART_COLOR_MAP_SIZE) {
                break;
            }
            distribution.put(entry.getKey(), entry.getValue());
        }
        return distribution;
    }

    /**
     * Sensitive event count per boundary, in boundary type order. Network and USB printers are
     * shown together as printing.
     */
    private Map<String, Long> getSensitiveEventsCount() throws Exception {
        Map<String, Long> eventCounts = new LinkedHashMap<>();
        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection conn = relapi.getConnection();
                DataSet dataSet = relapi.executeQuery(DlpDashboardDataUtil.getInstance().getSensitiveEventsCountSQ(), conn)) {
            while (dataSet.next()) {
                String label = getBoundaryLabel((Long) dataSet.getValue("BOUNDARY_TYPE"));
                // Read through Number so the count is accepted whatever numeric type the result
                // set returns for that column.
                Long count = ((Number) dataSet.getValue("EVENT_COUNT")).longValue();
                // merge adds up rows that map to one label; for example, network printer 4 and USB
                // printer 6 give a single print entry of 10, placed where that label first
                // appeared.
                eventCounts.merge(label, count, Long::sum);
            }
        }
        return eventCounts;
    }

    private String getBoundaryLabel(Long boundaryType) {
        if (DlpFalsePositiveConstants.CB_WEB_DOMAIN_ID.equals(boundaryType)) {
            return I18N.getMsg("smp.dlp.file.upload");
        } else if (DlpFalsePositiveConstants.CB_DEVICE_ID.equals(boundaryType)) {
            return I18N.getMsg("smp.dlp.file.transfer");
        } else if (DlpFalsePositiveConstants.CB_NET_PRINTER_ID.equals(boundaryType)
                || DlpFalsePositiveConstants.CB_USB_PRINTER_ID.equals(boundaryType)) {
            return I18N.getMsg("smp.dlp.file.print");
        } else if (DlpFalsePositiveConstants.CB_EMAIL_ID.equals(boundaryType)) {
            return I18N.getMsg("smp.dlp.email.upload");
        } else if (DlpFalsePositiveConstants.CB_ENTERPRISE_APP_ID.equals(boundaryType)) {
            return I18N.getMsg("smp.dlp.file.access");
        }
        // An unmapped type is shown as its number, and a null type as the text null, rather than
        // being dropped.
        return String.valueOf(boundaryType);
    }
}

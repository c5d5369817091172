// Stand-in of the host server framework: builds the JSON a dashboard chart is drawn from, with data from the chart's producer.
package com.me.devicemanagement.framework.webclient.zohoCharts;

import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class ZohoChartJSONGeneratorImpl {

    private static final Logger LOGGER = Logger.getLogger(ZohoChartJSONGeneratorImpl.class.getName());

    protected Properties zohoChartProps = new Properties();
    protected String chartName;
    protected String graphType;
    protected String generatorClass;
    protected String xmlFileName;
    protected HashMap<String, Object> parameterMap = new HashMap<>();
    private GraphDataProducer dataProducer;
    private JSONArray chartValues;

    /**
     * Reads the chart definition: chartName, graphType (bar, pie, ...; default bar),
     * generatorClass (a GraphDataProducer with a public no-arg constructor), xmlFileName,
     * chartTitle / xAxisLabel / yAxisLabel (message keys). Every property stays readable through
     * zohoChartProps. A producer that cannot be made leaves the chart without data.
     */
    public void initialiseZohoChartJSONGenerator(Properties chartProps) {
        zohoChartProps = chartProps != null ? chartProps : new Properties();
        chartName = zohoChartProps.getProperty("chartName");
        graphType = zohoChartProps.getProperty("graphType", "bar");
        generatorClass = zohoChartProps.getProperty("generatorClass");
        xmlFileName = zohoChartProps.getProperty("xmlFileName");
        parameterMap = new HashMap<>();
        parameterMap.put("chartName", chartName);
        chartValues = null;
        dataProducer = null;
        if (generatorClass != null) {
            try {
                Object producer = Class.forName(generatorClass).getDeclaredConstructor().newInstance();
                if (producer instanceof GraphDataProducer) {
                    dataProducer = (GraphDataProducer) producer;
                } else {
                    LOGGER.log(Level.WARNING, "{0} is not a GraphDataProducer; chart {1} has no data", new Object[]{generatorClass, chartName});
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while creating the data producer of chart " + chartName, ex);
            }
        }
    }

    /**
     * The whole chart: "metadata", "seriesdata", "canvas", "chart" (axes) and "legend".
     */
    public JSONObject constructChartData() {
        String xAxisLabel = getLabel("xAxisLabel");
        String yAxisLabel = getLabel("yAxisLabel");
        JSONObject chartData = new JSONObject();
        chartData.put("metadata", constructMetaData(xAxisLabel, yAxisLabel));
        chartData.put("seriesdata", constructSeriesData());
        chartData.put("canvas", constructCanvasData());

        JSONObject xAxis = new JSONObject();
        xAxis.put("label", axisLabel(xAxisLabel));
        JSONObject yAxis = new JSONObject();
        yAxis.put("label", axisLabel(yAxisLabel));
        JSONArray yAxisArray = new JSONArray();
        yAxisArray.add(yAxis);
        JSONObject axes = new JSONObject();
        axes.put("xaxis", xAxis);
        axes.put("yaxis", yAxisArray);
        JSONObject chart = new JSONObject();
        chart.put("axes", axes);
        chartData.put("chart", chart);

        chartData.put("legend", constructLegendJSON(chartName));
        return chartData;
    }

    public JSONObject constructCanvasData() {
        JSONObject title = new JSONObject();
        title.put("text", getChartTitle());
        title.put("show", Boolean.TRUE);
        JSONObject canvas = new JSONObject();
        canvas.put("title", title);
        return canvas;
    }

    /**
     * The producer's rows, each a JSONArray [label, value, ...]; asked once per generator.
     */
    public JSONArray constructChartValues() {
        if (chartValues == null) {
            chartValues = new JSONArray();
            if (dataProducer != null) {
                try {
                    List<List<Object>> rows = dataProducer.getChartData(chartName, parameterMap);
                    if (rows != null) {
                        for (List<Object> row : rows) {
                            JSONArray jsonRow = new JSONArray();
                            jsonRow.addAll(row);
                            chartValues.add(jsonRow);
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while fetching the data of chart " + chartName, ex);
                }
            }
        }
        return chartValues;
    }

    /** The text of the chartTitle key, or the chart name when there is none. */
    public String getChartTitle() {
        String titleKey = zohoChartProps.getProperty("chartTitle");
        return titleKey != null ? I18N.getMsg(titleKey) : chartName;
    }

    /**
     * "columns": the label column (dataindex 0) then one numeric column per value of the widest
     * row (at least one); "axes": x = column 0, y = column 1, tooltip = label and first value.
     */
    public JSONObject constructMetaData(String xAxisLabel, String yAxisLabel) {
        int width = 2;
        for (Object row : constructChartValues()) {
            width = Math.max(width, ((JSONArray) row).size());
        }
        JSONArray columns = new JSONArray();
        for (int index = 0; index < width; index++) {
            JSONObject column = new JSONObject();
            column.put("dataindex", Integer.valueOf(index));
            column.put("columnname", index == 0 ? xAxisLabel : (index == 1 ? yAxisLabel : "value" + index));
            column.put("datatype", index == 0 ? "ordinal" : "numeric");
            columns.add(column);
        }
        JSONArray xColumns = new JSONArray();
        xColumns.add(Integer.valueOf(0));
        JSONArray yColumn = new JSONArray();
        yColumn.add(Integer.valueOf(1));
        JSONArray yColumns = new JSONArray();
        yColumns.add(yColumn);
        JSONArray tooltip = new JSONArray();
        tooltip.add("{{val(0)}}");
        tooltip.add("{{val(1)}}");
        JSONObject axes = new JSONObject();
        axes.put("x", xColumns);
        axes.put("y", yColumns);
        axes.put("tooltip", tooltip);

        JSONObject metaData = new JSONObject();
        metaData.put("columns", columns);
        metaData.put("axes", axes);
        return metaData;
    }

    /** "chartdata": one series of the graph type holding every row. */
    public JSONObject constructSeriesData() {
        JSONObject series = new JSONObject();
        series.put("type", graphType);
        series.put("data", constructChartValues());
        JSONArray chartDataArray = new JSONArray();
        chartDataArray.add(series);
        JSONObject seriesData = new JSONObject();
        seriesData.put("chartdata", chartDataArray);
        return seriesData;
    }

    /** The legend is shown when the chart has rows. */
    protected JSONObject constructLegendJSON(String chartName) {
        JSONObject legend = new JSONObject();
        legend.put("enabled", Boolean.valueOf(!constructChartValues().isEmpty()));
        return legend;
    }

    private String getLabel(String key) {
        String labelKey = zohoChartProps.getProperty(key);
        return labelKey != null ? I18N.getMsg(labelKey) : "";
    }

    private JSONObject axisLabel(String text) {
        JSONObject label = new JSONObject();
        label.put("show", Boolean.TRUE);
        label.put("text", text);
        return label;
    }
}

/*
 * Restyles DLP dashboard charts on top of the parent chart JSON generator.
 * initialiseZohoChartJSONGenerator runs the parent setup and then builds a graph data producer
 * from the inherited generatorClass. constructChartData takes the parent's chart JSON and, keyed
 * on graphType and chartName, adds plot options, colors and axis changes, then a right-side legend
 * and a no-data message. constructMetaData reorders bar columns and sets pie label templates. The
 * remaining overrides delegate to the parent.
 */
package com.me.smp.dlp.core.dashboard;

import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/*
 * Builds the chart JSON for the DLP dashboard charts.
 */
public  class DlpChartJSONGeneratorImpl extends ZohoChartJSONGeneratorImpl {
	
	public static String	sourceClass		= DlpChartJSONGeneratorImpl.class.getName();
	private static final Logger LOGGER = Logger.getLogger(sourceClass);
	protected DlpGraphDataProducerImpl dlpGraphDataProducer;

	@Override
	public void initialiseZohoChartJSONGenerator(Properties chartProps) {
		try {
			super.initialiseZohoChartJSONGenerator(chartProps);
			// If the class named by generatorClass is not a DlpGraphDataProducerImpl, the cast
			// throws. The catch logs it and leaves dlpGraphDataProducer null, while the parent
			// setup above is kept.
			dlpGraphDataProducer = (DlpGraphDataProducerImpl) Class.forName(generatorClass).newInstance();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in DlpChartJSONGeneratorImpl-initialiseZohoChartJSONGenerator", e);
		}
	}

	@Override
	public JSONObject constructChartData() {
		String sourceMethod = "constructChartData";

		JSONObject chartData = super.constructChartData();
		JSONObject chartObj = (JSONObject) chartData.get("chart");

		// Click and double-click point at a handler named redirectToURL. Both branches attach this
		// object, and the bar branch also adds an init handler.
		JSONObject eventObj = new JSONObject();
		eventObj.put("click", "redirectToURL");
		eventObj.put("doubleclick", "redirectToURL");
		// There are three cases. Bar charts other than dlp_sensitive_events_count get styled bars.
		// Pie charts and that one bar chart get pie options. Any other type keeps the parent's
		// chart, apart from the legend and no-data text added at the end.
		if (this.graphType.equalsIgnoreCase("bar")
				&& !this.chartName.equalsIgnoreCase("dlp_sensitive_events_count")) {
			JSONObject plotObj = new JSONObject();
			JSONObject plotOptionObj = new JSONObject();
			JSONObject barObj = new JSONObject();
			eventObj.put("init", "TickAlignLeft");
			plotObj.put("events", eventObj);

			// Only the first series is recolored. If the parent's seriesdata lacks a non-empty
			// chartdata array, this throws, since the method has no catch.
			JSONObject SeriesData = (JSONObject) chartData.get("seriesdata");
			JSONArray seriesChartData = (JSONArray) SeriesData.get("chartdata");
			JSONObject colorData = (JSONObject) seriesChartData.get(0);
			// top_verified_products gets #00c6e4 with a #dcf9fb label box below. Every other chart
			// in this branch gets #EFC449 with #f9e8b9.
			colorData.put("color", (this.chartName.equalsIgnoreCase("top_verified_products") ? "#00c6e4" : "#EFC449"));

			barObj.put("maxBandWidth",
					Integer.valueOf(7));

			JSONObject dataLabelFixedTopObj = new JSONObject();
			dataLabelFixedTopObj.put("fontSize",
					Integer.valueOf(10));
			dataLabelFixedTopObj.put("show",
					Boolean.valueOf(true));
			dataLabelFixedTopObj.put("labelPos", "fixedTop");
			dataLabelFixedTopObj.put("padding",
					Integer.valueOf(10));
			// The template refers to data index 1, the same index constructMetaData gives to the
			// column it moves to the end.
			dataLabelFixedTopObj.put("showAs", "{{val(1)}}");
			barObj.put("datalabels", dataLabelFixedTopObj);

			JSONObject levelMarker = new JSONObject();
			levelMarker.put("enabled", Boolean.valueOf(true));
			levelMarker.put("dataindex",
					Integer.valueOf(2));

			JSONObject border = new JSONObject();
			border.put("show",
					Boolean.valueOf(true));
			border.put("radius",
					Integer.valueOf(4));
			barObj.put("border", border);
			barObj.put("levelMarker", levelMarker);
			plotOptionObj.put("bar", barObj);
			plotObj.put("plotoptions", plotOptionObj);

			// The axes are rotated, the first y axis is hidden, and the x axis is reversed with
			// its line and labels hidden. The parent JSON must already hold axes, yaxis[0], xaxis
			// and xaxis.label.
			JSONObject axesObj = (JSONObject) chartObj.get("axes");
			axesObj.put("rotated",
					Boolean.valueOf(true));
			JSONArray yAxisArray = (JSONArray) axesObj.get("yaxis");
			JSONObject showObject = (JSONObject) yAxisArray.get(0);

			showObject.put("show",
					Boolean.valueOf(false));

			JSONObject xAxisObj = (JSONObject) axesObj.get("xaxis");
			xAxisObj.put("reversed",
					Boolean.valueOf(true));

			JSONObject axisLineObj = new JSONObject();
			axisLineObj.put("show",
					Boolean.valueOf(false));
			xAxisObj.put("axisline", axisLineObj);

			JSONObject xAxisLabelObj = (JSONObject) xAxisObj.get("label");
			xAxisLabelObj.put("show",
					Boolean.valueOf(false));

			JSONObject dataLabels = new JSONObject();

			JSONObject boundBox = new JSONObject();
			boundBox.put("show",
					Boolean.valueOf(true));
			String boundBoxColor = this.chartName.equalsIgnoreCase("top_verified_products") ? "#dcf9fb" : "#f9e8b9";
			boundBox.put("strokeColor", boundBoxColor);
			boundBox.put("fillColor", boundBoxColor);
			boundBox.put("padding",
					Integer.valueOf(7));
			boundBox.put("radius",
					Integer.valueOf(5));
			dataLabels.put("boundBox", boundBox);
			plotObj.put("datalabels", dataLabels);

			chartObj.put("plot", plotObj);
		} else if ((this.graphType.equalsIgnoreCase("pie"))
				|| ((this.graphType.equalsIgnoreCase("bar"))
						&& (this.chartName.equalsIgnoreCase("dlp_sensitive_events_count")))) {
			// The dlp_sensitive_events_count bar chart also lands here. It gets the pie options
			// plus an inner label and a maxBandWidth taken from zohoChartProps.
			JSONObject plotObj = new JSONObject();

			JSONObject plotOptionObj = new JSONObject();

			JSONObject pieInnerLabelObj = new JSONObject();
			JSONObject dataLabelObj = new JSONObject();
			JSONObject pieObj = new JSONObject();
			JSONObject barObj = new JSONObject();

			pieInnerLabelObj.put("show", zohoChartProps.get("plotPieInnerLableShow"));
			pieInnerLabelObj.put("showAs", zohoChartProps.get("plotPieInnerLableShowAs"));
			pieInnerLabelObj.put("fontSize", zohoChartProps.get("plotPieInnerLableFont"));

			dataLabelObj.put("type", zohoChartProps.get("plotPieDataLableType"));
			if (this.graphType.equalsIgnoreCase("bar")) {
				dataLabelObj.put("innerLabel", pieInnerLabelObj);
				barObj.put("maxBandWidth", this.zohoChartProps.get("PlotMaxBandwidth"));
				plotOptionObj.put("bar", barObj);
			}
			dataLabelObj.put("showAs", zohoChartProps.get("plotPieDataLableShowAs"));
			// Outer data labels are always hidden, whatever plotPieDataLableType says.
			dataLabelObj.put("show",
					Boolean.valueOf(false));
			dataLabelObj.put("fontSize", zohoChartProps.get("plotPieDataLableFont"));

			pieObj.put("datalabels", dataLabelObj);
			// Only sensitive_content_distribution_sec_dash reads its radii from zohoChartProps.
			// Every other chart here gets a fixed 60 and an inner radius of 40%.
			if (this.chartName.equalsIgnoreCase("sensitive_content_distribution_sec_dash")) {
				pieObj.put("maxRadius", zohoChartProps.get("plotPieMaxRadius"));
				pieObj.put("innerRadius", zohoChartProps.get("PlotPieInnerRadius"));
			} else {
				pieObj.put("maxRadius", "60");
				pieObj.put("innerRadius", "40%");
			}

			plotOptionObj.put("pie", pieObj);
			plotObj.put("plotoptions", plotOptionObj);

			plotObj.put("events", eventObj);
			chartObj.put("plot", plotObj);

			JSONObject axesObj = (JSONObject) chartObj.get("axes");

			JSONArray yAxisArray = (JSONArray) axesObj.get("yaxis");
			JSONObject yAxisLineObj = (JSONObject) yAxisArray.get(0);

			JSONObject axisLineObj = new JSONObject();
			axisLineObj.put("show",
					Boolean.valueOf(false));
			yAxisLineObj.put("axisline", axisLineObj);
		}

		// The following steps apply to every graph type, including unmatched ones: a vertical
		// legend on the right at most 180 wide, and no-data text from zohoChartProps.
		chartData.put("chart", chartObj);

		JSONObject jsonObjectLegend = constructLegendJSON(this.chartName);
		jsonObjectLegend.put("layout", "vertical");
		jsonObjectLegend.put("hAlign", "right");
		jsonObjectLegend.put("vAlign", "center");
		jsonObjectLegend.put("maxWidth", Integer.valueOf(180));
		chartData.put("legend", jsonObjectLegend);

		JSONObject noDataHandler = new JSONObject();
		noDataHandler.put("text", zohoChartProps.get("nodataHandlerText"));
		noDataHandler.put("fontSize", zohoChartProps.get("nodataHandlerFontSize"));
		chartData.put("noDataHandler", noDataHandler);

		return chartData;
	}

	@Override
	public JSONObject constructCanvasData() {
		JSONObject canvasData = super.constructCanvasData();
		return canvasData;
	}

	@Override
	public JSONArray constructChartValues() {
		return super.constructChartValues();
	}

	@Override
	public String getChartTitle() {
		return super.getChartTitle();
	}

	/**
	 * For bar charts, the column at index 1 gets dataindex 1, is removed and is appended last, so
	 * [a, b, c] becomes [a, c, b], while two columns keep their order. XML_NAME is also stored in
	 * parameterMap. Pie charts with the two names below get label templates.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public JSONObject constructMetaData(String xAxisLabel, String yAxisLabel) {
		String sourceMethod = "constructMetaData";
		LOGGER.log(Level.INFO, "{0} {1} In DlpChartJSONGeneratorImpl-constructMetaData",
				new Object[] { sourceClass, sourceMethod });
		try {
			if (this.graphType.equalsIgnoreCase("bar")) {
				JSONObject MetaData = super.constructMetaData(xAxisLabel, yAxisLabel);
				JSONArray columns = (JSONArray) MetaData.get("columns");
				JSONObject resCol = (JSONObject) columns.get(1);
				resCol.put("dataindex", Integer.valueOf(1));
				this.parameterMap.put("XML_NAME", this.xmlFileName);
				((JSONArray) MetaData.get("columns")).remove(1);
				((JSONArray) MetaData.get("columns")).add(resCol);

				return MetaData;
			}
			if (this.graphType.equalsIgnoreCase("pie")) {
				JSONObject MetaData = super.constructMetaData(xAxisLabel, yAxisLabel);

				JSONObject axes = (JSONObject) MetaData.get("axes");
				JSONArray LabelArray = new JSONArray();

				if (this.chartName.equals("sensitive_content_distribution")) {
					JSONArray tooltip = (JSONArray) axes.get("tooltip");
					// This drops the second tooltip entry and labels slices by percentage. Names
					// here are compared case-sensitively, unlike in constructChartData.
					tooltip.remove(1);
					axes.put("tooltip", tooltip);

					LabelArray.add("{{per(1)}}");
					axes.put("label", LabelArray);
					MetaData.put("axes", axes);
					return MetaData;
				}
				if (this.chartName.equals("sensitive_file_override")) {
					LabelArray.add("{{val(1)}}");
					axes.put("label", LabelArray);
					MetaData.put("axes", axes);
					return MetaData;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"{0} {1} Exception in ZohoChartJSONGeneratorImpl-constructMetaData {2}",
					new Object[] { sourceClass, sourceMethod, e });
		}

		// Other pies, other types and caught exceptions reach this line. It rebuilds the metadata
		// from the parent, discarding local edits but not the parameterMap entry.
		return super.constructMetaData(xAxisLabel, yAxisLabel);
	}

	@Override
	public JSONObject constructSeriesData() {
		String sourceMethod = "constructSeriesData";
		LOGGER.log(Level.INFO, "{0} {1} In DlpChartJSONGeneratorImpl-constructSeriesData",
				new Object[] { sourceClass, sourceMethod });

		return super.constructSeriesData();
	}
}

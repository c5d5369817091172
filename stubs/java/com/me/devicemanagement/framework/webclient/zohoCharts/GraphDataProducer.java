// Stand-in of the host server framework: the data source of a dashboard chart, named by the chart's generatorClass.
package com.me.devicemanagement.framework.webclient.zohoCharts;

import java.util.List;
import java.util.Map;

public interface GraphDataProducer {

    /**
     * Rows of the chart in display order: the first entry of a row is its label, the following
     * entries its values, e.g. ["Laptop-12", 14]. parameterMap holds "chartName" and the chart's
     * request parameters.
     */
    List<List<Object>> getChartData(String chartName, Map<String, Object> parameterMap) throws Exception;
}

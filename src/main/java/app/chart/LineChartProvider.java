/*
 * Declares one source of line chart data: implementers return a LineChartData when asked.
 */
package app.chart;

import chartdata.LineChartData;

public interface LineChartProvider {
    LineChartData getLineChartData();
}

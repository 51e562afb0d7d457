/*
 * Declares one source of pie chart data: implementers return a PieChartData when asked.
 */
package app.chart;

import chartdata.PieChartData;

public interface PieChartProvider {
    PieChartData getPieChartData();
}

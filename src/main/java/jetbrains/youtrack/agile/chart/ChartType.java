package jetbrains.youtrack.agile.chart;

/**
 * The charts of a sprint; the names are those of the URLs.
 */
public enum ChartType {
  burndown(),
  cumulativeFlow();

  ChartType() {
  }

  public boolean is(ChartType type) {
    return this == type;
  }
}

package eu.wellatia.sidip.model;

/**
 * The identifier for data source
 */
public enum Source {
  /**
   * Names whether data came from a train or a station.
   */
  TRAIN,
  STATION
}

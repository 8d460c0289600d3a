/*
 * Holds a train, a station and a distance as one mutable value, with null-safe equality over all
 * three fields so alarms can be compared or used as hash keys.
 */
package eu.wellatia.sidip.model;

public class Alarm {
  private Train train;
  private Station station;
  private Double distance;

  public Alarm(Train train, Station station, Double distance) {
    this.train = train;
    this.station = station;
    this.distance = distance;
  }

  public Train getTrain() {
    return train;
  }

  public void setTrain(Train train) {
    this.train = train;
  }

  public Station getStation() {
    return station;
  }

  public void setStation(Station station) {
    this.station = station;
  }

  public Double getDistance() {
    return distance;
  }

  public void setDistance(Double distance) {
    this.distance = distance;
  }

  /**
   * Two alarms are equal when train, station and distance each match or are both null; trains
   * match through Train.equals, which compares only ids.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Alarm alarm = (Alarm) o;

    if (train != null ? !train.equals(alarm.train) : alarm.train != null) return false;
    if (station != null ? !station.equals(alarm.station) : alarm.station != null) return false;
    return !(distance != null ? !distance.equals(alarm.distance) : alarm.distance != null);

  }

  @Override
  public int hashCode() {
    // Folds the hashes as ((t*31)+s)*31+d, with 0 for a null field, so equal alarms always get
    // equal hashes.
    int result = train != null ? train.hashCode() : 0;
    result = 31 * result + (station != null ? station.hashCode() : 0);
    result = 31 * result + (distance != null ? distance.hashCode() : 0);
    return result;
  }
}

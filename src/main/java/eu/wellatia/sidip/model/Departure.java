/*
 * One run between two stations for a train, parsed from short JSON keys that give only ids. The
 * matching Station and Train objects carry no Gson annotations and are set through the setters.
 * equals and hashCode use only the departure time and the two station ids, so entries that differ
 * only in delay, visited, scheduled or train count as one.
 */
package eu.wellatia.sidip.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.LocalDateTime;

public class Departure {
  /**
   * Plain int codes; nothing in this class reads them.
   */
  public static final int FINISHED = 0;
  public static final int ACTIVE = 1;
  public static final int SCHEDULED = 2;
  @SerializedName("de") @Expose private LocalDateTime departure;
  /**
   * Boxed, so a missing key leaves it null rather than 0.
   */
  @SerializedName("dl") @Expose private Integer delay;
  /**
   * Primitive, so a missing key leaves it false; the same holds for scheduled.
   */
  @SerializedName("vi") @Expose private boolean visited;
  @SerializedName("sc") @Expose private boolean scheduled;
  @SerializedName("sf") @Expose private Long idStationFrom;
  @SerializedName("st") @Expose private Long idStationTo;
  @SerializedName("tr") @Expose private Long idTrain;
  private Station stationFrom;
  private Station stationTo;
  private Train train;

  public LocalDateTime getDeparture() {
    return departure;
  }

  public Integer getDelay() {
    return delay;
  }

  public Long getIdStationFrom() {
    return idStationFrom;
  }

  public Long getIdStationTo() {
    return idStationTo;
  }

  public Station getStationFrom() {
    return stationFrom;
  }

  public void setStationFrom(Station stationFrom) {
    this.stationFrom = stationFrom;
  }

  public Station getStationTo() {
    return stationTo;
  }

  public void setStationTo(Station stationTo) {
    this.stationTo = stationTo;
  }

  public boolean isVisited() {
    return visited;
  }

  public boolean isScheduled() {
    return scheduled;
  }

  public Long getIdTrain() {
    return idTrain;
  }

  public Train getTrain() {
    return train;
  }

  public void setTrain(Train train) {
    this.train = train;
  }

  /**
   * Null-safe on each compared field: two nulls match, while a null and a value do not.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Departure departure1 = (Departure) o;

    if (departure != null ? !departure.equals(departure1.departure)
        : departure1.departure != null) return false;
    if (idStationFrom != null ? !idStationFrom.equals(departure1.idStationFrom)
        : departure1.idStationFrom != null) return false;
    return !(idStationTo != null ? !idStationTo.equals(departure1.idStationTo)
        : departure1.idStationTo != null);
  }

  /**
   * Combines the same three fields as equals, with 0 for null, so equal departures always share a
   * hash.
   */
  @Override public int hashCode() {
    int result = departure != null ? departure.hashCode() : 0;
    result = 31 * result + (idStationFrom != null ? idStationFrom.hashCode() : 0);
    result = 31 * result + (idStationTo != null ? idStationTo.hashCode() : 0);
    return result;
  }
}

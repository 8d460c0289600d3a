/*
 * A stop of a course, read from JSON as a station id and a departure time, with the Station object
 * attached through setStation. Equality and hashing use only the id and the departure, so
 * attaching a station changes neither.
 */
package eu.wellatia.sidip.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;

import org.joda.time.LocalDateTime;

public class CourseStation implements Serializable, Comparator<CourseStation> {
  @SerializedName("id") @Expose private Long idStation;
  @SerializedName("de") @Expose private LocalDateTime departure;
  /**
   * No Gson annotations, so this field is set only through setStation.
   */
  private Station station;

  public Long getIdStation() {
    return idStation;
  }

  public Station getStation() {
    return station;
  }

  public void setStation(Station station) {
    this.station = station;
  }

  public LocalDateTime getDeparture() {
    return departure;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CourseStation that = (CourseStation) o;

    if (idStation != null ? !idStation.equals(that.idStation) : that.idStation != null)
      return false;
    return !(departure != null ? !departure.equals(that.departure) : that.departure != null);
  }

  @Override public int hashCode() {
    int result = idStation != null ? idStation.hashCode() : 0;
    result = 31 * result + (departure != null ? departure.hashCode() : 0);
    return result;
  }

  /**
   * Orders by departure, earliest first, and ignores the instance it is called on, so any
   * CourseStation can act as the comparator; a null departure on a throws NullPointerException.
   */
  @Override public int compare(CourseStation a, CourseStation b) {
    return a.getDeparture().compareTo(b.getDeparture());
  }
}

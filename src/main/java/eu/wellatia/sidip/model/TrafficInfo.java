/*
 * A text notice with its creation time, parsed from JSON keys in and cr, that sorts newest first
 * and is equal to another only when both fields match.
 */
package eu.wellatia.sidip.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.LocalDateTime;

public class TrafficInfo implements Serializable, Comparable<TrafficInfo> {

  @SerializedName("in") @Expose private String info;
  @SerializedName("cr") @Expose private LocalDateTime created;

  public LocalDateTime getCreated() {
    return created;
  }

  public String getInfo() {
    return info;
  }

  /**
   * Reverses the natural order by comparing another to this: with this at 10:00 and another at
   * 09:00 the result is negative, so 10:00 sorts first. A null created on another throws
   * NullPointerException.
   */
  @Override public int compareTo(TrafficInfo another) {
    return another.created.compareTo(created);
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TrafficInfo that = (TrafficInfo) o;

    if (info != null ? !info.equals(that.info) : that.info != null) return false;
    return !(created != null ? !created.equals(that.created) : that.created != null);
  }

  @Override public int hashCode() {
    int result = info != null ? info.hashCode() : 0;
    result = 31 * result + (created != null ? created.hashCode() : 0);
    return result;
  }
}

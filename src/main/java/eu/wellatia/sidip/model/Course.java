/*
 * Read-only course parsed by Gson from the short JSON keys id, nu and st, the last giving its
 * stops as CourseStation entries; it has no setters.
 */
package eu.wellatia.sidip.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Course implements Serializable {
  @SerializedName("id") @Expose private Long id;
  @SerializedName("nu") @Expose private Integer number;
  @SerializedName("st") @Expose private List<CourseStation> courseStations;

  public Long getId() {
    return id;
  }

  public Integer getNumber() {
    return number;
  }

  public List<CourseStation> getCourseStations() {
    return courseStations;
  }
}

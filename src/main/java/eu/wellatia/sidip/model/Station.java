/*
 * Holds a station as Gson reads it from the server's short JSON keys or from a table row, and
 * gives its map position. NAME_COMPARATOR sorts lists of stations by name.
 */
package eu.wellatia.sidip.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.wellatia.sidip.context.annotations.Column;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Gson model of a station, also stored in the stations table. Objects with the same id are equal.
 */
public class Station implements Serializable {

  public static final Comparator<Station> NAME_COMPARATOR = new Comparator<Station>() {
    @Override public int compare(Station a, Station b) {
      // Plain String.compareTo is case-sensitive and orders by UTF-16 code, so "Łódź Kaliska"
      // sorts after any name starting with an ASCII letter; a null name throws.
      return a.getName().compareTo(b.getName());
    }
  };

  @SerializedName("id") @Expose @Column private Long id;
  @SerializedName("na") @Expose @Column private String name;
  @SerializedName("lt") @Expose @Column private Double latitude;
  @SerializedName("ln") @Expose @Column private Double longitude;
  @SerializedName("ha") @Expose @Column private Long hash;

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Long getHash() {
    return hash;
  }

  public LatLng getPosition() {
    // Builds a new LatLng on each call; a null latitude or longitude throws on unboxing.
    return new LatLng(latitude, longitude);
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Assumes a non-null id on this object; a null id here throws NullPointerException.
    return id.equals(((Station) o).id);
  }

  @Override public int hashCode() {
    return id.hashCode();
  }
}

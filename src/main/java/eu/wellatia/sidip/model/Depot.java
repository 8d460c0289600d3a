package eu.wellatia.sidip.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.wellatia.sidip.context.annotations.Column;

import java.io.Serializable;

/**
 * Gson model of a station's depot picture, stored in the depots table; the image is Base64 text
 * and is sent only when newer than the version asked for.
 */
public class Depot implements Serializable {
  @SerializedName("id") @Expose @Column private Long id;
  /**
   * An Integer here, while Model's version is a Long.
   */
  @SerializedName("ve") @Expose @Column private Integer version;
  @SerializedName("im") @Expose @Column private String image;

  public Long getId() {
    return id;
  }

  public Integer getVersion() {
    return version;
  }

  public String getImage() {
    return image;
  }
}

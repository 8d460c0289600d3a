package eu.wellatia.sidip.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.wellatia.sidip.context.annotations.Column;

import java.io.Serializable;

/**
 * Gson model of a rolling stock model, stored in the models table; the image is Base64 text and is
 * sent only when newer than the version asked for.
 */
public class Model implements Serializable {
  @SerializedName("id") @Expose @Column private Long id;
  /**
   * Held as a Long; the test expects version 2 in the stored row once the server has sent the
   * model.
   */
  @SerializedName("ve") @Expose @Column private Long version;
  @SerializedName("na") @Expose @Column private String name;
  @SerializedName("im") @Expose @Column private String image;

  public Long getId() {
    return id;
  }

  public Long getVersion() {
    return version;
  }

  public String getName() {
    return name;
  }

  public String getImage() {
    return image;
  }
}

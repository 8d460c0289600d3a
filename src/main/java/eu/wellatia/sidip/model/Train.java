package eu.wellatia.sidip.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.SphericalUtil;

import java.io.Serializable;
import java.util.Comparator;

import org.joda.time.LocalDateTime;

/**
 * Gson model of a train's live state. Objects with the same id are equal, whatever their position
 * or delay.
 */
public class Train implements Serializable {
  @SerializedName("id") @Expose private Long id;
  @SerializedName("na") @Expose private String name;
  @SerializedName("nu") @Expose private String number;
  @SerializedName("lt") @Expose private Double latitude;
  @SerializedName("ln") @Expose private Double longitude;
  @SerializedName("dl") @Expose private Integer delay;
  @SerializedName("sp") @Expose private Integer speed;
  @SerializedName("pr") @Expose private Integer progress;
  @SerializedName("mo") @Expose private Long idModel;
  @SerializedName("fl") @Expose private Integer flags;
  @SerializedName("ca") @Expose private Integer capacity;
  @SerializedName("av") @Expose private Integer available;
  @SerializedName("co") @Expose private Long idCourse;
  @SerializedName("sc") @Expose private Long idStationCurrent;
  @SerializedName("sf") @Expose private Long idStationFrom;
  @SerializedName("st") @Expose private Long idStationTo;
  @SerializedName("up") @Expose private LocalDateTime updated;
  private Station stationCurrent;
  private Station stationFrom;
  private Station stationTo;
  private Float direction;

  /**
   * Sorts by origin station name, then by destination name. A train with a null origin or
   * destination sorts after one that has it; two nulls compare equal.
   */
  public static Comparator<Train> STATION_NAME_COMPARATOR = new Comparator<Train>() {
    @Override public int compare(Train a, Train b) {
      Station as = a.getStationFrom();
      Station ae = a.getStationTo();
      Station bs = b.getStationFrom();
      Station be = b.getStationTo();
      int result = as != null && bs != null ? Station.NAME_COMPARATOR.compare(as, bs) :
          as != null ? -1 : bs != null ? 1 : 0;
      if (result == 0) {
        result = ae != null && be != null ? Station.NAME_COMPARATOR.compare(ae, be) :
            ae != null ? -1 : be != null ? 1 : 0;
      }
      return result;
    }
  };

  public Long getId() {
    return id;
  }

  public Double getLatitude() {
    return latitude;
  }

  public Double getLongitude() {
    return longitude;
  }

  public LocalDateTime getUpdated() {
    return updated;
  }

  public Integer getDelay() {
    return delay;
  }

  public Integer getSpeed() {
    return speed;
  }

  public Integer getProgress() {
    return progress;
  }

  public Long getIdCourse() {
    return idCourse;
  }

  public Long getIdModel() {
    return idModel;
  }

  public void setIdModel(Long idModel) {
    this.idModel = idModel;
  }

  public String getNumber() {
    return number;
  }

  public String getName() {
    return name;
  }

  public boolean isForDisabled() {
    return isWithFlag(0x01);
  }

  public boolean isAirConditioned() {
    return isWithFlag(0x02);
  }

  public boolean isWithToilet() {
    return isWithFlag(0x04);
  }

  /**
   * True only when every given mask is fully set in flags. With no masks it returns true unless
   * flags is null. A null flags value always returns false.
   */
  public boolean isWithFlag(int... masks) {
    if (flags == null) return false;
    for (int m : masks) {
      if ((flags & m) != m) return false;
    }
    return true;
  }

  public Integer getCapacity() {
    return capacity;
  }

  public Integer getAvailable() {
    return available;
  }

  /**
   * @return current station id. current station might be not loaded
   */
  public Long getIdStationCurrent() {
    return idStationCurrent;
  }

  /**
   * @return current station. current station might be null, check {@link #getIdStationCurrent} instead.
   */
  public Station getStationCurrent() {
    return stationCurrent;
  }

  public void setStationCurrent(Station stationCurrent) {
    this.stationCurrent = stationCurrent;
  }

  /**
   * @return station from id. station from might be not loaded
   */
  public Long getIdStationFrom() {
    return idStationFrom;
  }

  /**
   * @return station from. station from might be null, check {@link #getIdStationFrom} instead.
   */
  public Station getStationFrom() {
    return stationFrom;
  }

  public void setStationFrom(Station stationFrom) {
    this.stationFrom = stationFrom;
  }

  /**
   * @return station to id. station to might be not loaded
   */
  public Long getIdStationTo() {
    return idStationTo;
  }

  /**
   * @return station to. station to might be null, check {@link #getIdStationTo} instead.
   */
  public Station getStationTo() {
    return stationTo;
  }

  public void setStationTo(Station stationTo) {
    this.stationTo = stationTo;
  }

  /**
   * Unboxes latitude and longitude, so it throws when either one is null.
   */
  public LatLng getPosition() {
    return new LatLng(latitude, longitude);
  }

  public Float getDirection() {
    return direction;
  }

  /**
   * Stores a rotation angle in degrees of the heading from nextPosition to this train, or null when
   * the points are 5 metres or less apart. A null nextPosition leaves the previous value unchanged.
   */
  public void setDirection(LatLng nextPosition) {
    if (nextPosition == null) return;
    // The offset runs from nextPosition to this train.
    Double dLat = latitude - nextPosition.latitude;
    Double dLon = longitude - nextPosition.longitude;
    if (SphericalUtil.computeDistanceBetween(getPosition(), nextPosition) <= 5.0) {
      direction = null;
    } else {
      // atan2 takes the latitude difference as y and the longitude difference as x. For example,
      // dLat 1 and dLon 0 gives 90, which is stored as -90.
      Double direction = Math.toDegrees(Math.atan2(dLat, dLon));
      // Brings the angle into the range 0 to 360 before it is negated.
      if (direction < 0) direction += 360;
      this.direction = direction == 360 ? 0 : (float) -direction;
    }
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Train train = (Train) o;
    // Throws when id is null; ids are expected to be set by deserialization.
    return id.equals(train.id);
  }

  @Override public int hashCode() {
    return id.hashCode();
  }
}

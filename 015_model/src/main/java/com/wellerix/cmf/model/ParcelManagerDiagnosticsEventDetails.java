/*
 * Describes a parcel operation for a diagnostics event: the cluster UUID, the parcel's product and
 * version, the names of the hosts it touched and its error strings. The phase and the messages are
 * kept by the base class. One static factory takes error strings and no messages; the other takes
 * messages and no errors. withMessages builds a new instance with the other fields copied and the
 * message list replaced. type2ErrorMessage chooses the message key for a failed operation.
 */
package com.wellerix.cmf.model;

import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The details of a parcel operation (download, distribution, activation, ...): the cluster, the
 * parcel, the hosts concerned and the errors met.
 */
public class ParcelManagerDiagnosticsEventDetails extends AbstractDiagnosticsEventDetails {
  private String clusterUuid;
  private String product;
  private String version;
  private List<String> hosts;
  private List<String> errors;

  ParcelManagerDiagnosticsEventDetails() {
  }

  private ParcelManagerDiagnosticsEventDetails(Enums.DiagnosticsEventPhase phase,
      String clusterUuid, String product, String version, List<String> hosts, List<String> errors,
      List<MessageWithArgs> messages) {
    super(phase, messages);
    this.clusterUuid = clusterUuid;
    this.product = product;
    this.version = version;
    this.hosts = hosts;
    this.errors = errors;
  }

  public static ParcelManagerDiagnosticsEventDetails of(Enums.DiagnosticsEventPhase phase,
      String clusterUuid, String product, String version, List<String> hosts,
      List<String> errors) {
    // The hosts and errors lists are stored as passed in, not copied. The message list is an empty
    // immutable list.
    return new ParcelManagerDiagnosticsEventDetails(phase, clusterUuid, product, version, hosts,
        errors, ImmutableList.<MessageWithArgs>of());
  }

  /**
   * Messages that are null are left out.
   */
  public static ParcelManagerDiagnosticsEventDetails of(Enums.DiagnosticsEventPhase phase,
      String clusterUuid, String product, String version, List<String> hosts,
      MessageWithArgs... messages) {
    // The null check is needed because Guava's ImmutableList builder rejects null elements.
    // Calling with no messages gives an empty list.
    ImmutableList.Builder<MessageWithArgs> list = ImmutableList.builder();
    for (MessageWithArgs m : messages) {
      if (m != null) {
        list.add(m);
      }
    }
    return new ParcelManagerDiagnosticsEventDetails(phase, clusterUuid, product, version, hosts,
        ImmutableList.<String>of(), list.build());
  }

  /**
   * The error message of a failed parcel operation of the given type, with the cause as argument.
   */
  public static MessageWithArgs type2ErrorMessage(Enums.DiagnosticsEventType type, String args) {
    // For example, PARCEL_ACTIVATE with "disk full" gives the key message.parcel.activation.error
    // with that text as its argument. Any type outside these six cases throws.
    switch (type) {
    case PARCEL_DOWNLOAD:
      return MessageWithArgs.of("message.parcel.download.error", args);
    case PARCEL_DISTRIBUTE:
      return MessageWithArgs.of("message.parcel.distribute.error", args);
    case PARCEL_UNDISTRIBUTE:
      return MessageWithArgs.of("message.parcel.undistribute.error", args);
    case PARCEL_ACTIVATE:
      return MessageWithArgs.of("message.parcel.activation.error", args);
    case PARCEL_DEACTIVATE:
      return MessageWithArgs.of("message.parcel.deactivation.error", args);
    case PARCEL_DELETE:
      return MessageWithArgs.of("message.parcel.delete.error", args);
    default:
      throw new IllegalArgumentException("Not a parcel operation: " + type);
    }
  }

  @Override
  public ParcelManagerDiagnosticsEventDetails withMessages(List<MessageWithArgs> messages) {
    // Builds a new object instead of changing this one. The hosts and errors lists are shared with
    // the original, not copied.
    return new ParcelManagerDiagnosticsEventDetails(getPhase(), clusterUuid, product, version,
        hosts, errors, messages);
  }

  public String getClusterUuid() {
    return clusterUuid;
  }

  public void setClusterUuid(String clusterUuid) {
    this.clusterUuid = clusterUuid;
  }

  /**
   * The annotation makes Jackson use the JSON property name product for this getter, the same name
   * the setter uses.
   */
  @JsonProperty("product")
  public String getProuct() {
    return product;
  }

  public void setProduct(String product) {
    this.product = product;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public List<String> getHosts() {
    return hosts;
  }

  public void setHosts(List<String> hosts) {
    this.hosts = hosts;
  }

  public List<String> getErrors() {
    return errors;
  }

  public void setErrors(List<String> errors) {
    this.errors = errors;
  }

  @Override
  public boolean equals(Object obj) {
    // The cast below assumes the base equals has already returned false for null and for objects
    // of other classes.
    if (!super.equals(obj)) {
      return false;
    }
    ParcelManagerDiagnosticsEventDetails other = (ParcelManagerDiagnosticsEventDetails) obj;
    return Objects.equal(clusterUuid, other.clusterUuid)
        && Objects.equal(product, other.product)
        && Objects.equal(version, other.version)
        && Objects.equal(hosts, other.hosts)
        && Objects.equal(errors, other.errors);
  }

  @Override
  public int hashCode() {
    // Mixes in the base hash so that the hash code covers the same state that equals checks
    // through super.equals.
    return Objects.hashCode(super.hashCode(), clusterUuid, product, version, hosts, errors);
  }
}

/*
 * Holds release-dependent configuration defaults for services and roles, plus flat host defaults,
 * as one descriptor fragment that Jackson reads and writes. Auto-detection is off for fields,
 * getters, setters and creators, so only the @JsonProperty accessor pairs and the @JsonCreator
 * constructor take part in mapping, and unknown JSON properties are ignored. Service and role
 * defaults end in Guava RangeMaps keyed by Release ranges, so a lookup for a given version returns
 * the value whose range contains that version. The three maps are held and returned by reference,
 * and each setter rejects null.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.RangeMap;

import java.util.SortedMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(
  fieldVisibility = Visibility.NONE,
  getterVisibility = Visibility.NONE,
  isGetterVisibility = Visibility.NONE,
  setterVisibility = Visibility.NONE,
  creatorVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultsDescriptorFragment extends
                AbstractDescriptorFragment {
  /**
   * Two string key levels sit ahead of the RangeMap; roleConfigDefaults below adds a third string
   * level.
   */
  private SortedMap<String, SortedMap<String, RangeMap<Release, String>>>
                                          serviceConfigDefaults;
  private SortedMap<String, SortedMap<String, SortedMap<String, RangeMap<Release, String>>>>
                                          roleConfigDefaults;
  private SortedMap<String, String>       hostsConfigDefaults;

  /**
   * Jackson builds through this constructor; every map starts empty, so a property missing from
   * the JSON leaves an empty map rather than null.
   */
  @JsonCreator
  public DefaultsDescriptorFragment() {
    this.serviceConfigDefaults = Maps.newTreeMap();
    this.roleConfigDefaults = Maps.newTreeMap();
    this.hostsConfigDefaults = Maps.newTreeMap();
  }

  public DefaultsDescriptorFragment(
                  SortedMap<String, SortedMap<String, RangeMap<Release, String>>> serviceConfigDefaults,
                  SortedMap<String, SortedMap<String, SortedMap<String, RangeMap<Release, String>>>> roleConfigDefaults,
                  SortedMap<String, String> hostsConfigDefaults) {
    // Same non-null rule as the setters, so the getters never return null.
    Preconditions.checkNotNull(serviceConfigDefaults);
    Preconditions.checkNotNull(roleConfigDefaults);
    Preconditions.checkNotNull(hostsConfigDefaults);
    this.serviceConfigDefaults = serviceConfigDefaults;
    this.roleConfigDefaults = roleConfigDefaults;
    this.hostsConfigDefaults = hostsConfigDefaults;
  }

  @Override
  public FragmentName getName() {
    // The fragment kind is fixed and does not depend on what the maps hold.
    return FragmentName.CONFIG_DEFAULTS;
  }

  @JsonProperty
  public SortedMap<String, SortedMap<String, RangeMap<Release, String>>> getServiceConfigDefaults() {
    return serviceConfigDefaults;
  }

  /**
   * A JSON null for this property fails checkNotNull with a NullPointerException during
   * deserialization.
   */
  @JsonProperty
  public void setServiceConfigDefaults(
                  SortedMap<String, SortedMap<String, RangeMap<Release, String>>> serviceConfigDefaults) {
    Preconditions.checkNotNull(serviceConfigDefaults);
    this.serviceConfigDefaults = serviceConfigDefaults;
  }

  @JsonProperty
  public SortedMap<String, SortedMap<String, SortedMap<String, RangeMap<Release, String>>>> getRoleConfigDefaults() {
    return roleConfigDefaults;
  }

  @JsonProperty
  public void setRoleConfigDefaults(
                  SortedMap<String, SortedMap<String, SortedMap<String, RangeMap<Release, String>>>> roleConfigDefaults) {
    Preconditions.checkNotNull(roleConfigDefaults);
    this.roleConfigDefaults = roleConfigDefaults;
  }

  @JsonProperty
  public SortedMap<String, String> getHostsConfigDefaults() {
    return hostsConfigDefaults;
  }

  @JsonProperty
  public void setHostsConfigDefaults(SortedMap<String, String> hostsConfigDefaults) {
    Preconditions.checkNotNull(hostsConfigDefaults);
    this.hostsConfigDefaults = hostsConfigDefaults;
  }
}

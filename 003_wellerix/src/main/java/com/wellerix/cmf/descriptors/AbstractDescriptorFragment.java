package com.wellerix.cmf.descriptors;

import com.wellerix.enterprise.HashUtil;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Base class for various descriptor fragments. Currently, there are two families
 * of descriptor fragments. AbstractDescriptorFragment defines the common
 * methods/functions for the implementations.
 * <p>
 * 1. DefaultsDescriptorFragment - config defaults
 * <p>
 * 2. ScmDescriptorFragment
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
    creatorVisibility = Visibility.NONE,
    fieldVisibility = Visibility.NONE,
    getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE,
    setterVisibility = Visibility.NONE
)
public abstract class AbstractDescriptorFragment {
  /**
   * Fragment enums. This is used to uniquely identify fragments of descriptors.
   */
  public static enum FragmentName {
    /**
     * The string is the name stored in FragmentAndHash and looked up by fromString, so renaming it
     * breaks reading fragments written under the old name.
     */
    CONFIG_DEFAULTS("configDefaults", DefaultsDescriptorFragment.class),
    SCM_DESCRIPTOR("scmDescriptor", ScmDescriptorFragment.class);

    // Define a static map mapping string to enums, for easy lookup by name
    private static final ImmutableMap<String, FragmentName> byString;

    static {
      // ImmutableMap.Builder.build throws on duplicate keys, so two constants sharing a fragment
      // name fail enum initialization.
      ImmutableMap.Builder<String, FragmentName> builder =
          ImmutableMap.builder();
      for (FragmentName fragmentName : FragmentName.values()) {
        builder.put(fragmentName.fragmentName, fragmentName);
      }

      byString = builder.build();
    }

    public final String fragmentName;
    public final Class<? extends AbstractDescriptorFragment> deserializedClass;

    FragmentName(String fragmentName,
        Class<? extends AbstractDescriptorFragment> clazz) {
      Preconditions.checkNotNull(fragmentName);
      Preconditions.checkNotNull(clazz);

      this.fragmentName = fragmentName;
      this.deserializedClass = clazz;
    }

    public static FragmentName fromString(String fragmentName) {
      Preconditions.checkNotNull(fragmentName);

      // Checked explicitly so an unknown name raises IllegalArgumentException instead of returning
      // null from the map.
      if (!byString.containsKey(fragmentName)) {
        throw new IllegalArgumentException("No such enum for " + fragmentName);
      }

      return byString.get(fragmentName);
    }
  }

  /**
   * A class that represents the serialized descriptor fragments. The string
   * representation of the fragment and the corresponding hash is preserved
   * here.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonAutoDetect(
      creatorVisibility = Visibility.NONE,
      fieldVisibility = Visibility.NONE,
      getterVisibility = Visibility.NONE,
      isGetterVisibility = Visibility.NONE,
      setterVisibility = Visibility.NONE
  )
  public static class FragmentAndHash {
    /**
     * Serialized form of a fragment: its enum name, the hash of its JSON and the JSON text itself.
     */
    private String fragmentName;
    private String fragmentHash;
    private String fragment;

    @JsonCreator
    private FragmentAndHash() {
    }

    public FragmentAndHash(String fragmentName, String fragmentHash,
        String fragment) {
      Preconditions.checkNotNull(fragmentName);
      Preconditions.checkNotNull(fragmentHash);
      Preconditions.checkNotNull(fragment);

      setFragmentName(fragmentName);
      setFragmentHash(fragmentHash);
      setFragment(fragment);
    }

    /**
     * @return the fragmentName
     */
    @JsonProperty
    public String getFragmentName() {
      return fragmentName;
    }

    /**
     * @param fragmentName the fragmentName to set
     */
    @JsonProperty
    private void setFragmentName(String fragmentName) {
      this.fragmentName = fragmentName;
    }

    /**
     * @return the fragmentHash
     */
    @JsonProperty
    public String getFragmentHash() {
      return fragmentHash;
    }

    /**
     * @param fragmentHash the fragmentHash to set
     */
    @JsonProperty
    private void setFragmentHash(String fragmentHash) {
      this.fragmentHash = fragmentHash;
    }

    /**
     * @return the fragment
     */
    @JsonProperty
    public String getFragment() {
      return fragment;
    }

    /**
     * @param fragment the fragment to set
     */
    @JsonProperty
    private void setFragment(String fragment) {
      this.fragment = fragment;
    }
  }

  /**
   * Subclasses return the constant whose deserializedClass is their own type.
   */
  public abstract FragmentName getName();

  /**
   * Gets the fragment and hash.
   *
   * @return the descriptor fragment and its hash.
   */
  public FragmentAndHash getFragmentAndHash() throws IOException,
      NoSuchAlgorithmException {
    String fragment = getFragment();

    String fragmentHash = HashUtil.calculateHashAsURLSafeString(fragment);

    return new FragmentAndHash(getName().fragmentName, fragmentHash, fragment);
  }

  protected String getFragment() {
    return JsonUtil.valueAsString(this);
  }
}

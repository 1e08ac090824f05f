/*
 * Holds one immutable evaluated configuration entry: either a named text value or a binary byte
 * array, plus flags for final, sensitive, safety-valve, credential-provider use and concealment,
 * an alternate script name, tags and an override kind. Instances come from the public
 * constructors, the Builder, or copy methods such as override, reveal, newValue and rename. Every
 * one of these funnels into the single private constructor, which rejects a text value and bytes
 * set together and freezes the tags. All fields are final, so each change yields a new object.
 * Equality looks at name, value, flags, script name and tags, while ordering uses only name, value
 * and the final flag.
 */
package com.wellerix.cmf.service.config;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public class EvaluatedConfig implements Comparable<EvaluatedConfig>{
  /**
   * Records whether this config was overridden and by what kind of config. The public constructors
   * and build start at NO, override sets it from the overrider's safetyValve flag, and the other
   * copy methods keep the current value.
   */
  public enum Overridden {
    NO, // Not overridden at all
    BY_NON_SAFETY_VALVE, // Overridden by a non-safety valve config
    BY_SAFETY_VALVE // Overridden by a safety valve config
  }

  private final String name;

  /** Possibly null (in case of binary configs) */
  private final String value;

  private final byte[] bytes; // Can be null for textual configs

  private final boolean finalConfig;
  private final Overridden overridden;
  private final boolean sensitive;
  private final boolean safetyValve;
  private final boolean usesCredProv;
  private final String alternateScriptName;
  private final boolean concealed;

  /**
   * Never null, because the constructor turns a null set into an empty set and otherwise stores an
   * immutable copy; hasTag and getTags need no null check.
   */
  private final Set<String> tags;

  /**
   * Text config with every flag false, not overridden and no tags.
   */
  public EvaluatedConfig(String name, String value) {
    this(name, value, null, false, Overridden.NO, false, false, false, null, false, null);
  }

  public EvaluatedConfig(String name, String value, boolean finalConfig) {
    this(name, value, null, finalConfig, Overridden.NO, false, false, false, null, false, null);
  }

  /**
   * Binary config: name and value are null and only bytes is set, so isBinary returns true.
   */
  public EvaluatedConfig(byte[] bytes) {
    this(null, null, bytes, false, Overridden.NO, false, false, false, null, false, null);
  }

  public static Builder builder(String name, String value) {
    return new Builder(name, value);
  }

  public Builder toBuilder() {
    return new Builder(this);
  }

  /**
   * Collects the optional flags for a text config. build always yields a non-binary,
   * non-overridden config because it passes null bytes and Overridden.NO.
   */
  public static class Builder {
    private String name;
    private String value;
    private boolean finalConfig = false;
    private boolean sensitive = false;
    private boolean safetyValve = false;
    private boolean usesCredProv = false;
    private String alternateScriptName = null;
    private boolean concealed = false;
    /**
     * Stays null until tags(...) or the copy constructor sets it; a null set becomes an empty tag
     * set in the built config.
     */
    private Set<String> tags;

    public Builder(String name, String value) {
      this.name = name;
      this.value = value;
    }

    /**
     * Copies name, value, flags, script name and tags from cfg, but neither bytes nor the override
     * kind. A config returned by override(...) therefore comes back from toBuilder().build() with
     * isOverridden() false.
     */
    public Builder(EvaluatedConfig cfg) {
      this(cfg.getName(), cfg.getValue());
      finalConfig = cfg.isFinalConfig();
      sensitive = cfg.isSensitive();
      safetyValve = cfg.isSafetyValve();
      usesCredProv = cfg.usesCredentialProvider();
      alternateScriptName = cfg.getAlternateScriptName();
      concealed = cfg.isConcealed();
      // A mutable copy, so later tags(...) calls add to it without touching cfg's immutable set.
      tags = Sets.newHashSet(cfg.getTags());
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder finalConfig(boolean finalConfig) {
      this.finalConfig = finalConfig;
      return this;
    }

    public Builder sensitive(boolean sensitive) {
      this.sensitive = sensitive;
      return this;
    }

    public Builder safetyValve(boolean safetyValve) {
      this.safetyValve = safetyValve;
      return this;
    }

    public Builder usesCredProv(boolean usesCredProv) {
      this.usesCredProv = usesCredProv;
      return this;
    }

    public Builder alternateScriptName(String alternateScriptName) {
      this.alternateScriptName = alternateScriptName;
      return this;
    }

    public Builder concealed(boolean concealed) {
      this.concealed = concealed;
      return this;
    }

    /**
     * Adds to any tags already present rather than replacing them. For example, tags("a") then
     * tags("b", "a") leaves {a, b}, since the set drops duplicates.
     */
    public Builder tags(String... tags) {
      if (this.tags == null) {
        this.tags = Sets.newHashSet();
      }
      this.tags.addAll(Arrays.asList(tags));
      return this;
    }

    public EvaluatedConfig build() {
      return new EvaluatedConfig(name, value, null, finalConfig, Overridden.NO,
          sensitive, safetyValve, usesCredProv, alternateScriptName, concealed, tags);
    }
  }

  /**
   * Every creation path ends here. The check throws IllegalArgumentException when value and bytes
   * are both non-null; both null is allowed.
   */
  private EvaluatedConfig(String name, String value, byte[] bytes,
                          boolean finalConfig, Overridden overridden, boolean sensitive,
                          boolean safetyValve, boolean usesCredProv,
                          String alternateScriptName, boolean concealed,
                          Set<String> tags) {
    // value and bytes must not both be set
    Preconditions.checkArgument(value == null || bytes == null);
    this.name = name;
    this.value = value;
    this.bytes = bytes;
    this.finalConfig = finalConfig;
    this.overridden = overridden;
    this.sensitive = sensitive;
    this.safetyValve = safetyValve;
    this.usesCredProv = usesCredProv;
    this.alternateScriptName = alternateScriptName;
    this.concealed = concealed;
    // ImmutableSet.copyOf detaches the stored tags from the caller's or Builder's set, so later
    // changes to that set do not show up here.
    this.tags = (tags == null) ? Collections.<String>emptySet() : ImmutableSet.copyOf(tags);
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /**
   * Returns the non-textual (binary) content of the config.
   */
  public byte[] getBytes() {
    return bytes;
  }

  public boolean isFinalConfig() {
    return finalConfig;
  }

  /**
   * Returns {@code true} if this config contains bytes (rather than text)
   */
  public boolean isBinary() {
    return bytes != null;
  }

  public boolean isSafetyValve() {
    return safetyValve;
  }

  /**
   * True for either override kind; use getOverriddenType to tell a safety-valve override from a
   * non-safety-valve one.
   */
  public boolean isOverridden() {
    return overridden != Overridden.NO;
  }

  public Overridden getOverriddenType() {
    return overridden;
  }

  /**
   * Returns {@code true} if the value of this configuration is potentially
   * sensitive.
   */
  public boolean isSensitive() {
    return sensitive;
  }

  /**
   * Returns {@code true} if the value of this configuration uses a credential provider.
   */
  public boolean usesCredentialProvider() {
    return usesCredProv;
  }

  public String getAlternateScriptName() {
    return alternateScriptName;
  }

  public boolean isConcealed() {
    return concealed;
  }

  public Set<String> getTags() {
    return tags;
  }

  public boolean hasTag(String tag) {
    return tags.contains(tag);
  }

  /**
   * Keeps this config's own value and properties and only records the override kind:
   * BY_SAFETY_VALVE if the overrider is a safety valve, otherwise BY_NON_SAFETY_VALVE. The
   * overrider's value is not taken over.
   */
  public EvaluatedConfig override(EvaluatedConfig overrider) {
    return new EvaluatedConfig(name, value, null, finalConfig,
      overrider.isSafetyValve() ? Overridden.BY_SAFETY_VALVE : Overridden.BY_NON_SAFETY_VALVE,
        sensitive, safetyValve, usesCredProv, alternateScriptName, concealed, tags);
  }

  /**
   * Returns a config that is identical to this one, except that it is
   * not concealed.
   */
  public EvaluatedConfig reveal() {
    return new EvaluatedConfig(name, value, bytes, finalConfig, overridden,
        sensitive, safetyValve, usesCredProv, alternateScriptName, false, tags);
  }

  /**
   * Returns an identical config, except that its {@code usesCredProv}
   * property is set to {@code false}.
   */
  public EvaluatedConfig withoutCredentialProvider() {
    return new EvaluatedConfig(name, value, bytes, finalConfig, overridden,
        sensitive, safetyValve, false, alternateScriptName, concealed, tags);
  }

  public EvaluatedConfig withCredentialProvider() {
    return new EvaluatedConfig(name, value, bytes, finalConfig, overridden,
        sensitive, safetyValve, true, alternateScriptName, concealed, tags);
  }

  /**
   * Returns a copy of this textual config holding the given ciphertext as its value. The copy is not
   * marked as sensitive, does not use a credential provider and has no alternate script name.
   */
  public EvaluatedConfig newEncryptedConfig(String ciphertextValue) {
    // Binary configs are rejected with IllegalArgumentException; newValue and rename apply the
    // same check.
    Preconditions.checkArgument(bytes == null);
    return new EvaluatedConfig(name, ciphertextValue, null, finalConfig, overridden,
        false, safetyValve, false, null, concealed, tags);
  }

  public EvaluatedConfig newValue(String value) {
    Preconditions.checkArgument(bytes == null);
    return new EvaluatedConfig(name, value, null, finalConfig, overridden,
        sensitive, safetyValve, usesCredProv, alternateScriptName, concealed, tags);
  }

  public EvaluatedConfig rename(String newName) {
    Preconditions.checkArgument(bytes == null);
    return new EvaluatedConfig(newName, value, null, finalConfig, overridden,
        sensitive, safetyValve, usesCredProv, alternateScriptName, concealed, tags);
  }

  /**
   * Tags are left out here, which still lets equal configs hash alike because equals compares a
   * superset of these fields.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(name, value, finalConfig, overridden, sensitive,
        safetyValve, usesCredProv, alternateScriptName, concealed);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof EvaluatedConfig)) {
      return false;
    }
    EvaluatedConfig other = (EvaluatedConfig) obj;
    return Objects.equal(name, other.name) &&
        Objects.equal(value, other.value) &&
        Objects.equal(finalConfig, other.finalConfig) &&
        Objects.equal(overridden, other.overridden) &&
        Objects.equal(sensitive, other.sensitive) &&
        Objects.equal(safetyValve, other.safetyValve) &&
        Objects.equal(usesCredProv, other.usesCredProv) &&
        Objects.equal(alternateScriptName, other.alternateScriptName) &&
        Objects.equal(concealed, other.concealed) &&
        Objects.equal(tags, other.tags);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("value", value)
        .add("finalConfig", finalConfig)
        .add("overridden", overridden)
        .add("sensitive", sensitive)
        .add("usesCredentialProvider", usesCredProv)
        .add("safetyValve", safetyValve)
        .add("alternateScriptName", alternateScriptName)
        .add("concealed", concealed)
        .add("tags", tags)
        .toString();
  }

  /**
   * Orders by name, then value, then non-final before final, and ComparisonChain stops at the
   * first difference. Two configs that differ only in a flag such as sensitive compare as 0 even
   * though equals returns false, so sorted sets keep just one of them.
   */
  @Override
  public int compareTo(EvaluatedConfig o) {
    return ComparisonChain.start()
        .compare(name, o.name)
        .compare(value, o.value)
        .compareFalseFirst(finalConfig, o.finalConfig)
        .result();
  }
}

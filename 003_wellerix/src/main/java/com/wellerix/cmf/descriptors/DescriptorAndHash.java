/*
 * Jackson bean that carries a descriptor and its hash and is filled through the setters; unknown
 * JSON properties are skipped when reading.
 */
package com.wellerix.cmf.descriptors;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Holds a ScmDescriptor together with a String hash of it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DescriptorAndHash {
  private ScmDescriptor descriptor;
  private String descriptorHash;

  /**
   * Returns the stored ScmDescriptor under its ReadOnlyScmDescriptor type.
   */
  public ReadOnlyScmDescriptor getDescriptor() {
    return descriptor;
  }

  public void setDescriptor(ScmDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public String getDescriptorHash() {
    return descriptorHash;
  }

  public void setDescriptorHash(String descriptorHash) {
    this.descriptorHash = descriptorHash;
  }
}

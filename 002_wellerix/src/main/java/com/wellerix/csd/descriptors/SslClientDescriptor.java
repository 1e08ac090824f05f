/*
 * The truststoreFormat property chooses the subtype and, being visible, is also read into
 * getTruststoreFormat. "jks" or "pem" picks the matching interface, and an object without the
 * property is read as JKS.
 */
package com.wellerix.csd.descriptors;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The TLS settings of a role or gateway that makes connections.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "truststoreFormat", visible = true,
    defaultImpl = SslClientDescriptor.JksSslClientDescriptor.class)
@JsonSubTypes({
    @JsonSubTypes.Type(value = SslClientDescriptor.JksSslClientDescriptor.class, name = "jks"),
    @JsonSubTypes.Type(value = SslClientDescriptor.PemSslClientDescriptor.class, name = "pem")
})
public interface SslClientDescriptor {

  // Only the JKS kind has a truststore password, so its password settings live here.
  interface JksSslClientDescriptor extends SslClientDescriptor {

    String getTruststorePasswordConfigName();

    String getTruststorePasswordDefault();

    boolean isTruststorePasswordCredentialProviderCompatible();

    boolean isTruststorePasswordScriptBased();
  }

  // PEM truststores add nothing to the shared location and format settings.
  interface PemSslClientDescriptor extends SslClientDescriptor {
  }

  CertificateFileFormat getTruststoreFormat();

  AutoTlsMode getAutoTlsMode();

  String getTruststoreLocationConfigName();

  String getTruststoreLocationDefault();
}

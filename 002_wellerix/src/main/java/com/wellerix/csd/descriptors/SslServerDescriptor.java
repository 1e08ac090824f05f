/*
 * Reads a role's server TLS settings. "jks" gives a keystore with store and key passwords, and
 * "pem" gives separate key, certificate and CA files. With no format the JKS kind is used, and the
 * format is still bound to getKeystoreFormat.
 */
package com.wellerix.csd.descriptors;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The TLS settings of a role that serves connections. The "keystoreFormat" property of the JSON
 * object decides the kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "keystoreFormat", visible = true,
    defaultImpl = SslServerDescriptor.JksSslServerDescriptor.class)
@JsonSubTypes({
    @JsonSubTypes.Type(value = SslServerDescriptor.JksSslServerDescriptor.class, name = "jks"),
    @JsonSubTypes.Type(value = SslServerDescriptor.PemSslServerDescriptor.class, name = "pem")
})
public interface SslServerDescriptor {

  // The key password has its own parameter and optionality, separate from the store password.
  interface JksSslServerDescriptor extends SslServerDescriptor {

    String getKeystoreLocationConfigName();

    String getKeystorePasswordConfigName();

    CsdParameterOptionality getKeyPasswordOptionality();

    String getKeystoreKeyPasswordConfigName();

    String getKeystoreLocationDefault();

    String getKeystorePasswordDefault();

    String getKeystoreKeyPasswordDefault();

    /** The alias of the role's key in the keystore. */
    String getKeyIdentifier();

    boolean isKeystorePasswordCredentialProviderCompatible();

    boolean isKeystorePasswordScriptBased();

    boolean isKeystoreKeyPasswordCredentialProviderCompatible();

    boolean isKeystoreKeyPasswordScriptBased();
  }

  // PEM has no store; only the private key carries a password.
  interface PemSslServerDescriptor extends SslServerDescriptor {

    String getPrivateKeyLocationConfigName();

    String getPrivateKeyPasswordConfigName();

    String getCertificateLocationConfigName();

    String getCaCertificateLocationConfigName();

    String getPrivateKeyLocationDefault();

    String getCertificateLocationDefault();

    String getCaCertificateLocationDefault();

    boolean isPrivateKeyPasswordCredentialProviderCompatible();

    boolean isPrivateKeyPasswordScriptBased();
  }

  // Bound from the same keystoreFormat value that chose the subtype.
  CertificateFileFormat getKeystoreFormat();

  String getEnabledConfigName();

  // Whether the TLS-enabled parameter is required, optional or not exposed.
  CsdParameterOptionality getEnabledOptionality();

  AutoTlsMode getAutoTlsMode();

  // Each ConfigName and Format pair names a parameter and how its value is written.
  String getTlsProtocolConfigName();

  TlsProtocolFormat getTlsProtocolFormat();

  String getTlsCipherSuiteConfigName();

  TlsCipherSuiteFormat getTlsCipherSuiteFormat();
}

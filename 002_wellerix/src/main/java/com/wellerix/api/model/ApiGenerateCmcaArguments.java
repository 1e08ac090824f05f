/*
 * Carries the arguments for a request bound to the XML element generateCmcaArguments: SSH login
 * details, boolean flags, a location, certificate and key strings, store passwords, a list of
 * per-host certificate info and a configure-all flag. Every field is a nullable wrapper or
 * reference, so null means unset. equals and hashCode compare all sixteen fields, secrets
 * included, while toString replaces each secret that is set with REDACTED.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "generateCmcaArguments")
public class ApiGenerateCmcaArguments {
  /** Stands in for secrets in toString. */
  private static final String REDACTED = "REDACTED";

  /**
   * Held as a Long, whereas ApiGenerateHostCertsArguments holds its port as an Integer; null
   * leaves the port unset.
   */
  private Long sshPort;
  private String userName;
  /**
   * password, passphrase and privateKey are secret strings: the getters return them in plain text,
   * and only toString masks them.
   */
  private String password;
  private String passphrase;
  private String privateKey;
  /**
   * As boxed flags, null, false and true are three distinct states, and equals treats null as
   * different from false.
   */
  private Boolean customCA;
  private Boolean interpretAsFilenames;
  private String location;
  /**
   * cmHostCert and caCert are printed by toString in full, while cmHostKey is masked.
   */
  private String cmHostCert;
  private String cmHostKey;
  private String caCert;
  /**
   * keystorePasswd and truststorePasswd are both masked in toString.
   */
  private String keystorePasswd;
  private String truststorePasswd;
  private String trustedCaCerts;
  /**
   * Printed in full by toString through List.toString and the toString of each element.
   */
  private List<ApiHostCertInfo> hostCerts;
  private Boolean configureAllServices;

  public ApiGenerateCmcaArguments() {
  }

  public Long getSshPort() {
    return sshPort;
  }

  public void setSshPort(Long sshPort) {
    this.sshPort = sshPort;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPassphrase() {
    return passphrase;
  }

  public void setPassphrase(String passphrase) {
    this.passphrase = passphrase;
  }

  public String getPrivateKey() {
    return privateKey;
  }

  public void setPrivateKey(String privateKey) {
    this.privateKey = privateKey;
  }

  /**
   * This and the other is-getters return a boxed Boolean that may be null, so callers must check
   * before unboxing.
   */
  public Boolean isCustomCA() {
    return customCA;
  }

  public void setCustomCA(Boolean customCA) {
    this.customCA = customCA;
  }

  public Boolean isInterpretAsFilenames() {
    return interpretAsFilenames;
  }

  public void setInterpretAsFilenames(Boolean interpretAsFilenames) {
    this.interpretAsFilenames = interpretAsFilenames;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getCmHostCert() {
    return cmHostCert;
  }

  public void setCmHostCert(String cmHostCert) {
    this.cmHostCert = cmHostCert;
  }

  public String getCmHostKey() {
    return cmHostKey;
  }

  public void setCmHostKey(String cmHostKey) {
    this.cmHostKey = cmHostKey;
  }

  public String getCaCert() {
    return caCert;
  }

  public void setCaCert(String caCert) {
    this.caCert = caCert;
  }

  public String getKeystorePasswd() {
    return keystorePasswd;
  }

  public void setKeystorePasswd(String keystorePasswd) {
    this.keystorePasswd = keystorePasswd;
  }

  public String getTruststorePasswd() {
    return truststorePasswd;
  }

  public void setTruststorePasswd(String truststorePasswd) {
    this.truststorePasswd = truststorePasswd;
  }

  public String getTrustedCaCerts() {
    return trustedCaCerts;
  }

  public void setTrustedCaCerts(String trustedCaCerts) {
    this.trustedCaCerts = trustedCaCerts;
  }

  public List<ApiHostCertInfo> getHostCerts() {
    return hostCerts;
  }

  public void setHostCerts(List<ApiHostCertInfo> hostCerts) {
    this.hostCerts = hostCerts;
  }

  public Boolean isConfigureAllServices() {
    return configureAllServices;
  }

  public void setConfigureAllServices(Boolean configureAllServices) {
    this.configureAllServices = configureAllServices;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiGenerateCmcaArguments that = (ApiGenerateCmcaArguments) o;
    // The secret fields take part in equality, so two argument sets with the same settings but
    // different passwords are unequal.
    return Objects.equal(sshPort, that.sshPort) &&
        Objects.equal(userName, that.userName) &&
        Objects.equal(password, that.password) &&
        Objects.equal(passphrase, that.passphrase) &&
        Objects.equal(privateKey, that.privateKey) &&
        Objects.equal(customCA, that.customCA) &&
        Objects.equal(interpretAsFilenames, that.interpretAsFilenames) &&
        Objects.equal(location, that.location) &&
        Objects.equal(cmHostCert, that.cmHostCert) &&
        Objects.equal(cmHostKey, that.cmHostKey) &&
        Objects.equal(caCert, that.caCert) &&
        Objects.equal(keystorePasswd, that.keystorePasswd) &&
        Objects.equal(truststorePasswd, that.truststorePasswd) &&
        Objects.equal(trustedCaCerts, that.trustedCaCerts) &&
        Objects.equal(hostCerts, that.hostCerts) &&
        Objects.equal(configureAllServices, that.configureAllServices);
  }

  @Override
  public int hashCode() {
    // The hash includes the secrets as well, matching the fields equals compares.
    return Objects.hashCode(sshPort, userName, password, passphrase, privateKey, customCA, interpretAsFilenames, location, cmHostCert, cmHostKey, caCert, keystorePasswd, truststorePasswd, trustedCaCerts, hostCerts, configureAllServices);
  }

  @Override
  public String toString() {
    // Each secret shows as null when unset and as REDACTED for any non-null value, so a printed
    // object reveals which secrets were supplied but not what they are. For example, a password
    // plus a null privateKey prints password=REDACTED, privateKey=null.
    return MoreObjects.toStringHelper(this)
        .add("sshPort", sshPort)
        .add("userName", userName)
        .add("password", password == null ? null : REDACTED)
        .add("passphrase", passphrase == null ? null : REDACTED)
        .add("privateKey", privateKey == null ? null : REDACTED)
        .add("customCA", customCA)
        .add("interpretAsFilenames", interpretAsFilenames)
        .add("location", location)
        .add("cmHostCert", cmHostCert)
        .add("cmHostKey", cmHostKey == null ? null : REDACTED)
        .add("caCert", caCert)
        .add("keystorePasswd", keystorePasswd == null ? null : REDACTED)
        .add("truststorePasswd", truststorePasswd == null ? null : REDACTED)
        .add("trustedCaCerts", trustedCaCerts)
        .add("hostCerts", hostCerts)
        .add("configureAllServices", configureAllServices)
        .toString();
  }
}

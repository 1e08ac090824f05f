/*
 * Holds the arguments for generating the CMCA: SSH connection settings from the superclass, plus
 * whether a custom CA is used, where it lives and the certificate material. of() builds these
 * arguments from the API arguments, and GenerateCmcaCmdWork reads them to decide which certmanager
 * command to run. That work may also overwrite the location. equals and hashCode cover every field
 * plus the superclass state, while toString lists only three fields.
 */
package com.wellerix.cmf.command;

import com.wellerix.api.model.ApiGenerateCmcaArguments;
import com.wellerix.api.model.ApiHostCertInfo;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

public class GenerateCmcaCmdArgs extends SshCmdArgs {

  // Whether to use custom CA certificates or not
  private boolean customCA = false;

  /**
   * When true, cmHostCert, cmHostKey, caCert, the two password values and trustedCaCerts are
   * treated as paths and passed straight to certmanager. When false, they hold the contents
   * themselves, which GenerateCmcaCmdWork writes into temporary files and deletes after the run.
   * The flag is also passed along when hostCerts are imported.
   */
  private boolean interpretAsFilenames = true;

  // The location of CMCA to manage. This is allowed to be blank, in which case
  // the certificates should be stored in the DB instead.
  private String location;

  /**
   * Any of these values may be left blank when customCA is false. When customCA
   * is true all these values must be set and they must be valid.
   */
  private String cmHostCert;
  private String cmHostKey;
  private String caCert;
  /**
   * The two password values go to certmanager as --keystore-pw-file and --truststore-pw-file, so
   * they are file names or file contents according to interpretAsFilenames.
   */
  private String keystorePasswd;
  private String truststorePasswd;

  /**
   * This may be left blank regardless of whether customCA is true or false.
   */
  private String trustedCaCerts;

  /**
   * Imported only when customCA is true and the list is non-empty; a null list counts as empty.
   */
  private List<ApiHostCertInfo> hostCerts;

  /**
   * When true, GenerateCmcaCommand adds a step that configures TLS for all services plus a
   * Kerberos reconfigure step per cluster; when false, only the management services are
   * configured.
   */
  private boolean configureAllServices;

  /**
   * Leaves customCA false, interpretAsFilenames true and every other field null or false.
   */
  public GenerateCmcaCmdArgs() {
  }

  public GenerateCmcaCmdArgs(SshCmdArgs sshCmdArgs, boolean customCA,
      boolean interpretAsFilenames, String location,
      String cmHostCert, String cmHostKey,
      String caCert, String keystorePasswd,
      String truststorePasswd, String trustedCaCerts,
      List<ApiHostCertInfo> hostCerts,
      boolean configureAllServices) {
    super(sshCmdArgs);

    this.customCA = customCA;
    this.interpretAsFilenames = interpretAsFilenames;
    this.location = location;
    this.cmHostCert = cmHostCert;
    this.cmHostKey = cmHostKey;
    this.caCert = caCert;
    this.keystorePasswd = keystorePasswd;
    this.truststorePasswd = truststorePasswd;
    this.trustedCaCerts = trustedCaCerts;
    // The list is stored by reference, so later changes to the caller's list are visible here and
    // affect equals and hashCode.
    this.hostCerts = hostCerts;
    this.configureAllServices = configureAllServices;
  }


  /**
   * Builds the command arguments from the API arguments.
   */
  public static GenerateCmcaCmdArgs of(ApiGenerateCmcaArguments args) {
    // Only the SSH port, user name, password, passphrase and private key are carried over into a
    // fresh SshCmdArgs.
    SshCmdArgs sshCmdArgs = new SshCmdArgs();
    sshCmdArgs.setSshPort(args.getSshPort());
    sshCmdArgs.setUserName(args.getUserName());
    sshCmdArgs.setPassword(args.getPassword());
    sshCmdArgs.setPassphrase(args.getPassphrase());
    sshCmdArgs.setPrivateKey(args.getPrivateKey());

    return new GenerateCmcaCmdArgs(
        sshCmdArgs,
        args.isCustomCA(),
        args.isInterpretAsFilenames(),
        args.getLocation(),
        args.getCmHostCert(),
        args.getCmHostKey(),
        args.getCaCert(),
        args.getKeystorePasswd(),
        args.getTruststorePasswd(),
        args.getTrustedCaCerts(),
        args.getHostCerts(),
        args.isConfigureAllServices()
    );
  }

  public boolean isCustomCA() {
    return customCA;
  }
  public void setCustomCA(boolean customCA) {
    this.customCA = customCA;
  }

  public boolean isInterpretAsFilenames() { return interpretAsFilenames; }
  public void setInterpretAsFilenames(boolean interpretAsFilenames) {
    this.interpretAsFilenames = interpretAsFilenames;
  }

  public String getLocation() {
    return location;
  }
  public void setLocation(String location) {
    // GenerateCmcaCmdWork.doWork calls this to replace an empty location with a temporary
    // directory path, so after a DB-backed run the location is no longer empty.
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

  /**
   * Only customCA, interpretAsFilenames and location are added; the certificate, key and password
   * strings, hostCerts and configureAllServices never appear in the string output.
   */
  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return super.toStringHelper()
        .add("customCA", customCA)
        .add("interpretAsFilenames", interpretAsFilenames)
        .add("location", location);
  }

  @Override
  public boolean equals(Object obj) {
    // Superclass state is compared first, so objects that differ in SSH settings are unequal
    // before any field here is checked.
    if (!super.equals(obj)) {
      return false;
    }
    if (obj instanceof GenerateCmcaCmdArgs) {
      GenerateCmcaCmdArgs that = (GenerateCmcaCmdArgs)obj;
      return this.customCA == that.customCA
          && this.interpretAsFilenames == that.interpretAsFilenames
          && this.configureAllServices == that.configureAllServices
          && Objects.equal(this.location, that.location)
          && Objects.equal(this.cmHostCert, that.cmHostCert)
          && Objects.equal(this.cmHostKey, that.cmHostKey)
          && Objects.equal(this.caCert, that.caCert)
          && Objects.equal(this.keystorePasswd, that.keystorePasswd)
          && Objects.equal(this.truststorePasswd, that.truststorePasswd)
          && Objects.equal(this.trustedCaCerts, that.trustedCaCerts)
          && Objects.equal(this.hostCerts, that.hostCerts);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the superclass hash with exactly the fields that equals compares, keeping equal
    // objects at equal hash codes.
    return Objects.hashCode(
        super.hashCode(),
        customCA,
        interpretAsFilenames,
        location,
        cmHostCert,
        cmHostKey,
        caCert,
        keystorePasswd,
        truststorePasswd,
        trustedCaCerts,
        hostCerts,
        configureAllServices);
  }

  public boolean isConfigureAllServices() {
    return configureAllServices;
  }

  public void setConfigureAllServices(boolean configureAllServices) {
    this.configureAllServices = configureAllServices;
  }
}

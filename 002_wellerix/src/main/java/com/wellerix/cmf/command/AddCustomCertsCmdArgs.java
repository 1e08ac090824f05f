/*
 * Carries the inputs for adding host certificates: a list of ApiHostCertInfo entries, a flag
 * telling whether each entry's certificate and key strings are file paths or content, and a target
 * directory. AddCustomCertsCmdWork reads all three and hands them to CertmanagerRunner. The static
 * of factory copies them from the API arguments. Equality and hashing start from the CmdArgs base
 * and then cover every field.
 */
package com.wellerix.cmf.command;

import com.wellerix.api.model.ApiAddCustomCertsArguments;
import com.wellerix.api.model.ApiHostCertInfo;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

/**
 * {@link CmdArgs} for add custom certificate to the Cloudera Management Agent
 * command.
 */
public class AddCustomCertsCmdArgs extends CmdArgs {
  /**
   * Stays true when the no-argument constructor is used, so the strings go to certmanager as
   * paths; false makes CertmanagerRunner write them to temp files first.
   */
  private boolean interpretAsFilenames = true;
  /**
   * Passed to certmanager as --location. When blank or null, AddCustomCertsCmdWork restores the
   * stored CMCA into a temp directory, or uses a default directory.
   */
  private String location;
  private List<ApiHostCertInfo> hostCerts;

  public AddCustomCertsCmdArgs() {
  }

  public AddCustomCertsCmdArgs(boolean interpretAsFilenames, String location,
      List<ApiHostCertInfo> hostCerts) {
    this.interpretAsFilenames = interpretAsFilenames;
    this.location = location;
    this.hostCerts = hostCerts;
  }

  /**
   * Copies the three values from the API arguments into a new instance.
   */
  public static AddCustomCertsCmdArgs of(ApiAddCustomCertsArguments args) {
    return new AddCustomCertsCmdArgs(args.isInterpretAsFilenames(), args.getLocation(),
                                     args.getHostCerts());
  }

  public boolean isInterpretAsFilenames() {
    return interpretAsFilenames;
  }

  public void setInterpretAsFilenames(boolean interpretAsFilenames) {
    this.interpretAsFilenames = interpretAsFilenames;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public List<ApiHostCertInfo> getHostCerts() {
    return hostCerts;
  }

  public void setHostCerts(List<ApiHostCertInfo> hostCerts) {
    this.hostCerts = hostCerts;
  }

  /**
   * Only the flag and location go into the string form; hostCerts is left out.
   */
  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
            .add("interpretAsFilenames", interpretAsFilenames)
            .add("location", location);
  }

  @Override
  public boolean equals(Object o) {
    // Returns false as soon as the base CmdArgs fields differ, before any field of this class is
    // compared.
    if (!super.equals(o)) {
      return false;
    }
    if (o instanceof AddCustomCertsCmdArgs) {
      AddCustomCertsCmdArgs that = (AddCustomCertsCmdArgs) o;
      return interpretAsFilenames == that.interpretAsFilenames
          && Objects.equal(location, that.location)
          && Objects.equal(hostCerts, that.hostCerts);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), interpretAsFilenames, location, hostCerts);
  }

}

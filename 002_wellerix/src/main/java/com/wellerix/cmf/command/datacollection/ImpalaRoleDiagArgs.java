/*
 * Holds the choices for one role diagnostics run. These are upload details (ticketNumber,
 * comments, phoneHome, licenseKey) and collection settings (stack and minidump counts with their
 * intervals, and the jmap and gcore switches). It is built empty for setters, from JSON through
 * the annotated creator, or from the public API model. ImpalaRoleDetailedDiagCmdWork turns the
 * collection settings into script options, and ImpalaRoleDiagCommand copies the upload details
 * into the upload arguments.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.api.model.ApiImpalaRoleDiagnosticsArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Arguments for diagnostic collection for a role.
 */
public class ImpalaRoleDiagArgs extends SvcCmdArgs {

  /**
   * The support ticket number.
   */
  private String ticketNumber;

  /**
   * Comments for the support ticket.
   */
  private String comments;

  /**
   * Whether to upload the diagnostic data.
   */
  private boolean phoneHome;

  /**
   * License key.
   */
  private String licenseKey;

  /**
   * The number of collection events for Java stacks.
   */
  private int stacksCount;

  /**
   * Number of seconds between stack collection events.
   */
  private int stacksIntervalSeconds;

  /**
   * Whether to collect histogram of Java object via jmap.
   */
  private boolean jmap;

  /**
   * Whether to collect core dump via gcore.
   */
  private boolean gcore;

  /**
   * The number of collection events for Impala minidumps.
   */
  private int minidumpsCount;

  /**
   * Number of seconds between minidump collection events.
   */
  private int minidumpsIntervalSeconds;

  /**
   * Leaves strings null, counts at zero and flags false until setters fill them.
   */
  public ImpalaRoleDiagArgs() {
  }

  /**
   * Parameter names must match the JSON keys for this object, so adding a field needs both a
   * parameter here and an assignment below.
   */
  @JsonCreator
  public ImpalaRoleDiagArgs(
      @JsonProperty("ticketNumber") String ticketNumber,
      @JsonProperty("comments") String comments,
      @JsonProperty("phoneHome") boolean phoneHome,
      @JsonProperty("licenseKey") String licenseKey,
      @JsonProperty("stacksCount") int stacksCount,
      @JsonProperty("stacksIntervalSeconds") int stacksIntervalSeconds,
      @JsonProperty("jmap") boolean jmap,
      @JsonProperty("gcore") boolean gcore,
      @JsonProperty("minidumpsCount") int minidumpsCount,
      @JsonProperty("minidumpsIntervalSeconds") int minidumpsIntervalSeconds
      ) {
    this.ticketNumber = ticketNumber;
    this.comments = comments;
    this.phoneHome = phoneHome;
    this.licenseKey = licenseKey;
    this.stacksCount = stacksCount;
    this.stacksIntervalSeconds = stacksIntervalSeconds;
    this.jmap = jmap;
    this.gcore = gcore;
    this.minidumpsCount = minidumpsCount;
    this.minidumpsIntervalSeconds = minidumpsIntervalSeconds;
  }

  /**
   * Copies every field from the API object except licenseKey, which stays null. The command takes
   * the upload license from LicenseData, not from these args. A null args throws
   * NullPointerException on the first getter.
   */
  public ImpalaRoleDiagArgs(ApiImpalaRoleDiagnosticsArgs args) {
    this.ticketNumber = args.getTicketNumber();
    this.comments = args.getComments();
    this.gcore = args.isGcore();
    this.jmap = args.isJmap();
    this.minidumpsCount = args.getMinidumpsCount();
    this.minidumpsIntervalSeconds = args.getMinidumpsIntervalSeconds();
    this.stacksCount = args.getStacksCount();
    this.stacksIntervalSeconds = args.getStacksIntervalSeconds();
    this.phoneHome = args.isPhoneHome();
  }

  public String getTicketNumber() {
    return ticketNumber;
  }

  public void setTicketNumber(String ticketNumber) {
    this.ticketNumber = ticketNumber;
  }

  public String getComments() {
    return comments;
  }

  public void setComments(String comments) {
    this.comments = comments;
  }

  public boolean isPhoneHome() {
    return phoneHome;
  }

  public void setPhoneHome(boolean phoneHome) {
    this.phoneHome = phoneHome;
  }

  public String getLicenseKey() {
    return licenseKey;
  }

  public void setLicenseKey(String licenseKey) {
    this.licenseKey = licenseKey;
  }

  public int getMinidumpsIntervalSeconds() {
    return minidumpsIntervalSeconds;
  }

  /**
   * Despite the parameter name, the value is stored as seconds.
   */
  public void setMinidumpsIntervalSeconds(int minidumpsInterval) {
    this.minidumpsIntervalSeconds = minidumpsInterval;
  }

  public int getMinidumpsCount() {
    return minidumpsCount;
  }

  public void setMinidumpsCount(int minidumpsCount) {
    this.minidumpsCount = minidumpsCount;
  }

  /**
   * When true, getArguments adds a bare --gcore flag with no value.
   */
  public boolean isGcore() {
    return gcore;
  }

  public void setGcore(boolean gcore) {
    this.gcore = gcore;
  }

  /**
   * When true, getArguments adds a bare --jmap flag with no value.
   */
  public boolean isJmap() {
    return jmap;
  }

  public void setJmap(boolean jmap) {
    this.jmap = jmap;
  }

  public int getStacksIntervalSeconds() {
    return stacksIntervalSeconds;
  }

  public void setStacksIntervalSeconds(int stacksIntervalSeconds) {
    this.stacksIntervalSeconds = stacksIntervalSeconds;
  }

  /**
   * No range is enforced in this class, so the count reaches the script exactly as given.
   */
  public int getStacksCount() {
    return stacksCount;
  }

  public void setStacksCount(int stacksCount) {
    this.stacksCount = stacksCount;
  }
}

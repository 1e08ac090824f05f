package com.wellerix.cmf.model;

/**
 * Helpers for diagnostics events.
 */
public class DiagnosticsUtils {

  private DiagnosticsUtils() {
  }

  /**
   * The name of an event of the type in the phase, such as "PARCEL_DOWNLOAD_START".
   */
  public static String constructDiagnosticsEventName(Enums.DiagnosticsEventType type,
      Enums.DiagnosticsEventPhase phase) {
    return type.name() + "_" + phase.name();
  }
}

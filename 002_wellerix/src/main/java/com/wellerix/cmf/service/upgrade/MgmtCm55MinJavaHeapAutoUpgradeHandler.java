package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMultimap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raises the Java heap of the Reports Manager role and its role config groups to at least 256 MB.
 * It changes only parseable values below that.
 */
@RegisteredVersion("5.5")
public class MgmtCm55MinJavaHeapAutoUpgradeHandler extends MgmtUpdateValueAutoUpgradeHandler {
  private static final Logger LOG =
      LoggerFactory.getLogger(MgmtCm55MinJavaHeapAutoUpgradeHandler.class);

  @VisibleForTesting
  static final String REV_MSG = "Updated Java heap configuration to 256MB if it is set"
      + " to below that.";

  @VisibleForTesting
  static final String HEAPSIZE_TEMPLATE_NAME = "headlamp_heapsize";

  static final long MIN_HEAP = 256L * 1024 * 1024;

  public MgmtCm55MinJavaHeapAutoUpgradeHandler() {
    super(ImmutableMultimap.of("REPORTSMANAGER", HEAPSIZE_TEMPLATE_NAME), REV_MSG);
  }

  @Override
  protected boolean shouldUpdateConfig(ApiConfig cfg) {
    return isBelowMinHeap(cfg.getValue());
  }

  @Override
  protected String getUpdatedValue(ApiConfig cfg) {
    return Long.toString(MIN_HEAP);
  }

  /**
   * Whether a heap size in bytes is below 256 MB; an unparseable size is left as it is.
   */
  static boolean isBelowMinHeap(String heapSize) {
    try {
      return Long.parseLong(heapSize) < MIN_HEAP;
    } catch (NumberFormatException e) {
      LOG.warn("Heap size config '" + heapSize + "' is invalid");
      return false;
    }
  }
}

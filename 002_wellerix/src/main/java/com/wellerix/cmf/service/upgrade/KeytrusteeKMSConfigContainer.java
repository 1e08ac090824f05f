/*
 * Holds the Key Trustee KMS service configs, role configs and host ids that are serialized
 * together as one JSON upgrade-state value.
 */
package com.wellerix.cmf.service.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeytrusteeKMSConfigContainer {
  public final Map<String, String> serviceConfigs = new HashMap<>();
  public final Map<String, String> roleConfigs = new HashMap<>();
  public final List<String> hostIds = new ArrayList<>();
}

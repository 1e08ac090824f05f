package com.wellerix.csd.descriptors;

import java.util.Map;

public interface GatewayLoggingDescriptor {

  String getConfigFilename();

  CsdLoggingType getLoggingType();

  Map<String, String> getAdditionalConfigs();
}

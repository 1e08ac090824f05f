/*
 * Parses the JSON of the monitoring definitions into a ServiceMonitoringDefinitionsDescriptor by
 * handing the bytes to the shared SDL object mapper.
 */
package com.wellerix.csd.components;

import com.wellerix.common.Parser;
import com.wellerix.csd.descriptors.ServiceMonitoringDefinitionsDescriptor;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Reads monitoring definitions (the "descriptor/service.mdl" file of a CSD) from their JSON.
 */
public class JsonMdlParser implements Parser<ServiceMonitoringDefinitionsDescriptor> {

  private final JsonSdlObjectMapper mapper;

  public JsonMdlParser(JsonSdlObjectMapper mapper) {
    // A null mapper fails here at construction instead of at the first parse.
    this.mapper = Preconditions.checkNotNull(mapper);
  }

  @Override
  public ServiceMonitoringDefinitionsDescriptor parse(byte[] data) throws IOException {
    return mapper.readValue(data, ServiceMonitoringDefinitionsDescriptor.class);
  }
}

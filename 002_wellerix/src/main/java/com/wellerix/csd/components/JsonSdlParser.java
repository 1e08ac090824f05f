package com.wellerix.csd.components;

import com.wellerix.common.Parser;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Reads a service descriptor (the "descriptor/service.sdl" file of a CSD) from its JSON.
 */
public class JsonSdlParser implements Parser<ServiceDescriptor> {

  private final JsonSdlObjectMapper mapper;

  public JsonSdlParser(JsonSdlObjectMapper mapper) {
    this.mapper = Preconditions.checkNotNull(mapper);
  }

  @Override
  public ServiceDescriptor parse(byte[] data) throws IOException {
    return mapper.readValue(data, ServiceDescriptor.class);
  }
}

package com.wellerix.csd.components;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.mrbean.MrBeanModule;

/**
 * The JSON mapper of the descriptor languages (SDL and MDL). Descriptors are interfaces; the
 * mapper builds their implementations from the JSON objects. Enum values are matched without
 * regard to case, and properties the interfaces don't read are skipped.
 */
public class JsonSdlObjectMapper extends ObjectMapper {

  private static final long serialVersionUID = 1L;

  public JsonSdlObjectMapper() {
    registerModule(new MrBeanModule());
    configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
  }
}

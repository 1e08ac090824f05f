package com.wellerix.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

/**
 * The JSON mapper of the REST API. The model classes carry JAXB annotations: Jackson's own
 * annotations win, JAXB's come second. List wrappers are written under their wrapper name
 * ("items"), null fields are left out and dates are ISO-8601 strings in UTC.
 */
public class ApiObjectMapper extends ObjectMapper {
  private static final long serialVersionUID = 1L;

  public ApiObjectMapper() {
    AnnotationIntrospector jaxb = new JaxbAnnotationIntrospector(getTypeFactory());
    setAnnotationIntrospector(
        AnnotationIntrospector.pair(new JacksonAnnotationIntrospector(), jaxb));
    configure(MapperFeature.USE_WRAPPER_NAME_AS_PROPERTY_NAME, true);
    setSerializationInclusion(JsonInclude.Include.NON_NULL);
    configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    setDateFormat(new StdDateFormat().withColonInTimeZone(true));
  }
}

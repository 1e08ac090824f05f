package com.wellerix.api.filter;

import com.wellerix.api.filter.FilterContext.FilterAction;

import java.io.IOException;

/**
 * Interface for filters that apply to incoming requests.
 */
public interface RequestFilter {

  /**
   * A method called with each request received by the API code.
   *
   * A filter may set a Response in the FilterContext and return STOP to
   * end the processing of the request early.
   *
   * @param context Context for the request.
   * @return Whether the next filters should continue process the request.
   */
  FilterAction preFilter(FilterContext context) throws IOException;

}

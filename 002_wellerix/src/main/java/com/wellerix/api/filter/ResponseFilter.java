package com.wellerix.api.filter;

import com.wellerix.api.filter.FilterContext.FilterAction;

import java.io.IOException;

/**
 * Interface for filters that apply to all responses.
 */
public interface ResponseFilter {

  /**
   * A method called with each response just before it is sent to the client.
   *
   * @param context Context for the request.
   * @return Whether the next filters should continue process the request.
   */
  FilterAction postFilter(FilterContext context) throws IOException;

}

package com.wellerix.cmf.service.config;

import com.wellerix.cmf.event.FiltererConfig;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class LogEventWhitelistParser {

  /**
   * Parses and validates the content of a log whitelist. Returns true if the log is valid, or
   * throws an exception if it is not.
   *
   * @param whitelist The log whitelist as a json string
   * @return True if the whitelist is valid
   * @throws LogEventWhitelistParserException if the whitelist parsing failed
   */
  public boolean parseAndValidate(String whitelist) throws LogEventWhitelistParserException {
    // Blank input, including null or whitespace only, is rejected before any JSON parsing takes
    // place.
    if (StringUtils.isBlank(whitelist)) {
      throw new LogEventWhitelistParserException("Text is blank");
    }
    try {
      // Parsing is done only for validation; both of its failure types are rethrown as the checked
      // exception with the same message.
      FiltererConfig.fromJsonString(whitelist);
      return true;
    } catch (IllegalArgumentException e) {
      throw new LogEventWhitelistParserException(e.getMessage());
    } catch (IOException e) {
      throw new LogEventWhitelistParserException(e.getMessage());
    }
  }

}

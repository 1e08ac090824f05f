package com.wellerix.cmf.service.config;

import com.wellerix.cmf.event.FiltererConfig;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Validates a log tailing config, a JSON object mapping file paths to rule objects.
 */
public class LogTailingParamParser {

  private static final ObjectMapper mapper = new ObjectMapper();

  public void parseAndValidate(final String input) throws LogTailingParserException {
    if (StringUtils.isBlank(input)) {
      throw new LogTailingParserException("Text is blank");
    }
    try {
      // Input that is not a JSON object fails here with an IOException and is wrapped as the
      // checked exception.
      Map<String, Object> topLevelMap = (Map<String, Object>) mapper.readValue(input, Map.class);

      for (Object key : topLevelMap.keySet()) {
        if (!(key instanceof String)) {
          throw new IllegalArgumentException("Improper structure for config, keys must be filepaths");
        }

        Object rules = topLevelMap.get(key);
        // Every value must itself be a JSON object; arrays, strings and null are rejected.
        if (!(rules instanceof Map)) {
          throw new IllegalArgumentException("Improper structure for config, filepath must reference a rule object");
        }

        // Since we effectively use the output of this & feed the args into filtererConfig, we just check that we can use
        // the args to create a valid filtererConfig - then exactly what fails won't matter much
        // No side effects here, we only care if we can construct this or not
        FiltererConfig.fromDataStructureTree((Map<String, Object>) rules);
      }
    } catch (IllegalArgumentException e) {
      // Unlike the whitelist parser, the original exception is kept as the cause.
      throw new LogTailingParserException(e);
    } catch (IOException e) {
      throw new LogTailingParserException(e);
    }
  }
}

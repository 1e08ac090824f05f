package com.wellerix.cmf.service.yarn;

import com.google.common.annotations.VisibleForTesting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for parsing the min and max resource specifications.
 */
class FSResourceConfigParser {

  @VisibleForTesting
  static Pattern getPatternForSearch(boolean onlyMatchAtBeginningString, boolean isPercent,
      String resourcePattern) {
    if (onlyMatchAtBeginningString) {
      if (isPercent) {
        // The new style needs "name = value"; the resource name is placed in the regex as is, so
        // dots such as in "yarn.io/gpu" match any character.
        return Pattern.compile(resourcePattern +
                               NEW_STYLE_PERCENT_PATTERN_POSTFIX); // e.g. memory-mb = 50% sort of string.
      }
      return Pattern.compile(resourcePattern +
                             NEW_STYLE_PATTERN_POSTFIX); // e.g. memory-mb = 2048 sort of string.
    }
    if (isPercent) {
      // Patterns like "n(.m)% resource"
      String pattern = OLD_STYLE_PERCENT_PATTERN_PREFIX;
      if (resourcePattern != null) {
        pattern += resourcePattern; // (e.g. cpu or memory).
      }
      return Pattern.compile(pattern);
    }
    // Patterns like "n resource" (e.g. "2048 mb")
    String pattern = OLD_STYLE_PATTERN_PREFIX + resourcePattern;
    return Pattern.compile(pattern);
  }

  private static final String OLD_STYLE_PATTERN_PREFIX = "(\\d+) ?"; // e.g. "(\\d+) ?mb"
  private static final String OLD_STYLE_PERCENT_PATTERN_PREFIX =
    "((\\d+)(\\.\\d*)?)\\s*%\\s*"; // e.g. "((\\d+)(\\.\\d*)?)\\s*%\\s*cpu"
  private static final String NEW_STYLE_PATTERN_POSTFIX = "\\s*=\\s*(\\d+)";
  private static final String NEW_STYLE_PERCENT_PATTERN_POSTFIX =
    "\\s*=\\s*((\\d+)(\\.\\d*)?)\\s*%" ;

  private String queue;
  private String value;

  /**
   * Constructs a parser for the contents of minTag or maxTag of given queue.
   *
   * @param queue The name of queue.
   * @param value The contents of minTag or maxTag of queue.
   */
  FSResourceConfigParser(String queue, String value) {
    this.queue = queue;
    this.value = value;
  }

  /**
   * Parses the resource specification.
   * @return the parsed queue resource
   * @throws com.wellerix.cmf.service.yarn.FSSerializer.InvalidQueueResourcesException
   */
  Queue.Resource parse() throws FSSerializer.InvalidQueueResourcesException {
    try {
      // example:
      // old style: "1024 mb, 1 vcores", "2 vcores, 1024 mb"
      // new style: "memory-mb = 1024, vcores = 1", "vcores = 1, memory-mb = 1024"

      return parse(value.contains("="), value.contains("%"));
    } catch (RuntimeException ex) {
      throw new FSSerializer.InvalidQueueResourcesException(queue, value);
    }
  }

  private Queue.Resource parse(boolean newStyle, boolean percentage)
      throws FSSerializer.InvalidQueueResourcesException {
    String memoryString;
    // The style is chosen by whether the text contains "=" at all. For example, "50% memory, 20%
    // cpu" uses "memory" and "cpu" and "1024 mb, 1 vcores" uses "mb" and "vcores".
    if (newStyle) {
      memoryString = "memory-mb";
    } else if (percentage) {
      memoryString = "memory";
    } else {
      memoryString = "mb";
    }
    String vcoresString;
    if (!newStyle && percentage) {
      vcoresString = "cpu";
    } else {
      vcoresString = "vcores";
    }

    // Just hardcode it to yarn.io/gpu
    String gpuString = "yarn.io/gpu";

    Matcher matchMemory = getPatternForSearch(newStyle, percentage, memoryString).matcher(value);

    Matcher matchCPU = getPatternForSearch(newStyle, percentage, vcoresString).matcher(value);

    Matcher matchGPU = getPatternForSearch(newStyle, percentage, gpuString).matcher(value);

    Matcher percentMatcher = getPatternForSearch(newStyle, percentage, null).matcher(value);

    Queue.Resource result = new Queue.Resource();
    if (newStyle) {
      // Memory-mb = 1234, vcores = 123
      if ((matchMemory.find() | matchCPU.find() | matchGPU.find())) {
        if (percentage) {
          try {
            result.memoryPercent = Float.parseFloat(matchMemory.group(1));
          } catch (IllegalStateException ex) {
          }
          try {
            result.cpuPercent = Float.parseFloat(matchCPU.group(1));
          } catch (IllegalStateException ex) {
          }
          try {
            result.gpuPercent = Float.parseFloat(matchGPU.group(1));
          } catch (IllegalStateException ex) {
          }
        } else /* non-percentage */ {
          try {
            result.memory =  Integer.parseInt(matchMemory.group(1));
          } catch (IllegalStateException ex) {
          }
          try {
            result.vcores = Integer.parseInt(matchCPU.group(1));
          } catch (IllegalStateException ex) {
          }
          try {
            result.gpu = Integer.parseInt(matchGPU.group(1));
          } catch (IllegalStateException ex) {

          }
        }
        return result;
      }
    } else  { // Old style MB/percentage
      // In the old style both memory and CPU must be present, and GPU is never read.
      if (matchMemory.find() && matchCPU.find()) {
        if (percentage) {
          result.memoryPercent = Float.parseFloat(matchMemory.group(1));
          result.cpuPercent = Float.parseFloat(matchCPU.group(1));
        } else {
          result.memory = Integer.parseInt(matchMemory.group(1));
          result.vcores = Integer.parseInt(matchCPU.group(1));
        }
        return result;
      } else if (percentage && percentMatcher.find()) {
        result.memoryPercent = Float.parseFloat(percentMatcher.group(1));
        result.cpuPercent = result.memoryPercent;
        return result;
      }
    }
    throw new FSSerializer.InvalidQueueResourcesException(queue, value);
  }
}

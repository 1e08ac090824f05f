/*
 * Builds lists of HardcodedConfigEvaluator instances that pair each layout-pattern key with a
 * constant pattern for the given Hive roles. There is one list for log4j 1.x keys (RFA and
 * console) and one for log4j2 keys (DRFA and console). Builders are returned so callers can add
 * evaluators before building. The composed patterns are, for example, RFA_PATTERN "%d{ISO8601}
 * %-5p %c: [%t]: %m%n" and DRFA_PATTERN "%d{DEFAULT} %-5p %c: [%t]: %m%n".
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.google.common.collect.ImmutableList;

import java.util.Set;

public class Log4jEvaluatorHelper {

  private static final String CONSOLE_PATTERN =
      "%d{yy/MM/dd HH:mm:ss} %-5p %c{2}: [%t]: %m%n";
  private static final String COMMON_APPENDER_PATTERN = "%-5p %c: [%t]: %m%n";
  private static final String RFA_PATTERN =
      "%d{ISO8601} " + COMMON_APPENDER_PATTERN;
  private static final String DRFA_PATTERN =
      "%d{DEFAULT} " + COMMON_APPENDER_PATTERN;

  static ImmutableList.Builder<AbstractGenericConfigEvaluator>
  makeLog4jConfigAppenderEvaluatorsBuilder(
      Set<HiveServiceHandler.RoleNames> roles) {
    return ImmutableList.<AbstractGenericConfigEvaluator>builder().add(
        new HardcodedConfigEvaluator("log4j.appender.RFA.layout.ConversionPattern",
            RFA_PATTERN, roles), new HardcodedConfigEvaluator(
            "log4j.appender.console.layout.ConversionPattern",
            CONSOLE_PATTERN, roles)
    );
  }

  static ImmutableList.Builder<AbstractGenericConfigEvaluator>
  makeLog4j2ConfigAppenderEvaluatorsBuilder(
      Set<HiveServiceHandler.RoleNames> roles) {
    return ImmutableList.<AbstractGenericConfigEvaluator>builder().add(
        new HardcodedConfigEvaluator("appender.DRFA.layout.pattern",
            DRFA_PATTERN, roles),
        new HardcodedConfigEvaluator("appender.console.layout.pattern",
            CONSOLE_PATTERN, roles)
    );
  }

}

package com.wellerix.cmf.tsquery;

import org.antlr.runtime.BitSet;

/**
 * Holds only follow sets, one per grammar element within each rule. Each is an
 * org.antlr.runtime.BitSet, and bit n of word n/64 stands for token type n. The values are tied to
 * the token type numbering, so renumbering or adding token types means recomputing every set, not
 * editing one.
 */
public class TimeSeriesQueryParser extends AbstractTimeSeriesQueryParser {
  /**
   * Names read FOLLOW_<element>_in_<rule><suffix>, and each set lists the token types that may
   * come right after that element in that rule. Every set here is a single word, so only token
   * types 0 to 63 can be marked; a token type of 64 or more would need a second word in the array.
   * This group gives the alarm rule its order: IF, condition, DO, actions.
   */
  public static final BitSet FOLLOW_IF_in_alarm144 = new BitSet(
      new long[] { 0x0000000004000000L });
  public static final BitSet FOLLOW_alarm_condition_or_in_alarm148 = new BitSet(
      new long[] { 0x0000000000000200L });
  public static final BitSet FOLLOW_DO_in_alarm150 = new BitSet(
      new long[] { 0x0000000020000000L });
  public static final BitSet FOLLOW_actions_in_alarm154 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * The OR rule is built from AND rules, and those are built from bracketed or single conditions,
   * so AND binds tighter than OR. The same layering recurs for filters and for metric expressions.
   */
  public static final BitSet FOLLOW_alarm_condition_and_in_alarm_condition_or193 = new BitSet(
      new long[] { 0x0000000001000002L });
  public static final BitSet FOLLOW_LOGICAL_OR_in_alarm_condition_or196 = new BitSet(
      new long[] { 0x0000000004000000L });
  public static final BitSet FOLLOW_alarm_condition_and_in_alarm_condition_or198 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_alarm_condition_paren_in_alarm_condition_and235 = new BitSet(
      new long[] { 0x0000000000800002L });
  public static final BitSet FOLLOW_LOGICAL_AND_in_alarm_condition_and238 = new BitSet(
      new long[] { 0x0000000004000000L });
  public static final BitSet FOLLOW_alarm_condition_paren_in_alarm_condition_and240 = new BitSet(
      new long[] { 0x0000000000000002L });
  /**
   * A bracketed condition is either a single condition or a full OR expression inside LP and RP,
   * which allows nesting to any depth.
   */
  public static final BitSet FOLLOW_alarm_condition_in_alarm_condition_paren260 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_LP_in_alarm_condition_paren268 = new BitSet(
      new long[] { 0x0000000004000000L });
  public static final BitSet FOLLOW_alarm_condition_or_in_alarm_condition_paren272 = new BitSet(
      new long[] { 0x0000010000000000L });
  public static final BitSet FOLLOW_RP_in_alarm_condition_paren274 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * A single alarm condition wraps one partial_tsresult in parentheses.
   */
  public static final BitSet FOLLOW_LP_in_alarm_condition293 = new BitSet(
      new long[] { 0x0000020000000000L });
  public static final BitSet FOLLOW_partial_tsresult_in_alarm_condition297 = new BitSet(
      new long[] { 0x0000010000000000L });
  public static final BitSet FOLLOW_RP_in_alarm_condition299 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * The action list is a comma-separated list. The helper calls itself after each name and stops
   * when no comma follows.
   */
  public static final BitSet FOLLOW_name_allow_colon_in_actions333 = new BitSet(
      new long[] { 0x0000000000000042L });
  public static final BitSet FOLLOW_actions_helper_in_actions336 = new BitSet(
      new long[] { 0x0000000000000002L });

  public static final BitSet FOLLOW_COMMA_in_actions_helper354 = new BitSet(
      new long[] { 0x0000000020000000L });
  public static final BitSet FOLLOW_name_allow_colon_in_actions_helper358 = new BitSet(
      new long[] { 0x0000000000000042L });
  public static final BitSet FOLLOW_actions_helper_in_actions_helper361 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * This is the only all-zero set here; the EOF that must follow is matched by its own entry.
   */
  public static final BitSet FOLLOW_partial_tsresult_in_tsresult382 = new BitSet(
      new long[] { 0x0000000000000000L });
  public static final BitSet FOLLOW_EOF_in_tsresult384 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * One or more queries separated by SEMI. The set after SEMI is a superset of the one after
   * query, as 0x60000000002 includes every bit of 0x40000000002.
   */
  public static final BitSet FOLLOW_query_in_partial_tsresult425 = new BitSet(
      new long[] { 0x0000040000000002L });
  public static final BitSet FOLLOW_SEMI_in_partial_tsresult428 = new BitSet(
      new long[] { 0x0000060000000002L });
  public static final BitSet FOLLOW_query_in_partial_tsresult433 = new BitSet(
      new long[] { 0x0000040000000002L });

  public static final BitSet FOLLOW_spec_in_query455 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * spec has two alternatives, one per SELECT entry. The first takes MULTI_OR_ALL, and the second
   * takes a metric expression list with optional AS aliases. From FROM onward the two alternatives
   * have equal sets (FROM, name, WHERE, filters, time, day, hour), so a change to one tail should
   * be made to the other.
   */
  public static final BitSet FOLLOW_SELECT_in_spec494 = new BitSet(
      new long[] { 0x0000000010000000L });
  public static final BitSet FOLLOW_MULTI_OR_ALL_in_spec496 = new BitSet(
      new long[] { 0x0000300000063082L });
  public static final BitSet FOLLOW_FROM_in_spec499 = new BitSet(
      new long[] { 0x0000000020000000L });
  public static final BitSet FOLLOW_name_allow_colon_in_spec503 = new BitSet(
      new long[] { 0x0000300000043082L });
  public static final BitSet FOLLOW_WHERE_in_spec508 = new BitSet(
      new long[] { 0x0000000024000000L });
  public static final BitSet FOLLOW_filters_or_expr_in_spec512 = new BitSet(
      new long[] { 0x0000100000043082L });
  /**
   * The trailing predicates come in a fixed order: time, then day, then hour. Each later set is a
   * subset of the one before (0x40082, then 0x40002, then 0x2), so a day predicate cannot come
   * before a time predicate.
   */
  public static final BitSet FOLLOW_time_predicate_in_spec519 = new BitSet(
      new long[] { 0x0000000000040082L });
  public static final BitSet FOLLOW_day_predicate_in_spec532 = new BitSet(
      new long[] { 0x0000000000040002L });
  public static final BitSet FOLLOW_hour_predicate_in_spec539 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_SELECT_in_spec549 = new BitSet(
      new long[] { 0x0000000026000400L });
  public static final BitSet FOLLOW_metrics_add_expr_in_spec553 = new BitSet(
      new long[] { 0x00003000000630D2L });
  public static final BitSet FOLLOW_AS_in_spec556 = new BitSet(
      new long[] { 0x0000000420000000L });
  public static final BitSet FOLLOW_name_or_quoted_name_in_spec560 = new BitSet(
      new long[] { 0x00003000000630C2L });
  public static final BitSet FOLLOW_spec_helper_in_spec565 = new BitSet(
      new long[] { 0x0000300000063082L });
  public static final BitSet FOLLOW_FROM_in_spec570 = new BitSet(
      new long[] { 0x0000000020000000L });
  public static final BitSet FOLLOW_name_allow_colon_in_spec574 = new BitSet(
      new long[] { 0x0000300000043082L });
  public static final BitSet FOLLOW_WHERE_in_spec585 = new BitSet(
      new long[] { 0x0000000024000000L });
  public static final BitSet FOLLOW_filters_or_expr_in_spec589 = new BitSet(
      new long[] { 0x0000100000043082L });
  public static final BitSet FOLLOW_time_predicate_in_spec596 = new BitSet(
      new long[] { 0x0000000000040082L });
  public static final BitSet FOLLOW_day_predicate_in_spec603 = new BitSet(
      new long[] { 0x0000000000040002L });
  public static final BitSet FOLLOW_hour_predicate_in_spec610 = new BitSet(
      new long[] { 0x0000000000000002L });
  /**
   * Further comma-separated metric expressions, each with an optional AS alias, continued by
   * recursion like the action list.
   */
  public static final BitSet FOLLOW_COMMA_in_spec_helper627 = new BitSet(
      new long[] { 0x0000000026000400L });
  public static final BitSet FOLLOW_metrics_add_expr_in_spec_helper631 = new BitSet(
      new long[] { 0x0000000000000052L });
  public static final BitSet FOLLOW_AS_in_spec_helper634 = new BitSet(
      new long[] { 0x0000000420000000L });
  public static final BitSet FOLLOW_name_or_quoted_name_in_spec_helper638 = new BitSet(
      new long[] { 0x0000000000000042L });
  public static final BitSet FOLLOW_spec_helper_in_spec_helper643 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * As with alarm conditions, AND binds tighter than OR, and LP/RP allow nested filter groups.
   */
  public static final BitSet FOLLOW_filters_and_expr_in_filters_or_expr686 = new BitSet(
      new long[] { 0x0000000001000002L });
  public static final BitSet FOLLOW_LOGICAL_OR_in_filters_or_expr689 = new BitSet(
      new long[] { 0x0000000024000000L });
  public static final BitSet FOLLOW_filters_and_expr_in_filters_or_expr691 = new BitSet(
      new long[] { 0x0000000001000002L });
  public static final BitSet FOLLOW_filters_paren_expr_in_filters_and_expr734 = new BitSet(
      new long[] { 0x0000000000800002L });
  public static final BitSet FOLLOW_LOGICAL_AND_in_filters_and_expr737 = new BitSet(
      new long[] { 0x0000000024000000L });
  public static final BitSet FOLLOW_filters_paren_expr_in_filters_and_expr739 = new BitSet(
      new long[] { 0x0000000000800002L });
  public static final BitSet FOLLOW_LP_in_filters_paren_expr758 = new BitSet(
      new long[] { 0x0000000024000000L });
  public static final BitSet FOLLOW_filters_or_expr_in_filters_paren_expr760 = new BitSet(
      new long[] { 0x0000010000000000L });
  public static final BitSet FOLLOW_RP_in_filters_paren_expr762 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_filter_in_filters_paren_expr770 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * Filter alternatives in order: name compared with a name, name equal to a quoted name, name
   * compared with a token from a choice, name RLIKE a quoted name, a metric function NAME(...)
   * with arguments or with none, then IS NOT NULL before IS NULL. set_in_filter entries stand for
   * a choice among several tokens at one position.
   */
  public static final BitSet FOLLOW_name_allow_colon_in_filter796 = new BitSet(
      new long[] { 0x0000000100004000L });
  public static final BitSet FOLLOW_set_in_filter800 = new BitSet(
      new long[] { 0x0000000020000000L });
  public static final BitSet FOLLOW_name_allow_colon_in_filter808 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_name_allow_colon_in_filter820 = new BitSet(
      new long[] { 0x0000000000004000L });
  public static final BitSet FOLLOW_EQUALITY_OPERATOR_in_filter824 = new BitSet(
      new long[] { 0x0000000400000000L });
  public static final BitSet FOLLOW_quoted_name_in_filter826 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_name_allow_colon_in_filter838 = new BitSet(
      new long[] { 0x0000000100004000L });
  public static final BitSet FOLLOW_set_in_filter842 = new BitSet(
      new long[] { 0x0000000002000400L });
  public static final BitSet FOLLOW_set_in_filter857 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_name_allow_colon_in_filter874 = new BitSet(
      new long[] { 0x0000008000000000L });
  public static final BitSet FOLLOW_RLIKE_in_filter876 = new BitSet(
      new long[] { 0x0000000400000000L });
  public static final BitSet FOLLOW_quoted_name_in_filter878 = new BitSet(
      new long[] { 0x0000000000000002L });
  /**
   * NAME(...) with a metric list is kept apart from the empty NAME() form further down. Both then
   * take a comparison token and a value helper.
   */
  public static final BitSet FOLLOW_NAME_in_filter911 = new BitSet(
      new long[] { 0x0000000004000000L });
  public static final BitSet FOLLOW_LP_in_filter913 = new BitSet(
      new long[] { 0x0000000026000400L });
  public static final BitSet FOLLOW_metric_filter_metrics_in_filter918 = new BitSet(
      new long[] { 0x0000010000000000L });
  public static final BitSet FOLLOW_RP_in_filter921 = new BitSet(
      new long[] { 0x0000000100004000L });
  public static final BitSet FOLLOW_set_in_filter932 = new BitSet(
      new long[] { 0x0000000022000400L });
  public static final BitSet FOLLOW_metric_filter_value_helper_in_filter947 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_NAME_in_filter960 = new BitSet(
      new long[] { 0x0000000004000000L });
  public static final BitSet FOLLOW_LP_in_filter962 = new BitSet(
      new long[] { 0x0000010000000000L });
  public static final BitSet FOLLOW_RP_in_filter964 = new BitSet(
      new long[] { 0x0000000100004000L });
  public static final BitSet FOLLOW_set_in_filter975 = new BitSet(
      new long[] { 0x0000000022000400L });
  public static final BitSet FOLLOW_metric_filter_value_helper_in_filter990 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_name_allow_colon_in_filter1003 = new BitSet(
      new long[] { 0x0000000000200000L });
  public static final BitSet FOLLOW_IS_in_filter1005 = new BitSet(
      new long[] { 0x0000000040000000L });
  public static final BitSet FOLLOW_NOT_in_filter1007 = new BitSet(
      new long[] { 0x0000000080000000L });
  public static final BitSet FOLLOW_NULL_in_filter1009 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_name_allow_colon_in_filter1021 = new BitSet(
      new long[] { 0x0000000000200000L });
  public static final BitSet FOLLOW_IS_in_filter1023 = new BitSet(
      new long[] { 0x0000000080000000L });
  public static final BitSet FOLLOW_NULL_in_filter1025 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * Comma-separated metric expressions inside a metric filter, continued by recursion.
   */
  public static final BitSet FOLLOW_metrics_add_expr_in_metric_filter_metrics1060 = new BitSet(
      new long[] { 0x0000000000000042L });
  public static final BitSet FOLLOW_metric_filter_helper_in_metric_filter_metrics1063 = new BitSet(
      new long[] { 0x0000000000000002L });

  public static final BitSet FOLLOW_COMMA_in_metric_filter_helper1080 = new BitSet(
      new long[] { 0x0000000026000400L });
  public static final BitSet FOLLOW_metrics_add_expr_in_metric_filter_helper1084 = new BitSet(
      new long[] { 0x0000000000000042L });
  public static final BitSet FOLLOW_metric_filter_helper_in_metric_filter_helper1087 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_name_allow_colon_in_metric_filter_value_helper1110 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_set_in_metric_filter_value_helper1120 = new BitSet(
      new long[] { 0x0000000000000002L });

  public static final BitSet FOLLOW_QUOTED_STRING_in_quoted_name1145 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * A quoted name is listed as the first alternative ahead of a plain or colon-joined name.
   */
  public static final BitSet FOLLOW_quoted_name_in_name_or_quoted_name1166 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_name_allow_colon_in_name_or_quoted_name1176 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * Either NAME COLON NAME or a lone NAME. The colon form is listed first.
   */
  public static final BitSet FOLLOW_NAME_in_name_allow_colon1197 = new BitSet(
      new long[] { 0x0000000000000020L });
  public static final BitSet FOLLOW_COLON_in_name_allow_colon1199 = new BitSet(
      new long[] { 0x0000000020000000L });
  public static final BitSet FOLLOW_NAME_in_name_allow_colon1203 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_NAME_in_name_allow_colon1211 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * Additive expressions are built from multiplicative ones, so multiplication binds tighter than
   * addition. The helpers recurse to allow chains of any length.
   */
  public static final BitSet FOLLOW_metrics_multi_expr_in_metrics_add_expr1260 = new BitSet(
      new long[] { 0x0000000208000002L });
  public static final BitSet FOLLOW_metrics_add_expr_helper_in_metrics_add_expr1263 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_add_operator_in_metrics_add_expr_helper1295 = new BitSet(
      new long[] { 0x0000000026000400L });
  public static final BitSet FOLLOW_metrics_multi_expr_in_metrics_add_expr_helper1299 = new BitSet(
      new long[] { 0x0000000208000002L });
  public static final BitSet FOLLOW_metrics_add_expr_helper_in_metrics_add_expr_helper1302 = new BitSet(
      new long[] { 0x0000000000000002L });

  public static final BitSet FOLLOW_metrics_paren_expr_in_metrics_multi_expr1345 = new BitSet(
      new long[] { 0x0000000010000102L });
  public static final BitSet FOLLOW_metrics_multi_expr_helper_in_metrics_multi_expr1348 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_multi_operator_in_metrics_multi_expr_helper1379 = new BitSet(
      new long[] { 0x0000000026000400L });
  public static final BitSet FOLLOW_metrics_paren_expr_in_metrics_multi_expr_helper1383 = new BitSet(
      new long[] { 0x0000000010000102L });
  public static final BitSet FOLLOW_metrics_multi_expr_helper_in_metrics_multi_expr_helper1386 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * A metric operand is a name, a parenthesised expression, a function call with one or more
   * comma-separated arguments, a call with no arguments, or a single token from a choice.
   */
  public static final BitSet FOLLOW_name_allow_colon_in_metrics_paren_expr1422 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_LP_in_metrics_paren_expr1430 = new BitSet(
      new long[] { 0x0000000026000400L });
  public static final BitSet FOLLOW_metrics_add_expr_in_metrics_paren_expr1434 = new BitSet(
      new long[] { 0x0000010000000000L });
  public static final BitSet FOLLOW_RP_in_metrics_paren_expr1436 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_NAME_in_metrics_paren_expr1449 = new BitSet(
      new long[] { 0x0000000004000000L });
  public static final BitSet FOLLOW_LP_in_metrics_paren_expr1451 = new BitSet(
      new long[] { 0x0000000026000400L });
  public static final BitSet FOLLOW_metrics_add_expr_in_metrics_paren_expr1455 = new BitSet(
      new long[] { 0x0000010000000040L });
  public static final BitSet FOLLOW_metrics_func_param_helper_in_metrics_paren_expr1458 = new BitSet(
      new long[] { 0x0000010000000000L });
  public static final BitSet FOLLOW_RP_in_metrics_paren_expr1462 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_NAME_in_metrics_paren_expr1472 = new BitSet(
      new long[] { 0x0000000004000000L });
  public static final BitSet FOLLOW_LP_in_metrics_paren_expr1474 = new BitSet(
      new long[] { 0x0000010000000000L });
  public static final BitSet FOLLOW_RP_in_metrics_paren_expr1476 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_set_in_metrics_paren_expr1486 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * Time predicate alternatives: STARTING_AT time with an optional DURATION, ENDING_AT time with
   * an optional DURATION, STARTING_AT time ENDING_AT time, or DURATION alone. In the third form
   * the set after the start time has a single bit, so ENDING_AT must follow.
   */
  public static final BitSet FOLLOW_STARTING_AT_in_time_predicate1509 = new BitSet(
      new long[] { 0x0000006402000000L });
  public static final BitSet FOLLOW_time_in_time_predicate1513 = new BitSet(
      new long[] { 0x0000000000001002L });
  public static final BitSet FOLLOW_DURATION_in_time_predicate1516 = new BitSet(
      new long[] { 0x0000001400000000L });
  public static final BitSet FOLLOW_duration_in_time_predicate1520 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_ENDING_AT_in_time_predicate1530 = new BitSet(
      new long[] { 0x0000006402000000L });
  public static final BitSet FOLLOW_time_in_time_predicate1534 = new BitSet(
      new long[] { 0x0000000000001002L });
  public static final BitSet FOLLOW_DURATION_in_time_predicate1537 = new BitSet(
      new long[] { 0x0000001400000000L });
  public static final BitSet FOLLOW_duration_in_time_predicate1541 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_STARTING_AT_in_time_predicate1551 = new BitSet(
      new long[] { 0x0000006402000000L });
  public static final BitSet FOLLOW_time_in_time_predicate1555 = new BitSet(
      new long[] { 0x0000000000002000L });
  public static final BitSet FOLLOW_ENDING_AT_in_time_predicate1557 = new BitSet(
      new long[] { 0x0000006402000000L });
  public static final BitSet FOLLOW_time_in_time_predicate1561 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_DURATION_in_time_predicate1569 = new BitSet(
      new long[] { 0x0000001400000000L });
  public static final BitSet FOLLOW_duration_in_time_predicate1573 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * A time is a LONG, a quoted name, or REQUEST_START_TIME or REQUEST_END_TIME optionally shifted
   * by an add operator and a duration.
   */
  public static final BitSet FOLLOW_LONG_in_time1594 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_quoted_name_in_time1604 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_REQUEST_START_TIME_in_time1612 = new BitSet(
      new long[] { 0x0000000208000002L });
  public static final BitSet FOLLOW_add_operator_in_time1617 = new BitSet(
      new long[] { 0x0000001400000000L });
  public static final BitSet FOLLOW_duration_in_time1621 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_REQUEST_END_TIME_in_time1631 = new BitSet(
      new long[] { 0x0000000208000002L });
  public static final BitSet FOLLOW_add_operator_in_time1636 = new BitSet(
      new long[] { 0x0000001400000000L });
  public static final BitSet FOLLOW_duration_in_time1640 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * A duration is either a quoted name or REQUEST_DURATION.
   */
  public static final BitSet FOLLOW_quoted_name_in_duration1663 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_REQUEST_DURATION_in_duration1671 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * Extra function arguments, each led by a comma, continued by recursion.
   */
  public static final BitSet FOLLOW_COMMA_in_metrics_func_param_helper1686 = new BitSet(
      new long[] { 0x0000000026000400L });
  public static final BitSet FOLLOW_metrics_add_expr_in_metrics_func_param_helper1690 = new BitSet(
      new long[] { 0x0000000000000042L });
  public static final BitSet FOLLOW_metrics_func_param_helper_in_metrics_func_param_helper1693 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * DAY_OF_WEEK IN takes a parenthesised, comma-separated list of LONG values with at least one
   * entry.
   */
  public static final BitSet FOLLOW_DAY_OF_WEEK_in_day_predicate1714 = new BitSet(
      new long[] { 0x0000000000100000L });
  public static final BitSet FOLLOW_IN_in_day_predicate1716 = new BitSet(
      new long[] { 0x0000000004000000L });
  public static final BitSet FOLLOW_LP_in_day_predicate1718 = new BitSet(
      new long[] { 0x0000000002000000L });
  public static final BitSet FOLLOW_days_of_week_in_day_predicate1722 = new BitSet(
      new long[] { 0x0000010000000000L });
  public static final BitSet FOLLOW_RP_in_day_predicate1724 = new BitSet(
      new long[] { 0x0000000000000002L });

  public static final BitSet FOLLOW_LONG_in_days_of_week1756 = new BitSet(
      new long[] { 0x0000000000000042L });
  public static final BitSet FOLLOW_days_of_week_helper_in_days_of_week1759 = new BitSet(
      new long[] { 0x0000000000000002L });

  public static final BitSet FOLLOW_COMMA_in_days_of_week_helper1776 = new BitSet(
      new long[] { 0x0000000002000000L });
  public static final BitSet FOLLOW_LONG_in_days_of_week_helper1778 = new BitSet(
      new long[] { 0x0000000000000042L });
  public static final BitSet FOLLOW_days_of_week_helper_in_days_of_week_helper1781 = new BitSet(
      new long[] { 0x0000000000000002L });

  /**
   * HOUR_OF_DAY IN takes exactly two LONG values separated by a colon inside LB and RB. It uses
   * brackets, not the parentheses of the day list.
   */
  public static final BitSet FOLLOW_HOUR_OF_DAY_in_hour_predicate1802 = new BitSet(
      new long[] { 0x0000000000100000L });
  public static final BitSet FOLLOW_IN_in_hour_predicate1804 = new BitSet(
      new long[] { 0x0000000000400000L });
  public static final BitSet FOLLOW_LB_in_hour_predicate1806 = new BitSet(
      new long[] { 0x0000000002000000L });
  public static final BitSet FOLLOW_LONG_in_hour_predicate1810 = new BitSet(
      new long[] { 0x0000000000000020L });
  public static final BitSet FOLLOW_COLON_in_hour_predicate1812 = new BitSet(
      new long[] { 0x0000000002000000L });
  public static final BitSet FOLLOW_LONG_in_hour_predicate1816 = new BitSet(
      new long[] { 0x0000000800000000L });
  public static final BitSet FOLLOW_RB_in_hour_predicate1818 = new BitSet(
      new long[] { 0x0000000000000002L });
}

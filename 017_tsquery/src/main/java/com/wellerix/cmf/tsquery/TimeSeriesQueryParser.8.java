package com.wellerix.cmf.tsquery;

import com.wellerix.cmf.tsquery.time.DayPredicate;
import com.wellerix.cmf.tsquery.time.HourPredicate;
import com.wellerix.cmf.tsquery.time.JodaDuration;
import com.wellerix.cmf.tsquery.time.JodaTime;
import com.wellerix.cmf.tsquery.time.RelativeTime;
import com.wellerix.cmf.tsquery.time.RequestDuration;
import com.wellerix.cmf.tsquery.time.TsqueryDuration;
import com.wellerix.cmf.tsquery.time.TsqueryTimestamp;
import com.wellerix.cmf.tsquery.time.UnixTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.TreeAdaptor;

public class TimeSeriesQueryParser extends AbstractTimeSeriesQueryParser {

  /**
   * Token sets that may follow each match, used by the base parser for error reporting. Every
   * pushFollow of one of these must be paired with state._fsp-- after the call returns.
   */
  public static final BitSet FOLLOW_LONG_in_time1594 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_quoted_name_in_time1604 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_REQUEST_START_TIME_in_time1612 = new BitSet(new long[]{8724152322L});
  public static final BitSet FOLLOW_add_operator_in_time1617 = new BitSet(new long[]{85899345920L});
  public static final BitSet FOLLOW_duration_in_time1621 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_REQUEST_END_TIME_in_time1631 = new BitSet(new long[]{8724152322L});
  public static final BitSet FOLLOW_add_operator_in_time1636 = new BitSet(new long[]{85899345920L});
  public static final BitSet FOLLOW_duration_in_time1640 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_quoted_name_in_duration1663 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_REQUEST_DURATION_in_duration1671 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_COMMA_in_metrics_func_param_helper1686 = new BitSet(new long[]{637535232L});
  public static final BitSet FOLLOW_metrics_add_expr_in_metrics_func_param_helper1690 = new BitSet(new long[]{66L});
  public static final BitSet FOLLOW_metrics_func_param_helper_in_metrics_func_param_helper1693 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_DAY_OF_WEEK_in_day_predicate1714 = new BitSet(new long[]{1048576L});
  public static final BitSet FOLLOW_IN_in_day_predicate1716 = new BitSet(new long[]{67108864L});
  public static final BitSet FOLLOW_LP_in_day_predicate1718 = new BitSet(new long[]{33554432L});
  public static final BitSet FOLLOW_days_of_week_in_day_predicate1722 = new BitSet(new long[]{1099511627776L});
  public static final BitSet FOLLOW_RP_in_day_predicate1724 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_LONG_in_days_of_week1756 = new BitSet(new long[]{66L});
  public static final BitSet FOLLOW_days_of_week_helper_in_days_of_week1759 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_COMMA_in_days_of_week_helper1776 = new BitSet(new long[]{33554432L});
  public static final BitSet FOLLOW_LONG_in_days_of_week_helper1778 = new BitSet(new long[]{66L});
  public static final BitSet FOLLOW_days_of_week_helper_in_days_of_week_helper1781 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_HOUR_OF_DAY_in_hour_predicate1802 = new BitSet(new long[]{1048576L});
  public static final BitSet FOLLOW_IN_in_hour_predicate1804 = new BitSet(new long[]{4194304L});
  public static final BitSet FOLLOW_LB_in_hour_predicate1806 = new BitSet(new long[]{33554432L});
  public static final BitSet FOLLOW_LONG_in_hour_predicate1810 = new BitSet(new long[]{32L});
  public static final BitSet FOLLOW_COLON_in_hour_predicate1812 = new BitSet(new long[]{33554432L});
  public static final BitSet FOLLOW_LONG_in_hour_predicate1816 = new BitSet(new long[]{34359738368L});
  public static final BitSet FOLLOW_RB_in_hour_predicate1818 = new BitSet(new long[]{2L});
  /**
   * Each rule starts from a nil root and adds every matched token and subrule tree as a child, so
   * rule trees are flat lists.
   */
  protected TreeAdaptor adaptor = new CommonTreeAdaptor();

  public static class quoted_name_return extends org.antlr.runtime.ParserRuleReturnScope {
    public String result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  public static class metrics_add_expr_return extends org.antlr.runtime.ParserRuleReturnScope {
    public Metric result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  /**
   * metrics_func_param_helper writes into peek() of this stack, so it must only run inside a rule
   * that has pushed a scope here; on an empty stack Stack.peek throws EmptyStackException.
   */
  protected Stack<metrics_paren_expr_scope> metrics_paren_expr_stack = new Stack<metrics_paren_expr_scope>();

  /**
   * Timestamps.
   */
  public static class time_return extends org.antlr.runtime.ParserRuleReturnScope {
    public TsqueryTimestamp result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  /**
   * Parses one timestamp: a LONG as Unix time, a quoted name as Joda time, or the request start or
   * end time with an optional add_operator and duration offset.
   */
  public final TimeSeriesQueryParser.time_return time() throws RecognitionException {
    TimeSeriesQueryParser.time_return retval = new TimeSeriesQueryParser.time_return();
    retval.start = input.LT(1);
    Object root = null;
    Token i = null;
    Token startToken = null;
    Token endToken = null;
    ParserRuleReturnScope quoted = null;
    ParserRuleReturnScope operator = null;
    ParserRuleReturnScope startOffset = null;
    ParserRuleReturnScope endOffset = null;
    Object i_tree = null;
    Object startToken_tree = null;
    Object endToken_tree = null;

    try {

      {
        // The single lookahead token picks the alternative before anything is consumed; any other
        // token type throws NoViableAltException for decision 43.
        int alt43 = 4;
        switch (input.LA(1)) {
          case 25:
            alt43 = 1;
            break;
          case 34:
            alt43 = 2;
            break;
          case 38:
            alt43 = 3;
            break;
          case 37:
            alt43 = 4;
            break;
          default:
            NoViableAltException nvae = new NoViableAltException("", 43, 0, input);

            throw nvae;
        }

        switch (alt43) {
          case 1:
          {
            root = (Object) adaptor.nil();

            i = (Token) match(input, 25, FOLLOW_LONG_in_time1594);
            i_tree = (Object) adaptor.create(i);
            adaptor.addChild(root, i_tree);

            // The token text is handed over as a string, not converted here.
            retval.result = new UnixTime((i != null ? i.getText() : null));
          }
          break;
          case 2:
          {
            root = (Object) adaptor.nil();

            pushFollow(FOLLOW_quoted_name_in_time1604);
            quoted = quoted_name();

            // Pops the follow set pushed just before the call; skipping it leaves the follow stack
            // unbalanced for later error reports.
            state._fsp--;

            adaptor.addChild(root, quoted.getTree());

            retval.result = new JodaTime((quoted != null ? ((TimeSeriesQueryParser.quoted_name_return) quoted).result : null));
          }
          break;
          case 3:
          {
            root = (Object) adaptor.nil();

            startToken = (Token) match(input, 38, FOLLOW_REQUEST_START_TIME_in_time1612);
            startToken_tree = (Object) adaptor.create(startToken);
            adaptor.addChild(root, startToken_tree);

            // optional "+/- duration" offset
            int alt41 = 2;
            int LA41_0 = input.LA(1);

            // Only tokens 27 and 33 lead into add_operator; any other token means there is no
            // offset and nothing more is consumed.
            if ((LA41_0 == 27 || LA41_0 == 33)) {
              alt41 = 1;
            }
            switch (alt41) {
              case 1:
              {
                pushFollow(FOLLOW_add_operator_in_time1617);
                operator = add_operator();

                state._fsp--;

                adaptor.addChild(root, operator.getTree());

                pushFollow(FOLLOW_duration_in_time1621);
                startOffset = duration();

                state._fsp--;

                adaptor.addChild(root, startOffset.getTree());

              }
              break;

            }

            // Without an offset, operator and startOffset stay null and RelativeTime receives null
            // for both. The operator is passed as the text of its tokens read back from the
            // stream, and true marks the start time.
            retval.result = new RelativeTime(true, (operator != null ? input.toString(operator.start, operator.stop) : null),
                (startOffset != null ? ((TimeSeriesQueryParser.duration_return) startOffset).result : null));
          }
          break;
          case 4:
          {
            root = (Object) adaptor.nil();

            endToken = (Token) match(input, 37, FOLLOW_REQUEST_END_TIME_in_time1631);
            endToken_tree = (Object) adaptor.create(endToken);
            adaptor.addChild(root, endToken_tree);

            // optional "+/- duration" offset
            int alt42 = 2;
            int LA42_0 = input.LA(1);

            if ((LA42_0 == 27 || LA42_0 == 33)) {
              alt42 = 1;
            }
            switch (alt42) {
              case 1:
              {
                pushFollow(FOLLOW_add_operator_in_time1636);
                operator = add_operator();

                state._fsp--;

                adaptor.addChild(root, operator.getTree());

                pushFollow(FOLLOW_duration_in_time1640);
                endOffset = duration();

                state._fsp--;

                adaptor.addChild(root, endOffset.getTree());

              }
              break;

            }

            // Same as the start time branch, with false marking the end time.
            retval.result = new RelativeTime(false, (operator != null ? input.toString(operator.start, operator.stop) : null),
                (endOffset != null ? ((TimeSeriesQueryParser.duration_return) endOffset).result : null));
          }
          break;

        }
        // stop is the last token this rule consumed.
        retval.stop = input.LT(-1);

        retval.tree = (Object) adaptor.rulePostProcessing(root);
        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

      }

    } catch (RecognitionException re) {
      // No recovery is attempted here; the exception propagates to the caller with the tokens
      // consumed so far.
      throw re;
    }
    return retval;
  }

  /**
   * Durations.
   */
  public static class duration_return extends org.antlr.runtime.ParserRuleReturnScope {
    public TsqueryDuration result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  /**
   * Parses a duration: a quoted name becomes a JodaDuration, the REQUEST_DURATION token a
   * RequestDuration.
   */
  public final TimeSeriesQueryParser.duration_return duration() throws RecognitionException {
    TimeSeriesQueryParser.duration_return retval = new TimeSeriesQueryParser.duration_return();
    retval.start = input.LT(1);
    Object root = null;
    Token r = null;
    ParserRuleReturnScope quoted = null;
    Object r_tree = null;

    try {

      {
        int alt44 = 2;
        int LA44_0 = input.LA(1);

        // 34 starts a quoted name, as in time(); 36 is REQUEST_DURATION. Any other token throws
        // NoViableAltException for decision 44.
        if ((LA44_0 == 34)) {
          alt44 = 1;
        } else if ((LA44_0 == 36)) {
          alt44 = 2;
        } else {
          NoViableAltException nvae =
              new NoViableAltException("", 44, 0, input);

          throw nvae;
        }
        switch (alt44) {
          case 1:
          {
            root = (Object) adaptor.nil();

            pushFollow(FOLLOW_quoted_name_in_duration1663);
            quoted = quoted_name();

            state._fsp--;

            adaptor.addChild(root, quoted.getTree());

            retval.result = new JodaDuration((quoted != null ? ((TimeSeriesQueryParser.quoted_name_return) quoted).result : null));
          }
          break;
          case 2:
          {
            root = (Object) adaptor.nil();

            r = (Token) match(input, 36, FOLLOW_REQUEST_DURATION_in_duration1671);
            r_tree = (Object) adaptor.create(r);
            adaptor.addChild(root, r_tree);

            retval.result = new RequestDuration();
          }
          break;

        }
        retval.stop = input.LT(-1);

        retval.tree = (Object) adaptor.rulePostProcessing(root);
        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

      }

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  /**
   * A helper type for the comma-separated parameters of a metric function.
   */
  public static class metrics_func_param_helper_return extends org.antlr.runtime.ParserRuleReturnScope {

    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  /**
   * Parses ", expr" and then recurses for each further comma, so call depth grows by one per extra
   * parameter.
   */
  public final TimeSeriesQueryParser.metrics_func_param_helper_return metrics_func_param_helper() throws RecognitionException {
    metrics_func_param_helper_return retval = new metrics_func_param_helper_return();
    retval.start = input.LT(1);
    Object root = null;
    Token comma = null;
    ParserRuleReturnScope param = null;
    ParserRuleReturnScope rest = null;

    Object comma_tree = null;

    try {

      {
        root = (Object) adaptor.nil();

        comma = (Token) match(input, 6, FOLLOW_COMMA_in_metrics_func_param_helper1686);
        comma_tree = (Object) adaptor.create(comma);
        adaptor.addChild(root, comma_tree);

        pushFollow(FOLLOW_metrics_add_expr_in_metrics_func_param_helper1690);
        param = metrics_add_expr();

        state._fsp--;

        adaptor.addChild(root, param.getTree());

        int alt50 = 2;
        int LA50_0 = input.LA(1);

        // Only a following COMMA continues the list; anything else ends it without consuming.
        if ((LA50_0 == 6)) {
          alt50 = 1;
        }
        switch (alt50) {
          case 1:
          {
            pushFollow(FOLLOW_metrics_func_param_helper_in_metrics_func_param_helper1693);
            rest = metrics_func_param_helper();

            state._fsp--;

            adaptor.addChild(root, rest.getTree());

          }
          break;

        }

        // the later parameters are added first by the recursive call, so
        // prepend this one to keep the parameters in order
        metrics_paren_expr_stack.peek().funcParams.addFirst((param != null ? ((TimeSeriesQueryParser.metrics_add_expr_return) param).result : null));

        retval.stop = input.LT(-1);

        retval.tree = (Object) adaptor.rulePostProcessing(root);
        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

      }

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  /**
   * Predicate matching days of the week.
   */
  public static class day_predicate_return extends org.antlr.runtime.ParserRuleReturnScope {
    public DayPredicate result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  /**
   * Parses DAY_OF_WEEK IN ( days ) and wraps the day list in a DayPredicate.
   */
  public final TimeSeriesQueryParser.day_predicate_return day_predicate() throws RecognitionException {
    TimeSeriesQueryParser.day_predicate_return retval = new TimeSeriesQueryParser.day_predicate_return();
    retval.start = input.LT(1);
    Object root = null;
    Token day = null;
    Token in = null;
    Token lp = null;
    Token rp = null;
    ParserRuleReturnScope days = null;

    Object day_tree = null;
    Object in_tree = null;
    Object lp_tree = null;
    Object rp_tree = null;

    try {

      {
        root = (Object) adaptor.nil();

        day = (Token) match(input, 7, FOLLOW_DAY_OF_WEEK_in_day_predicate1714);
        day_tree = (Object) adaptor.create(day);
        adaptor.addChild(root, day_tree);

        in = (Token) match(input, 20, FOLLOW_IN_in_day_predicate1716);
        in_tree = (Object) adaptor.create(in);
        adaptor.addChild(root, in_tree);

        lp = (Token) match(input, 26, FOLLOW_LP_in_day_predicate1718);
        lp_tree = (Object) adaptor.create(lp);
        adaptor.addChild(root, lp_tree);

        pushFollow(FOLLOW_days_of_week_in_day_predicate1722);
        days = days_of_week();

        state._fsp--;

        adaptor.addChild(root, days.getTree());

        rp = (Token) match(input, 40, FOLLOW_RP_in_day_predicate1724);
        rp_tree = (Object) adaptor.create(rp);
        adaptor.addChild(root, rp_tree);

        // The list is passed as built. Values are not range checked or deduplicated here, so
        // "(1,1)" yields two entries.
        retval.result = new DayPredicate((days != null ? ((TimeSeriesQueryParser.days_of_week_return) days).result : null));

        retval.stop = input.LT(-1);

        retval.tree = (Object) adaptor.rulePostProcessing(root);
        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

      }

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  /**
   * Per-call accumulator that days_of_week_helper reaches through days_of_week_stack.peek().
   */
  protected static class days_of_week_scope {

    List<Integer> days;
  }

  protected Stack<TimeSeriesQueryParser.days_of_week_scope> days_of_week_stack = new Stack<days_of_week_scope>();

  /**
   * A list of days of the week, separated by comma.
   */
  public static class days_of_week_return extends org.antlr.runtime.ParserRuleReturnScope {
    public List<Integer> result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  public final TimeSeriesQueryParser.days_of_week_return days_of_week() throws RecognitionException {
    // Pushed before any matching so the helper calls find this scope; it is popped in the finally
    // block on every exit.
    days_of_week_stack.push(new days_of_week_scope());
    TimeSeriesQueryParser.days_of_week_return retval = new TimeSeriesQueryParser.days_of_week_return();
    retval.start = input.LT(1);
    Object root = null;
    Token first = null;
    ParserRuleReturnScope rest = null;

    Object first_tree = null;
    days_of_week_stack.peek().days = new ArrayList<Integer>();

    try {

      {
        root = (Object) adaptor.nil();

        first = (Token) match(input, 25, FOLLOW_LONG_in_days_of_week1756);
        first_tree = (Object) adaptor.create(first);
        adaptor.addChild(root, first_tree);

        int alt52 = 2;
        int LA52_0 = input.LA(1);

        if ((LA52_0 == 6)) {
          alt52 = 1;
        }
        switch (alt52) {
          case 1:
          {
            pushFollow(FOLLOW_days_of_week_helper_in_days_of_week1759);
            rest = days_of_week_helper();

            state._fsp--;

            adaptor.addChild(root, rest.getTree());

          }
          break;

        }

        // The first day is added last, after the recursive helpers have added the later days
        // innermost first. For "1,2,3" the list ends as [3,2,1]. Integer.valueOf throws
        // NumberFormatException for text beyond int range such as "3000000000", and that exception
        // is not a RecognitionException.
        days_of_week_stack.peek().days.add((first != null ? Integer.valueOf(first.getText()) : 0 /* should not happen */));
        // The result keeps a reference to the list, which outlives the scope popped in finally.
        retval.result = days_of_week_stack.peek().days;

        retval.stop = input.LT(-1);

        retval.tree = (Object) adaptor.rulePostProcessing(root);
        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

      }

    } catch (RecognitionException re) {
      throw re;
    } finally {
      // Popping on every path keeps a failed parse from leaving a scope that a later
      // days_of_week_helper would write into.
      days_of_week_stack.pop();
    }
    return retval;
  }

  /**
   * Helper for the comma-separated rest of a list of days of the week.
   */
  public static class days_of_week_helper_return extends org.antlr.runtime.ParserRuleReturnScope {

    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  /**
   * Parses ", LONG" and recurses while another COMMA follows. It must only run while days_of_week
   * has a scope pushed, since it writes into peek().
   */
  public final TimeSeriesQueryParser.days_of_week_helper_return days_of_week_helper() throws RecognitionException {
    TimeSeriesQueryParser.days_of_week_helper_return retval = new TimeSeriesQueryParser.days_of_week_helper_return();
    retval.start = input.LT(1);
    Object root = null;
    Token comma = null;
    Token i = null;
    ParserRuleReturnScope rest = null;

    Object comma_tree = null;
    Object i_tree = null;

    try {

      {
        root = (Object) adaptor.nil();

        comma = (Token) match(input, 6, FOLLOW_COMMA_in_days_of_week_helper1776);
        comma_tree = (Object) adaptor.create(comma);
        adaptor.addChild(root, comma_tree);

        i = (Token) match(input, 25, FOLLOW_LONG_in_days_of_week_helper1778);
        i_tree = (Object) adaptor.create(i);
        adaptor.addChild(root, i_tree);

        int alt53 = 2;
        int LA53_0 = input.LA(1);

        if ((LA53_0 == 6)) {
          alt53 = 1;
        }
        switch (alt53) {
          case 1:
          {
            pushFollow(FOLLOW_days_of_week_helper_in_days_of_week_helper1781);
            rest = days_of_week_helper();

            state._fsp--;

            adaptor.addChild(root, rest.getTree());

          }
          break;

        }

        // Appended after the recursive call returns, so the deepest, that is the last, day lands
        // in the list first.
        days_of_week_stack.peek().days.add((i != null ? Integer.valueOf(i.getText()) : 0 /* should not happen */));

        retval.stop = input.LT(-1);

        retval.tree = (Object) adaptor.rulePostProcessing(root);
        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

      }

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  /**
   * Predicate on the hour of the day.
   */
  public static class hour_predicate_return extends org.antlr.runtime.ParserRuleReturnScope {
    public HourPredicate result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  /**
   * Parses HOUR_OF_DAY IN [ a : b ] into an HourPredicate holding the two bounds.
   */
  public final TimeSeriesQueryParser.hour_predicate_return hour_predicate() throws RecognitionException {
    TimeSeriesQueryParser.hour_predicate_return retval = new TimeSeriesQueryParser.hour_predicate_return();
    retval.start = input.LT(1);
    Object root = null;
    Token a = null;
    Token b = null;
    Token hour = null;
    Token in = null;
    Token lb = null;
    Token colon = null;
    Token rb = null;

    Object a_tree = null;
    Object b_tree = null;
    Object hour_tree = null;
    Object in_tree = null;
    Object lb_tree = null;
    Object colon_tree = null;
    Object rb_tree = null;

    try {

      {
        root = (Object) adaptor.nil();

        hour = (Token) match(input, 18, FOLLOW_HOUR_OF_DAY_in_hour_predicate1802);
        hour_tree = (Object) adaptor.create(hour);
        adaptor.addChild(root, hour_tree);

        in = (Token) match(input, 20, FOLLOW_IN_in_hour_predicate1804);
        in_tree = (Object) adaptor.create(in);
        adaptor.addChild(root, in_tree);

        lb = (Token) match(input, 22, FOLLOW_LB_in_hour_predicate1806);
        lb_tree = (Object) adaptor.create(lb);
        adaptor.addChild(root, lb_tree);

        a = (Token) match(input, 25, FOLLOW_LONG_in_hour_predicate1810);
        a_tree = (Object) adaptor.create(a);
        adaptor.addChild(root, a_tree);

        colon = (Token) match(input, 5, FOLLOW_COLON_in_hour_predicate1812);
        colon_tree = (Object) adaptor.create(colon);
        adaptor.addChild(root, colon_tree);

        b = (Token) match(input, 25, FOLLOW_LONG_in_hour_predicate1816);
        b_tree = (Object) adaptor.create(b);
        adaptor.addChild(root, b_tree);

        rb = (Token) match(input, 35, FOLLOW_RB_in_hour_predicate1818);
        rb_tree = (Object) adaptor.create(rb);
        adaptor.addChild(root, rb_tree);

        // Both bounds are passed as given, with no range or order check here, so [22:3] or [0:99]
        // reach HourPredicate unchanged. Text beyond int range makes Integer.valueOf throw
        // NumberFormatException.
        retval.result = new HourPredicate((a != null ? Integer.valueOf(a.getText()) : 0),
            (b != null ? Integer.valueOf(b.getText()) : 0));

        retval.stop = input.LT(-1);

        retval.tree = (Object) adaptor.rulePostProcessing(root);
        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

      }

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }
}

package com.wellerix.cmf.tsquery;
import com.wellerix.cmf.tsquery.time.EndAndDurationTimePredicate;
import com.wellerix.cmf.tsquery.time.RequestDuration;
import com.wellerix.cmf.tsquery.time.StartAndDurationTimePredicate;
import com.wellerix.cmf.tsquery.time.StartAndEndTimePredicate;
import com.wellerix.cmf.tsquery.time.TimePredicate;
import com.wellerix.cmf.tsquery.time.TsqueryDuration;
import com.wellerix.cmf.tsquery.time.TsqueryTimestamp;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.TreeAdaptor;

/**
 * Parser for the time series query language.
 */
public class TimeSeriesQueryParser extends AbstractTimeSeriesQueryParser {

  /**
   * This builds the tree nodes. Every matched token and subrule tree becomes a child of one nil
   * root, so the rule yields a flat tree, not a nested one.
   */
  protected TreeAdaptor adaptor = new CommonTreeAdaptor();

  /**
   * This holds both the parsed TimePredicate and the tree built for the matched tokens. The tree
   * is set only when the rule completes, so getTree returns null after a failed parse.
   */
  public static class time_predicate_return extends ParserRuleReturnScope {
    public TimePredicate result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  public static class duration_return extends ParserRuleReturnScope {
    public TsqueryDuration result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  // time_predicate returns [TimePredicate result] :
  // ( STARTING_AT t1= time ( DURATION d= duration )? | ENDING_AT t2=
  // time (DURATION d= duration )? |
  // STARTING_AT t3= time ENDING_AT t4= time | DURATION d= duration );
  // Token types: 44 = STARTING_AT, 13 = ENDING_AT, 12 = DURATION.
  public final time_predicate_return time_predicate() throws RecognitionException {
    time_predicate_return retval = new time_predicate_return();
    // This is recorded before any token is consumed, so start is the first token of the predicate.
    // Together with stop it bounds the tree's source span.
    retval.start = input.LT(1);

    Object root_0 = null;

    Token STARTING_AT71 = null;
    Token DURATION72 = null;
    Token ENDING_AT73 = null;
    Token DURATION74 = null;
    Token STARTING_AT75 = null;
    Token ENDING_AT76 = null;
    Token DURATION77 = null;
    ParserRuleReturnScope t1 = null;
    ParserRuleReturnScope d = null;
    ParserRuleReturnScope t2 = null;
    ParserRuleReturnScope t3 = null;
    ParserRuleReturnScope t4 = null;

    Object STARTING_AT71_tree = null;
    Object DURATION72_tree = null;
    Object ENDING_AT73_tree = null;
    Object DURATION74_tree = null;
    Object STARTING_AT75_tree = null;
    Object ENDING_AT76_tree = null;
    Object DURATION77_tree = null;

    try {
      // The initial 4 is never used as is: every path through the switch below either assigns
      // alt40 or throws.
      int alt40 = 4;
      switch (input.LA(1)) {
        // STARTING_AT opens both the start-only and the start-and-end forms, so the choice needs
        // lookahead past the whole time to see whether ENDING_AT (13) follows. A time spans one
        // token (25 or 34) or three (37 or 38, then 27 or 33, then 34 or 36), so the decision
        // reads as far as LA(5).
        case 44:
          switch (input.LA(2)) {
            case 25:
              {
                int LA40_4 = input.LA(3);

                // -1 is end of input. Any token in this set means nothing after the time belongs
                // to the start-and-end form, so only the first form fits.
                if (LA40_4 == -1 || LA40_4 == 7 || LA40_4 == 12 || LA40_4 == 18 || LA40_4 == 40
                    || LA40_4 == 42) {
                  alt40 = 1;
                } else if (LA40_4 == 13) {
                  alt40 = 3;
                } else {
                  // The mark, consume and rewind sequence moves the stream onto the offending
                  // token so the exception records its position. The finally block then restores
                  // the stream, so the exception leaves the input where the rule began. The
                  // consume count is one less than the lookahead depth that failed: two here for
                  // LA(3), four for LA(5).
                  int nvaeMark = input.mark();
                  try {
                    for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                      input.consume();
                    }
                    NoViableAltException nvae =
                        new NoViableAltException("", 40, 4, input);

                    throw nvae;
                  } finally {
                    input.rewind(nvaeMark);
                  }
                }
              }
              break;
            case 34:
              {
                int LA40_5 = input.LA(3);

                if (LA40_5 == -1 || LA40_5 == 7 || LA40_5 == 12 || LA40_5 == 18 || LA40_5 == 40
                    || LA40_5 == 42) {
                  alt40 = 1;
                } else if (LA40_5 == 13) {
                  alt40 = 3;
                } else {
                  int nvaeMark = input.mark();
                  try {
                    for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                      input.consume();
                    }
                    NoViableAltException nvae =
                        new NoViableAltException("", 40, 5, input);

                    throw nvae;
                  } finally {
                    input.rewind(nvaeMark);
                  }
                }
              }
              break;
            case 37:
              switch (input.LA(3)) {
                case -1:
                case 7:
                case 12:
                case 18:
                case 40:
                case 42:
                  alt40 = 1;
                  break;
                case 13:
                  alt40 = 3;
                  break;
                case 27:
                case 33:
                  {
                    int LA40_11 = input.LA(4);

                    if (LA40_11 == 34) {
                      int LA40_14 = input.LA(5);

                      if (LA40_14 == -1 || LA40_14 == 7 || LA40_14 == 12 || LA40_14 == 18
                          || LA40_14 == 40 || LA40_14 == 42) {
                        alt40 = 1;
                      } else if (LA40_14 == 13) {
                        alt40 = 3;
                      } else {
                        int nvaeMark = input.mark();
                        try {
                          for (int nvaeConsume = 0; nvaeConsume < 4; nvaeConsume++) {
                            input.consume();
                          }
                          NoViableAltException nvae =
                              new NoViableAltException("", 40, 14, input);

                          throw nvae;
                        } finally {
                          input.rewind(nvaeMark);
                        }
                      }
                    } else if (LA40_11 == 36) {
                      int LA40_15 = input.LA(5);

                      if (LA40_15 == -1 || LA40_15 == 7 || LA40_15 == 12 || LA40_15 == 18
                          || LA40_15 == 40 || LA40_15 == 42) {
                        alt40 = 1;
                      } else if (LA40_15 == 13) {
                        alt40 = 3;
                      } else {
                        int nvaeMark = input.mark();
                        try {
                          for (int nvaeConsume = 0; nvaeConsume < 4; nvaeConsume++) {
                            input.consume();
                          }
                          NoViableAltException nvae =
                              new NoViableAltException("", 40, 15, input);

                          throw nvae;
                        } finally {
                          input.rewind(nvaeMark);
                        }
                      }
                    } else {
                      int nvaeMark = input.mark();
                      try {
                        for (int nvaeConsume = 0; nvaeConsume < 3; nvaeConsume++) {
                          input.consume();
                        }
                        NoViableAltException nvae =
                            new NoViableAltException("", 40, 11, input);

                        throw nvae;
                      } finally {
                        input.rewind(nvaeMark);
                      }
                    }
                  }
                  break;
                default:
                  {
                    int nvaeMark = input.mark();
                    try {
                      for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                        input.consume();
                      }
                      NoViableAltException nvae =
                          new NoViableAltException("", 40, 7, input);

                      throw nvae;
                    } finally {
                      input.rewind(nvaeMark);
                    }
                  }
              }
              break;
            case 38:
              switch (input.LA(3)) {
                case -1:
                case 7:
                case 12:
                case 18:
                case 40:
                case 42:
                  alt40 = 1;
                  break;
                case 13:
                  alt40 = 3;
                  break;
                case 27:
                case 33:
                  {
                    int LA40_10 = input.LA(4);

                    if (LA40_10 == 34) {
                      int LA40_12 = input.LA(5);

                      if (LA40_12 == -1 || LA40_12 == 7 || LA40_12 == 12 || LA40_12 == 18
                          || LA40_12 == 40 || LA40_12 == 42) {
                        alt40 = 1;
                      } else if (LA40_12 == 13) {
                        alt40 = 3;
                      } else {
                        int nvaeMark = input.mark();
                        try {
                          for (int nvaeConsume = 0; nvaeConsume < 4; nvaeConsume++) {
                            input.consume();
                          }
                          NoViableAltException nvae =
                              new NoViableAltException("", 40, 12, input);

                          throw nvae;
                        } finally {
                          input.rewind(nvaeMark);
                        }
                      }
                    } else if (LA40_10 == 36) {
                      int LA40_13 = input.LA(5);

                      if (LA40_13 == -1 || LA40_13 == 7 || LA40_13 == 12 || LA40_13 == 18
                          || LA40_13 == 40 || LA40_13 == 42) {
                        alt40 = 1;
                      } else if (LA40_13 == 13) {
                        alt40 = 3;
                      } else {
                        int nvaeMark = input.mark();
                        try {
                          for (int nvaeConsume = 0; nvaeConsume < 4; nvaeConsume++) {
                            input.consume();
                          }
                          NoViableAltException nvae =
                              new NoViableAltException("", 40, 13, input);

                          throw nvae;
                        } finally {
                          input.rewind(nvaeMark);
                        }
                      }
                    } else {
                      int nvaeMark = input.mark();
                      try {
                        for (int nvaeConsume = 0; nvaeConsume < 3; nvaeConsume++) {
                          input.consume();
                        }
                        NoViableAltException nvae =
                            new NoViableAltException("", 40, 10, input);

                        throw nvae;
                      } finally {
                        input.rewind(nvaeMark);
                      }
                    }
                  }
                  break;
                default:
                  {
                    int nvaeMark = input.mark();
                    try {
                      for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                        input.consume();
                      }
                      NoViableAltException nvae =
                          new NoViableAltException("", 40, 6, input);

                      throw nvae;
                    } finally {
                      input.rewind(nvaeMark);
                    }
                  }
              }
              break;
            default:
              {
                int nvaeMark = input.mark();
                try {
                  input.consume();
                  NoViableAltException nvae = new NoViableAltException("", 40, 1, input);

                  throw nvae;
                } finally {
                  input.rewind(nvaeMark);
                }
              }
          }
          break;
        // ENDING_AT and DURATION each open exactly one form, so one token of lookahead is enough
        // for them.
        case 13:
          alt40 = 2;
          break;
        case 12:
          alt40 = 4;
          break;
        // This throws before anything is consumed, so the exception points at the first token of
        // the predicate.
        default:
          NoViableAltException nvae = new NoViableAltException("", 40, 0, input);

          throw nvae;
      }

      switch (alt40) {
        case 1:
          // STARTING_AT t1= time ( DURATION d= duration )?
          {
            root_0 = adaptor.nil();

            STARTING_AT71 = (Token) match(input, 44, FOLLOW_STARTING_AT_in_time_predicate1509);
            STARTING_AT71_tree = adaptor.create(STARTING_AT71);
            adaptor.addChild(root_0, STARTING_AT71_tree);

            pushFollow(FOLLOW_time_in_time_predicate1513);
            t1 = time();

            // This pops the follow set pushed just before the call. Every pushFollow must be
            // paired with this decrement, or later error recovery reads a stale follow stack.
            state._fsp--;

            adaptor.addChild(root_0, t1.getTree());

            // ( DURATION d= duration )?
            int alt36 = 2;
            int LA36_0 = input.LA(1);
            // The optional duration is taken only when the very next token is DURATION. Otherwise
            // the predicate ends right after the time.
            if (LA36_0 == 12) {
              alt36 = 1;
            }
            switch (alt36) {
              case 1:
                // DURATION d= duration
                {
                  DURATION72 = (Token) match(input, 12, FOLLOW_DURATION_in_time_predicate1516);
                  DURATION72_tree = adaptor.create(DURATION72);
                  adaptor.addChild(root_0, DURATION72_tree);

                  pushFollow(FOLLOW_duration_in_time_predicate1520);
                  d = duration();

                  state._fsp--;

                  adaptor.addChild(root_0, d.getTree());

                }
                break;

            }

            // d is still null when the optional DURATION was absent. RequestDuration then stands
            // in as the duration, so the predicate never gets a null duration from this path.
            if ((d != null ? ((duration_return) d).result : null) != null) {
              retval.result =
                  new StartAndDurationTimePredicate((t1 != null ? ((time_return) t1).result : null),
                      (d != null ? ((duration_return) d).result : null));
            } else {
              retval.result =
                  new StartAndDurationTimePredicate((t1 != null ? ((time_return) t1).result : null),
                      new RequestDuration());
            }
          }
          break;
        case 2:
          // ENDING_AT t2= time (DURATION d= duration )?
          {
            root_0 = adaptor.nil();

            ENDING_AT73 = (Token) match(input, 13, FOLLOW_ENDING_AT_in_time_predicate1530);
            ENDING_AT73_tree = adaptor.create(ENDING_AT73);
            adaptor.addChild(root_0, ENDING_AT73_tree);

            pushFollow(FOLLOW_time_in_time_predicate1534);
            t2 = time();

            state._fsp--;

            adaptor.addChild(root_0, t2.getTree());

            // ( DURATION d= duration )?
            int alt37 = 2;
            int LA37_0 = input.LA(1);
            if (LA37_0 == 12) {
              alt37 = 1;
            }
            switch (alt37) {
              case 1:
                // DURATION d= duration
                {
                  DURATION74 = (Token) match(input, 12, FOLLOW_DURATION_in_time_predicate1537);
                  DURATION74_tree = adaptor.create(DURATION74);
                  adaptor.addChild(root_0, DURATION74_tree);

                  pushFollow(FOLLOW_duration_in_time_predicate1541);
                  d = duration();

                  state._fsp--;

                  adaptor.addChild(root_0, d.getTree());

                }
                break;

            }

            if ((d != null ? ((duration_return) d).result : null) != null) {
              retval.result =
                  new EndAndDurationTimePredicate((t2 != null ? ((time_return) t2).result : null),
                      (d != null ? ((duration_return) d).result : null));
            } else {
              retval.result =
                  new EndAndDurationTimePredicate((t2 != null ? ((time_return) t2).result : null),
                      new RequestDuration());
            }
          }
          break;
        case 3:
          // STARTING_AT t3= time ENDING_AT t4= time
          {
            root_0 = adaptor.nil();

            STARTING_AT75 = (Token) match(input, 44, FOLLOW_STARTING_AT_in_time_predicate1551);
            STARTING_AT75_tree = adaptor.create(STARTING_AT75);
            adaptor.addChild(root_0, STARTING_AT75_tree);

            pushFollow(FOLLOW_time_in_time_predicate1555);
            t3 = time();

            state._fsp--;

            adaptor.addChild(root_0, t3.getTree());

            ENDING_AT76 = (Token) match(input, 13, FOLLOW_ENDING_AT_in_time_predicate1557);
            ENDING_AT76_tree = adaptor.create(ENDING_AT76);
            adaptor.addChild(root_0, ENDING_AT76_tree);

            pushFollow(FOLLOW_time_in_time_predicate1561);
            t4 = time();

            state._fsp--;

            adaptor.addChild(root_0, t4.getTree());

            // Both times are required by this form, and the order is fixed: the start comes first,
            // then the end.
            retval.result =
                new StartAndEndTimePredicate((t3 != null ? ((time_return) t3).result : null),
                    (t4 != null ? ((time_return) t4).result : null));
          }
          break;
        case 4:
          // DURATION d= duration
          {
            root_0 = adaptor.nil();

            DURATION77 = (Token) match(input, 12, FOLLOW_DURATION_in_time_predicate1569);
            DURATION77_tree = adaptor.create(DURATION77);
            adaptor.addChild(root_0, DURATION77_tree);

            pushFollow(FOLLOW_duration_in_time_predicate1573);
            d = duration();

            state._fsp--;

            adaptor.addChild(root_0, d.getTree());

            // A bare DURATION gives no time, so the single-argument constructor is used. Unlike
            // the optional clause above, there is no RequestDuration fallback here; d.result is
            // passed as it is.
            retval.result =
                new EndAndDurationTimePredicate((d != null ? ((duration_return) d).result : null));
          }
          break;

      }
      // LT(-1) is the last token consumed, which is the final token of whichever form matched.
      retval.stop = input.LT(-1);

      // This collapses the nil root: a root with one child becomes that child, and the token
      // boundaries are then set on the result.
      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

    } catch (RecognitionException re) {
      // No recovery happens inside this rule. Any recognition error reaches the caller unchanged,
      // and retval is not returned.
      throw re;
    }
    return retval;
  }

  public static class time_return extends ParserRuleReturnScope {
    public TsqueryTimestamp result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  /**
   * Follow sets passed to match and pushFollow for error recovery. Each one must agree with what
   * the grammar allows after that position; changing the grammar without updating them misdirects
   * recovery.
   */
  public static final BitSet FOLLOW_STARTING_AT_in_time_predicate1509 = new BitSet(new long[]{
      429530284032L});

  public static final BitSet FOLLOW_time_in_time_predicate1513 = new BitSet(new long[]{4098});

  public static final BitSet FOLLOW_DURATION_in_time_predicate1516 = new BitSet(new long[]{
      85899345920L});

  public static final BitSet FOLLOW_duration_in_time_predicate1520 = new BitSet(new long[]{2});

  public static final BitSet FOLLOW_ENDING_AT_in_time_predicate1530 = new BitSet(new long[]{
      429530284032L});

  public static final BitSet FOLLOW_time_in_time_predicate1534 = new BitSet(new long[]{4098});

  public static final BitSet FOLLOW_DURATION_in_time_predicate1537 = new BitSet(new long[]{
      85899345920L});

  public static final BitSet FOLLOW_duration_in_time_predicate1541 = new BitSet(new long[]{2});

  public static final BitSet FOLLOW_STARTING_AT_in_time_predicate1551 = new BitSet(new long[]{
      429530284032L});

  /**
   * This differs from the set after the start time in the first form, because here the time must
   * be followed by ENDING_AT rather than an optional duration or the end of the rule.
   */
  public static final BitSet FOLLOW_time_in_time_predicate1555 = new BitSet(new long[]{8192});

  public static final BitSet FOLLOW_ENDING_AT_in_time_predicate1557 = new BitSet(new long[]{
      429530284032L});

  public static final BitSet FOLLOW_time_in_time_predicate1561 = new BitSet(new long[]{2});

  public static final BitSet FOLLOW_DURATION_in_time_predicate1569 = new BitSet(new long[]{
      85899345920L});

  public static final BitSet FOLLOW_duration_in_time_predicate1573 = new BitSet(new long[]{2});

}

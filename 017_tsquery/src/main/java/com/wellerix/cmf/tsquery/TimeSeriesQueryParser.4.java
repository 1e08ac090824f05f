package com.wellerix.cmf.tsquery;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.TreeAdaptor;

/**
 * Parses a single filter expression into a Filter value and builds a flat tree of the tokens it
 * matched as it goes.
 */
public class TimeSeriesQueryParser extends AbstractTimeSeriesQueryParser {

  /**
   * Every tree node in this rule is built through this adaptor, so swapping it changes the node
   * type of every getTree() result.
   */
  protected TreeAdaptor adaptor = new CommonTreeAdaptor();

  /**
   * Each return scope carries two things: the semantic value in result, and the tree built for the
   * matched tokens, read through getTree().
   */
  public static class filter_return extends ParserRuleReturnScope {
    public Filter result;
    Object tree;
    public Object getTree() { return tree; }
  };

  public static class metric_filter_value_helper_return extends ParserRuleReturnScope {
    public String result;
    Object tree;
    public Object getTree() { return tree; }
  };

  public static class quoted_name_return extends ParserRuleReturnScope {
    public String result;
    Object tree;
    public Object getTree() { return tree; }
  };

  public static class name_allow_colon_return extends ParserRuleReturnScope {
    public String result;
    Object tree;
    public Object getTree() { return tree; }
  };

  // $ANTLR start "filter"
  public final TimeSeriesQueryParser.filter_return filter() throws RecognitionException {
    TimeSeriesQueryParser.filter_return retval = new TimeSeriesQueryParser.filter_return();
    // The first token is kept so the tree's token boundaries, and the raw filter text handed to
    // NonEntityFilter, can be taken from it.
    retval.start = input.LT(1);

    Object root_0 = null;

    Token op=null;
    Token n=null;
    Token func=null;
    Token RLIKE41=null;
    Token LP43=null;
    Token RP44=null;
    Token LP45=null;
    Token RP46=null;
    Token IS47=null;
    Token NOT48=null;
    Token NULL49=null;
    Token IS50=null;
    Token NULL51=null;
    ParserRuleReturnScope p =null;
    ParserRuleReturnScope v =null;
    ParserRuleReturnScope m =null;
    ParserRuleReturnScope val =null;
    ParserRuleReturnScope quoted_name40 =null;
    ParserRuleReturnScope quoted_name42 =null;

    Object op_tree=null;
    Object n_tree=null;
    Object func_tree=null;
    Object RLIKE41_tree=null;
    Object LP43_tree=null;
    Object RP44_tree=null;
    Object LP45_tree=null;
    Object RP46_tree=null;
    Object IS47_tree=null;
    Object NOT48_tree=null;
    Object NULL49_tree=null;
    Object IS50_tree=null;
    Object NULL51_tree=null;

    try {
      // choose one of the eight alternatives by looking ahead up to five tokens
      int alt26=8;
      int LA26_0 = input.LA(1);
      // Every alternative begins with token 29 (NAME), so any other first token fails at decision
      // state 0 before any more lookahead.
      if ( LA26_0!=29 ) {
        NoViableAltException nvae = new NoViableAltException("", 26, 0, input);
        throw nvae;
      }
      // The second token separates the forms: operators 14 or 32, IS (21), LP (26), RLIKE (39), or
      // token 5. Token 5 joins a second NAME into the name, so that branch repeats the same tests
      // two tokens further on.
      switch ( input.LA(2) ) {
        case 5 :
          {
          int LA26_2 = input.LA(3);
          if ( LA26_2==29 ) {
            switch ( input.LA(4) ) {
              case 14 :
                // After the operator, NAME picks alternative 1, token 34 picks the quoted form
                // (2), and 10 or 25 picks the numeric form (3).
                switch ( input.LA(5) ) {
                  case 10 :
                  case 25 :
                    alt26=3;
                    break;
                  case 29 :
                    alt26=1;
                    break;
                  case 34 :
                    alt26=2;
                    break;
                  default :
                    {
                    // The tokens up to the one that failed are consumed, so the exception records
                    // that token as the error position. The stream is then rewound in finally so
                    // the caller sees the input unchanged. Here four tokens are consumed to reach
                    // LA(5).
                    int nvaeMark = input.mark();
                    try {
                      for (int nvaeConsume = 0; nvaeConsume < 4; nvaeConsume++) {
                        input.consume();
                      }
                      NoViableAltException nvae = new NoViableAltException("", 26, 4, input);
                      throw nvae;
                    } finally {
                      input.rewind(nvaeMark);
                    }
                    }
                }
                break;
              case 21 :
                {
                int LA26_7 = input.LA(5);
                if ( LA26_7==30 ) {
                  alt26=7;
                  break;
                }
                if ( LA26_7==31 ) {
                  alt26=8;
                  break;
                }
                int nvaeMark = input.mark();
                try {
                  for (int nvaeConsume = 0; nvaeConsume < 4; nvaeConsume++) {
                    input.consume();
                  }
                  NoViableAltException nvae = new NoViableAltException("", 26, 7, input);
                  throw nvae;
                } finally {
                  input.rewind(nvaeMark);
                }
                }
              case 32 :
                {
                int LA26_5 = input.LA(5);
                // Operator 32 is never followed by the quoted form. Only NAME (alternative 1) or
                // 10/25 (alternative 3) may follow it, because alternative 2 matches only token
                // 14.
                if ( LA26_5!=10 && LA26_5!=25 ) {
                  if ( LA26_5==29 ) {
                    alt26=1;
                    break;
                  }
                  int nvaeMark = input.mark();
                  try {
                    for (int nvaeConsume = 0; nvaeConsume < 4; nvaeConsume++) {
                      input.consume();
                    }
                    NoViableAltException nvae = new NoViableAltException("", 26, 5, input);
                    throw nvae;
                  } finally {
                    input.rewind(nvaeMark);
                  }
                }
                alt26=3;
                break;
                }
              case 39 :
                alt26=4;
                break;
              default :
                {
                int nvaeMark = input.mark();
                try {
                  // Three tokens are consumed here, so the error points at LA(4).
                  for (int nvaeConsume = 0; nvaeConsume < 3; nvaeConsume++) {
                    input.consume();
                  }
                  NoViableAltException nvae = new NoViableAltException("", 26, 8, input);
                  throw nvae;
                } finally {
                  input.rewind(nvaeMark);
                }
                }
            }
            break;
          }
          int nvaeMark = input.mark();
          try {
            for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
              input.consume();
            }
            NoViableAltException nvae = new NoViableAltException("", 26, 2, input);
            throw nvae;
          } finally {
            input.rewind(nvaeMark);
          }
          }
        case 14 :
          switch ( input.LA(3) ) {
            case 10 :
            case 25 :
              alt26=3;
              break;
            case 29 :
              alt26=1;
              break;
            case 34 :
              alt26=2;
              break;
            default :
              {
              int nvaeMark = input.mark();
              try {
                for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                  input.consume();
                }
                NoViableAltException nvae = new NoViableAltException("", 26, 4, input);
                throw nvae;
              } finally {
                input.rewind(nvaeMark);
              }
              }
          }
          break;
        case 21 :
          {
          int LA26_7 = input.LA(3);
          if ( LA26_7==30 ) {
            alt26=7;
            break;
          }
          if ( LA26_7==31 ) {
            alt26=8;
            break;
          }
          int nvaeMark = input.mark();
          try {
            for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
              input.consume();
            }
            NoViableAltException nvae = new NoViableAltException("", 26, 7, input);
            throw nvae;
          } finally {
            input.rewind(nvaeMark);
          }
          }
        case 26 :
          {
          // A call with RP right after LP is the no-argument form (6). If LA(3) is 10, 25, 26 or
          // 29, the call has an argument list (5). Anything else fails here rather than inside the
          // argument rule.
          int LA26_3 = input.LA(3);
          if ( LA26_3==40 ) {
            alt26=6;
            break;
          }
          if ( LA26_3!=10 && (LA26_3<25 || LA26_3>26) && LA26_3!=29 ) {
            int nvaeMark = input.mark();
            try {
              for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                input.consume();
              }
              NoViableAltException nvae = new NoViableAltException("", 26, 3, input);
              throw nvae;
            } finally {
              input.rewind(nvaeMark);
            }
          }
          alt26=5;
          break;
          }
        case 32 :
          {
          int LA26_5 = input.LA(3);
          if ( LA26_5!=10 && LA26_5!=25 ) {
            if ( LA26_5==29 ) {
              alt26=1;
              break;
            }
            int nvaeMark = input.mark();
            try {
              for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                input.consume();
              }
              NoViableAltException nvae = new NoViableAltException("", 26, 5, input);
              throw nvae;
            } finally {
              input.rewind(nvaeMark);
            }
          }
          alt26=3;
          break;
          }
        case 39 :
          alt26=4;
          break;
        default :
          {
          int nvaeMark = input.mark();
          try {
            // One token is consumed, so the error points at the unexpected second token.
            input.consume();
            NoViableAltException nvae = new NoViableAltException("", 26, 1, input);
            throw nvae;
          } finally {
            input.rewind(nvaeMark);
          }
          }
      }
      switch (alt26) {
        case 1 :
          {
          // The nil root collects the matched tokens as a flat list of children.
          // rulePostProcessing below collapses it when only one child is present.
          root_0 = (Object)adaptor.nil();


          // pushFollow must be paired with the _fsp decrement after the call. An unbalanced pair
          // leaves the follow stack wrong for every later error recovery.
          pushFollow(FOLLOW_name_allow_colon_in_filter796);
          p=name_allow_colon();

          state._fsp--;

          adaptor.addChild(root_0, p.getTree());

          op=(Token)input.LT(1);
          // Either operator token is accepted here, and its text is kept as is in the filter's
          // operator string.
          if ( input.LA(1)==14||input.LA(1)==32 ) {
            input.consume();
            adaptor.addChild(root_0, adaptor.create(op));
            // The inline set match resets errorRecovery the same way a successful match() call
            // does.
            state.errorRecovery=false;
          }
          else {
            MismatchedSetException mse = new MismatchedSetException(null,input);
            throw mse;
          }


          pushFollow(FOLLOW_name_allow_colon_in_filter808);
          v=name_allow_colon();

          state._fsp--;

          adaptor.addChild(root_0, v.getTree());

          // Both sides are plain names here, so the value is stored unquoted alongside the
          // operator text.
          retval.result = new FilterEntityAttribute((p!=null?((name_allow_colon_return)p).result:null), (v!=null?((name_allow_colon_return)v).result:null), (op!=null?op.getText():null));

          }
          break;
        case 2 :
          {
          root_0 = (Object)adaptor.nil();


          pushFollow(FOLLOW_name_allow_colon_in_filter820);
          p=name_allow_colon();

          state._fsp--;

          adaptor.addChild(root_0, p.getTree());

          // Only operator 14 is allowed before a quoted value. The decision logic above already
          // routes operator 32 away from this alternative.
          op=(Token)match(input,14,FOLLOW_EQUALITY_OPERATOR_in_filter824); 
          op_tree = (Object)adaptor.create(op);
          adaptor.addChild(root_0, op_tree);


          pushFollow(FOLLOW_quoted_name_in_filter826);
          quoted_name40=quoted_name();

          state._fsp--;

          adaptor.addChild(root_0, quoted_name40.getTree());

          retval.result = new FilterEntityAttribute((p!=null?((name_allow_colon_return)p).result:null), (quoted_name40!=null?((quoted_name_return)quoted_name40).result:null), (op!=null?op.getText():null));

          }
          break;
        case 3 :
          {
          root_0 = (Object)adaptor.nil();


          pushFollow(FOLLOW_name_allow_colon_in_filter838);
          p=name_allow_colon();

          state._fsp--;

          adaptor.addChild(root_0, p.getTree());

          op=(Token)input.LT(1);
          if ( input.LA(1)==14||input.LA(1)==32 ) {
            input.consume();
            adaptor.addChild(root_0, adaptor.create(op));
            state.errorRecovery=false;
          }
          else {
            MismatchedSetException mse = new MismatchedSetException(null,input);
            throw mse;
          }


          // Token 10 or 25 is taken as the number, and its raw text goes to
          // createNumericFilterEntity.
          n=(Token)input.LT(1);
          if ( input.LA(1)==10||input.LA(1)==25 ) {
            input.consume();
            adaptor.addChild(root_0, adaptor.create(n));
            state.errorRecovery=false;
          }
          else {
            MismatchedSetException mse = new MismatchedSetException(null,input);
            throw mse;
          }


          retval.result = FilterEntityAttribute.createNumericFilterEntity((p!=null?((name_allow_colon_return)p).result:null), (n!=null?n.getText():null), (op!=null?op.getText():null));

          }
          break;
        case 4 :
          {
          root_0 = (Object)adaptor.nil();


          pushFollow(FOLLOW_name_allow_colon_in_filter874);
          p=name_allow_colon();

          state._fsp--;

          adaptor.addChild(root_0, p.getTree());

          RLIKE41=(Token)match(input,39,FOLLOW_RLIKE_in_filter876); 
          RLIKE41_tree = (Object)adaptor.create(RLIKE41);
          adaptor.addChild(root_0, RLIKE41_tree);


          pushFollow(FOLLOW_quoted_name_in_filter878);
          quoted_name42=quoted_name();

          state._fsp--;

          adaptor.addChild(root_0, quoted_name42.getTree());

          // The comparator is the fixed RLIKE constant, not the token text.
          retval.result = new FilterEntityAttribute((p!=null?((name_allow_colon_return)p).result:null), (quoted_name42!=null?((quoted_name_return)quoted_name42).result:null), Comparator.RLIKE);

          }
          break;
        case 5 :
          {
          root_0 = (Object)adaptor.nil();


          func=(Token)match(input,29,FOLLOW_NAME_in_filter911); 
          func_tree = (Object)adaptor.create(func);
          adaptor.addChild(root_0, func_tree);


          LP43=(Token)match(input,26,FOLLOW_LP_in_filter913); 
          LP43_tree = (Object)adaptor.create(LP43);
          adaptor.addChild(root_0, LP43_tree);


          pushFollow(FOLLOW_metric_filter_metrics_in_filter918);
          m=metric_filter_metrics();

          state._fsp--;

          adaptor.addChild(root_0, m.getTree());

          RP44=(Token)match(input,40,FOLLOW_RP_in_filter921); 
          RP44_tree = (Object)adaptor.create(RP44);
          adaptor.addChild(root_0, RP44_tree);


          op=(Token)input.LT(1);
          if ( input.LA(1)==14||input.LA(1)==32 ) {
            input.consume();
            adaptor.addChild(root_0, adaptor.create(op));
            state.errorRecovery=false;
          }
          else {
            MismatchedSetException mse = new MismatchedSetException(null,input);
            throw mse;
          }


          pushFollow(FOLLOW_metric_filter_value_helper_in_filter947);
          val=metric_filter_value_helper();

          state._fsp--;

          adaptor.addChild(root_0, val.getTree());

          // The last argument is the source text from this filter's first token through the last
          // token consumed, so the filter keeps its original expression.
          retval.result = new NonEntityFilter((func!=null?func.getText():null), (m!=null?((metric_filter_metrics_return)m).result:null), (op!=null?op.getText():null), (val!=null?((metric_filter_value_helper_return)val).result:null), input.toString(retval.start,input.LT(-1)));

          }
          break;
        case 6 :
          {
          root_0 = (Object)adaptor.nil();


          func=(Token)match(input,29,FOLLOW_NAME_in_filter960); 
          func_tree = (Object)adaptor.create(func);
          adaptor.addChild(root_0, func_tree);


          LP45=(Token)match(input,26,FOLLOW_LP_in_filter962); 
          LP45_tree = (Object)adaptor.create(LP45);
          adaptor.addChild(root_0, LP45_tree);


          RP46=(Token)match(input,40,FOLLOW_RP_in_filter964); 
          RP46_tree = (Object)adaptor.create(RP46);
          adaptor.addChild(root_0, RP46_tree);


          op=(Token)input.LT(1);
          if ( input.LA(1)==14||input.LA(1)==32 ) {
            input.consume();
            adaptor.addChild(root_0, adaptor.create(op));
            state.errorRecovery=false;
          }
          else {
            MismatchedSetException mse = new MismatchedSetException(null,input);
            throw mse;
          }


          pushFollow(FOLLOW_metric_filter_value_helper_in_filter990);
          val=metric_filter_value_helper();

          state._fsp--;

          adaptor.addChild(root_0, val.getTree());

          // The no-argument call still passes an empty list, so the metric list is never null for
          // this form.
          retval.result = new NonEntityFilter((func!=null?func.getText():null), new LinkedList<Metric>(), (op!=null?op.getText():null), (val!=null?((metric_filter_value_helper_return)val).result:null), input.toString(retval.start,input.LT(-1)));

          }
          break;
        case 7 :
          {
          root_0 = (Object)adaptor.nil();


          pushFollow(FOLLOW_name_allow_colon_in_filter1003);
          p=name_allow_colon();

          state._fsp--;

          adaptor.addChild(root_0, p.getTree());

          IS47=(Token)match(input,21,FOLLOW_IS_in_filter1005); 
          IS47_tree = (Object)adaptor.create(IS47);
          adaptor.addChild(root_0, IS47_tree);


          NOT48=(Token)match(input,30,FOLLOW_NOT_in_filter1007); 
          NOT48_tree = (Object)adaptor.create(NOT48);
          adaptor.addChild(root_0, NOT48_tree);


          NULL49=(Token)match(input,31,FOLLOW_NULL_in_filter1009); 
          NULL49_tree = (Object)adaptor.create(NULL49);
          adaptor.addChild(root_0, NULL49_tree);


          // IS NOT NULL is stored as false.
          retval.result = new IsNullFilter((p!=null?((name_allow_colon_return)p).result:null), false);

          }
          break;
        case 8 :
          {
          root_0 = (Object)adaptor.nil();


          pushFollow(FOLLOW_name_allow_colon_in_filter1021);
          p=name_allow_colon();

          state._fsp--;

          adaptor.addChild(root_0, p.getTree());

          IS50=(Token)match(input,21,FOLLOW_IS_in_filter1023); 
          IS50_tree = (Object)adaptor.create(IS50);
          adaptor.addChild(root_0, IS50_tree);


          NULL51=(Token)match(input,31,FOLLOW_NULL_in_filter1025); 
          NULL51_tree = (Object)adaptor.create(NULL51);
          adaptor.addChild(root_0, NULL51_tree);


          // IS NULL is stored as true. This boolean is the opposite of the NOT token's presence.
          retval.result = new IsNullFilter((p!=null?((name_allow_colon_return)p).result:null), true);

          }
          break;

      }
      // LT(-1) is the last token this rule consumed, which closes the token range set on the tree.
      retval.stop = input.LT(-1);

      retval.tree = (Object)adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException e) {
      // No recovery is attempted in this rule. Recognition errors always propagate to the caller,
      // and no partial result is returned.
      throw e;
    }
    return retval;
  }
  // $ANTLR end "filter"


  protected static class metric_filter_metrics_scope {
    LinkedList<Metric> metrics;
  }
  protected Stack<metric_filter_metrics_scope> metric_filter_metrics_stack = new Stack<metric_filter_metrics_scope>();


  public static class metric_filter_metrics_return extends ParserRuleReturnScope {
    public List<Metric> result;
    Object tree;
    public Object getTree() { return tree; }
  };

  /**
   * These follow sets drive error recovery for each rule or token match. They are tied to the
   * token type numbering, so they must change whenever the token types change.
   */
  public static final BitSet FOLLOW_name_allow_colon_in_filter796 = new BitSet(new long[]{0x0000000100004000L});
  public static final BitSet FOLLOW_name_allow_colon_in_filter808 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_name_allow_colon_in_filter820 = new BitSet(new long[]{0x0000000000004000L});
  public static final BitSet FOLLOW_EQUALITY_OPERATOR_in_filter824 = new BitSet(new long[]{0x0000000400000000L});
  public static final BitSet FOLLOW_quoted_name_in_filter826 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_name_allow_colon_in_filter838 = new BitSet(new long[]{0x0000000100004000L});
  public static final BitSet FOLLOW_name_allow_colon_in_filter874 = new BitSet(new long[]{0x0000008000000000L});
  public static final BitSet FOLLOW_RLIKE_in_filter876 = new BitSet(new long[]{0x0000000400000000L});
  public static final BitSet FOLLOW_quoted_name_in_filter878 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_NAME_in_filter911 = new BitSet(new long[]{0x0000000004000000L});
  public static final BitSet FOLLOW_LP_in_filter913 = new BitSet(new long[]{0x0000000026000000L});
  public static final BitSet FOLLOW_metric_filter_metrics_in_filter918 = new BitSet(new long[]{0x0000010000000000L});
  public static final BitSet FOLLOW_RP_in_filter921 = new BitSet(new long[]{0x0000000100004000L});
  public static final BitSet FOLLOW_metric_filter_value_helper_in_filter947 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_NAME_in_filter960 = new BitSet(new long[]{0x0000000004000000L});
  public static final BitSet FOLLOW_LP_in_filter962 = new BitSet(new long[]{0x0000010000000000L});
  public static final BitSet FOLLOW_RP_in_filter964 = new BitSet(new long[]{0x0000000100004000L});
  public static final BitSet FOLLOW_metric_filter_value_helper_in_filter990 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_name_allow_colon_in_filter1003 = new BitSet(new long[]{0x0000000000200000L});
  public static final BitSet FOLLOW_IS_in_filter1005 = new BitSet(new long[]{0x0000000040000000L});
  public static final BitSet FOLLOW_NOT_in_filter1007 = new BitSet(new long[]{0x0000000080000000L});
  public static final BitSet FOLLOW_NULL_in_filter1009 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_name_allow_colon_in_filter1021 = new BitSet(new long[]{0x0000000000200000L});
  public static final BitSet FOLLOW_IS_in_filter1023 = new BitSet(new long[]{0x0000000080000000L});
  public static final BitSet FOLLOW_NULL_in_filter1025 = new BitSet(new long[]{0x0000000000000002L});

}

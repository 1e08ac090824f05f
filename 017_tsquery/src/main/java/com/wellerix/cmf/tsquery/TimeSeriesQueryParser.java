package com.wellerix.cmf.tsquery;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.TreeAdaptor;

/*
 * Parser for the time-series query language, including alarm definitions of the form
 * IF (conditions) DO actions.
 */
public class TimeSeriesQueryParser extends AbstractTimeSeriesQueryParser {

  /**
   * Return value of name_allow_colon. The result string is stored as one action name by actions()
   * and actions_helper().
   */
  public static class name_allow_colon_return extends ParserRuleReturnScope {
    public String result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  /**
   * Each follow set is passed to match() or pushFollow() at the position named after it. Its bits
   * must stay consistent with the token type constants below.
   */
  public static final BitSet FOLLOW_IF_in_alarm144 = new BitSet(new long[]{67108864L});
  public static final BitSet FOLLOW_alarm_condition_or_in_alarm148 = new BitSet(new long[]{512L});
  public static final BitSet FOLLOW_DO_in_alarm150 = new BitSet(new long[]{536870912L});
  public static final BitSet FOLLOW_actions_in_alarm154 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_alarm_condition_and_in_alarm_condition_or193 = new BitSet(new long[]{16777218L});
  public static final BitSet FOLLOW_LOGICAL_OR_in_alarm_condition_or196 = new BitSet(new long[]{67108864L});
  public static final BitSet FOLLOW_alarm_condition_and_in_alarm_condition_or198 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_alarm_condition_paren_in_alarm_condition_and235 = new BitSet(new long[]{8388610L});
  public static final BitSet FOLLOW_LOGICAL_AND_in_alarm_condition_and238 = new BitSet(new long[]{67108864L});
  public static final BitSet FOLLOW_alarm_condition_paren_in_alarm_condition_and240 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_alarm_condition_in_alarm_condition_paren260 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_LP_in_alarm_condition_paren268 = new BitSet(new long[]{67108864L});
  public static final BitSet FOLLOW_alarm_condition_or_in_alarm_condition_paren272 = new BitSet(new long[]{1099511627776L});
  public static final BitSet FOLLOW_RP_in_alarm_condition_paren274 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_LP_in_alarm_condition293 = new BitSet(new long[]{2199023255552L});
  public static final BitSet FOLLOW_partial_tsresult_in_alarm_condition297 = new BitSet(new long[]{1099511627776L});
  public static final BitSet FOLLOW_RP_in_alarm_condition299 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_name_allow_colon_in_actions333 = new BitSet(new long[]{66L});
  public static final BitSet FOLLOW_actions_helper_in_actions336 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_COMMA_in_actions_helper354 = new BitSet(new long[]{536870912L});
  public static final BitSet FOLLOW_name_allow_colon_in_actions_helper358 = new BitSet(new long[]{66L});
  public static final BitSet FOLLOW_actions_helper_in_actions_helper361 = new BitSet(new long[]{2L});
  public static final String[] tokenNames = new String[] {
    "<invalid>", "<EOR>", "<DOWN>", "<UP>", "AS", "COLON", "COMMA",
    "DAY_OF_WEEK", "DIV", "DO", "DOUBLE", "DOUBLE_QUOTE", "DURATION", "ENDING_AT", "EQUALITY_OPERATOR",
    "ESCAPED_CHAR", "FOR", "FROM", "HOUR_OF_DAY", "IF", "IN", "IS", "LB", "LOGICAL_AND", "LOGICAL_OR", "LONG",
    "LP", "MINUS_OR_DASH", "MULTI_OR_ALL", "NAME", "NOT", "NULL", "ORDERING_OPERATOR", "PLUS", "QUOTED_STRING",
    "RB", "REQUEST_DURATION", "REQUEST_END_TIME", "REQUEST_START_TIME", "RLIKE", "RP", "SELECT", "SEMI",
    "SINGLE_QUOTE", "STARTING_AT", "WHERE", "WS"
  };
  /**
   * Each value is the index of that token's name in tokenNames, for example tokenNames[19] is
   * "IF". EOF is -1 and has no entry.
   */
  public static final int WHERE=45;
  public static final int FROM=17;
  public static final int FOR=16;
  public static final int LOGICAL_OR=24;
  public static final int REQUEST_END_TIME=37;
  public static final int STARTING_AT=44;
  public static final int ORDERING_OPERATOR=32;
  public static final int PLUS=33;
  public static final int LP=26;
  public static final int LB=22;
  public static final int NULL=31;
  public static final int RLIKE=39;
  public static final int MINUS_OR_DASH=27;
  public static final int DOUBLE_QUOTE=11;
  public static final int DAY_OF_WEEK=7;
  public static final int DURATION=12;
  public static final int MULTI_OR_ALL=28;
  public static final int SEMI=42;
  public static final int WS=46;
  public static final int LOGICAL_AND=23;
  public static final int ENDING_AT=13;
  public static final int SELECT=41;
  public static final int SINGLE_QUOTE=43;
  public static final int COLON=5;
  public static final int HOUR_OF_DAY=18;
  public static final int DO=9;
  public static final int DIV=8;
  public static final int AS=4;
  public static final int COMMA=6;
  public static final int RB=35;
  public static final int EOF=-1;
  public static final int NAME=29;
  public static final int EQUALITY_OPERATOR=14;
  public static final int REQUEST_START_TIME=38;
  public static final int ESCAPED_CHAR=15;
  public static final int REQUEST_DURATION=36;
  public static final int RP=40;
  public static final int IS=21;
  public static final int LONG=25;
  public static final int DOUBLE=10;
  public static final int IN=20;
  public static final int QUOTED_STRING=34;
  public static final int IF=19;
  public static final int NOT=30;

  /**
   * No delegate parsers are used.
   */
  public AbstractTimeSeriesQueryParser[] getDelegates() {
    return new AbstractTimeSeriesQueryParser[] {};
  }

  public TimeSeriesQueryParser(TokenStream input) {
    this(input, new RecognizerSharedState());
  }
  public TimeSeriesQueryParser(TokenStream input, RecognizerSharedState state) {
    super(input, state);
  }

/**
 * Every rule builds its tree through this adaptor, so any replacement must be set before parsing
 * starts.
 */
protected TreeAdaptor adaptor = new CommonTreeAdaptor();

public void setTreeAdaptor(TreeAdaptor adaptor) {
    this.adaptor = adaptor;
}
public TreeAdaptor getTreeAdaptor() {
    return adaptor;
}
  @Override
  public String[] getTokenNames() { return TimeSeriesQueryParser.tokenNames; }
  @Override
  public String getGrammarFileName() { return "com/wellerix/cmf/tsquery/TimeSeriesQueryParser.g"; }


  /**
   * This and the next two overrides throw on any mismatch instead of inserting or skipping tokens.
   * Malformed input therefore never yields a partly repaired result.
   */
  protected void mismatch(IntStream input, int ttype, BitSet follow) throws RecognitionException {
    throw new MismatchedTokenException(ttype, input);
  }

  @Override
  public Object recoverFromMismatchedSet(IntStream input,
      RecognitionException e, BitSet follow) throws RecognitionException {
    throw e;
  }
  @Override
  public Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow)
      throws RecognitionException {
    throw new MismatchedTokenException(ttype, input);
  }
 
  public static class alarm_return extends ParserRuleReturnScope {
    public Alarm result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  /**
   * Entry rule for "IF condition DO actions". Parse errors propagate as RecognitionException, and
   * no partial Alarm is returned.
   */
  public final TimeSeriesQueryParser.alarm_return alarm() throws RecognitionException {
    TimeSeriesQueryParser.alarm_return retval = new TimeSeriesQueryParser.alarm_return();
    retval.start = input.LT(1);
    Object root_0 = null;

    Token i=null;
    Token d=null;
    ParserRuleReturnScope alarm_condition_or1 =null;

    ParserRuleReturnScope actions2 =null;

    Object i_tree=null;
    Object d_tree=null;

    try {
      root_0 = adaptor.nil();

      i=(Token) match(input,IF,FOLLOW_IF_in_alarm144); 
      i_tree=adaptor.create(i);
      adaptor.addChild(root_0, i_tree);

      pushFollow(FOLLOW_alarm_condition_or_in_alarm148);
      alarm_condition_or1=alarm_condition_or();

      // Each pushFollow() must be matched by this decrement once the sub-rule returns. Otherwise
      // the follow stack falls out of step with the rule call depth.
      state._fsp--;

      adaptor.addChild(root_0, alarm_condition_or1.getTree());
      d=(Token) match(input,DO,FOLLOW_DO_in_alarm150); 
      d_tree=adaptor.create(d);
      adaptor.addChild(root_0, d_tree);

      pushFollow(FOLLOW_actions_in_alarm154);
      actions2=actions();

      state._fsp--;

      adaptor.addChild(root_0, actions2.getTree());

      // Alarm takes the actions first and the condition second, the reverse of their order in the
      // text.
      retval.result = new Alarm(actions2!=null?((actions_return)actions2).result:null, alarm_condition_or1!=null?((alarm_condition_or_return)alarm_condition_or1).result:null);

      // LT(-1) is the last token consumed, so start..stop spans the whole IF ... DO ... text of
      // this rule.
      retval.stop = input.LT(-1);

      retval.tree = (Object)adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

    }
    catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  protected static class alarm_condition_or_scope {
    List<AlarmCondition> conditions;
  }
  protected Stack<alarm_condition_or_scope> alarm_condition_or_stack = new Stack<alarm_condition_or_scope>();


  public static class alarm_condition_or_return extends ParserRuleReturnScope {
    public AlarmCondition result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  public final TimeSeriesQueryParser.alarm_condition_or_return alarm_condition_or() throws RecognitionException {
    alarm_condition_or_stack.push(new alarm_condition_or_scope());
    TimeSeriesQueryParser.alarm_condition_or_return retval = new TimeSeriesQueryParser.alarm_condition_or_return();
    retval.start = input.LT(1);
    Object root_0 = null;

    Token LOGICAL_OR3=null;
    ParserRuleReturnScope alarm_condition_and4 =null;

    ParserRuleReturnScope alarm_condition_and5 =null;

    Object LOGICAL_OR3_tree=null;


      // Each call pushes a fresh scope, so the conditions of a nested parenthesized group never
      // mix with the outer group's list. alarm_condition_and() writes into whichever scope is on
      // top.
      alarm_condition_or_stack.peek().conditions =  new ArrayList<AlarmCondition>();

    try {
      root_0 = adaptor.nil();

      pushFollow(FOLLOW_alarm_condition_and_in_alarm_condition_or193);
      alarm_condition_and4=alarm_condition_and();

      state._fsp--;

      adaptor.addChild(root_0, alarm_condition_and4.getTree());
      int alt2=0;

      switch ( input.LA(1) ) {
      case LOGICAL_OR:
        {
        alt2 = 1;
        }
        break;
      }

      // The OR branch is taken at most once, not in a loop, so one level holds one or two
      // operands. In "a OR b OR c" this rule stops before the second OR, and the caller's next
      // match then throws. Wider disjunctions must be grouped with parentheses.
      switch (alt2) {
        case 1 :
          {
          LOGICAL_OR3=(Token) match(input,LOGICAL_OR,FOLLOW_LOGICAL_OR_in_alarm_condition_or196); 
          LOGICAL_OR3_tree=adaptor.create(LOGICAL_OR3);
          adaptor.addChild(root_0, LOGICAL_OR3_tree);

          pushFollow(FOLLOW_alarm_condition_and_in_alarm_condition_or198);
          alarm_condition_and5=alarm_condition_and();

          state._fsp--;

          adaptor.addChild(root_0, alarm_condition_and5.getTree());

          }
          break;

      }
      retval.stop = input.LT(-1);

      retval.tree = (Object)adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

     
      // A single operand is returned unwrapped, so "(x)" does not become a one-element OR
      // expression.
      if (alarm_condition_or_stack.peek().conditions.size() == 1) {
        retval.result = alarm_condition_or_stack.peek().conditions.get(0);
      } else {
        retval.result = new AlarmConditionExpr(alarm_condition_or_stack.peek().conditions, "OR");
      }

    }

    catch (RecognitionException re) {
      throw re;
    }
    finally {
      // Popping in finally keeps the scope stack balanced when a RecognitionException leaves the
      // rule, so the stacks are left as they were before the call even after a failed parse.
      alarm_condition_or_stack.pop();    }
    return retval;
  }

 
  protected static class alarm_condition_and_scope {
    List<AlarmCondition> conditions;
  }
  protected Stack<alarm_condition_and_scope> alarm_condition_and_stack = new Stack<alarm_condition_and_scope>();


  public static class alarm_condition_and_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  public final TimeSeriesQueryParser.alarm_condition_and_return alarm_condition_and() throws RecognitionException {
    alarm_condition_and_stack.push(new alarm_condition_and_scope());
    TimeSeriesQueryParser.alarm_condition_and_return retval = new TimeSeriesQueryParser.alarm_condition_and_return();
    retval.start = input.LT(1);
    Object root_0 = null;

    Token LOGICAL_AND6=null;
    ParserRuleReturnScope alarm_condition_paren7 =null;

    ParserRuleReturnScope alarm_condition_paren8 =null;

    Object LOGICAL_AND6_tree=null;


      alarm_condition_and_stack.peek().conditions =  new ArrayList<AlarmCondition>();

    try {
      root_0 = adaptor.nil();

      pushFollow(FOLLOW_alarm_condition_paren_in_alarm_condition_and235);
      alarm_condition_paren7=alarm_condition_paren();

      state._fsp--;

      adaptor.addChild(root_0, alarm_condition_paren7.getTree());
      int alt4=0;

      switch ( input.LA(1) ) {
      case LOGICAL_AND:
        {
        alt4 = 1;
        }
        break;
      }

      // As in the OR rule, at most one AND is taken per level, so "a AND b AND c" must be grouped
      // with parentheses.
      switch (alt4) {
        case 1 :
          {
          LOGICAL_AND6=(Token) match(input,LOGICAL_AND,FOLLOW_LOGICAL_AND_in_alarm_condition_and238); 
          LOGICAL_AND6_tree=adaptor.create(LOGICAL_AND6);
          adaptor.addChild(root_0, LOGICAL_AND6_tree);

          pushFollow(FOLLOW_alarm_condition_paren_in_alarm_condition_and240);
          alarm_condition_paren8=alarm_condition_paren();

          state._fsp--;

          adaptor.addChild(root_0, alarm_condition_paren8.getTree());

          }
          break;

      }
      retval.stop = input.LT(-1);

      retval.tree = (Object)adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

     
      // The children collected by alarm_condition_paren() sit in this rule's own scope, and the
      // combined result goes into the enclosing alarm_condition_or scope. This rule therefore must
      // only run inside alarm_condition_or(). A single child is passed through as is, not wrapped
      // in a one-element AND.
      if (alarm_condition_and_stack.peek().conditions.size() == 1) {
        alarm_condition_or_stack.peek().conditions.add(
            alarm_condition_and_stack.peek().conditions.get(0));
      } else {
        alarm_condition_or_stack.peek().conditions.add(
          new AlarmConditionExpr(alarm_condition_and_stack.peek().conditions, "AND"));
      }

    }

    catch (RecognitionException re) {
      throw re;
    }
    finally {
      alarm_condition_and_stack.pop();    }
    return retval;
  }

 
  public static class alarm_condition_paren_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  /**
   * Chooses between a single condition "(SELECT ...)" and a parenthesized group "((...))" by
   * looking two tokens ahead.
   */
  public final TimeSeriesQueryParser.alarm_condition_paren_return alarm_condition_paren() throws RecognitionException {
    TimeSeriesQueryParser.alarm_condition_paren_return retval = new TimeSeriesQueryParser.alarm_condition_paren_return();
    retval.start = input.LT(1);
    Object root_0 = null;

    Token LP9=null;
    Token RP11=null;
    ParserRuleReturnScope alarm_condition12 =null;

    ParserRuleReturnScope alarm_condition_or13 =null;

    Object LP9_tree=null;
    Object RP11_tree=null;

    try {
      int alt6=0;

      // "(SELECT ..." starts a single condition, "((" a parenthesized group of conditions
      switch ( input.LA(1) ) {
      case LP:
        {
        switch ( input.LA(2) ) {
        case SELECT:
          {
          alt6 = 1;
          }
          break;
        case LP:
          {
          alt6 = 2;
          }
          break;
        default:
          // One token is consumed under a mark so the exception points at the token after the LP.
          // The rewind then restores the stream position before the exception propagates.
          int nvaeMark = input.mark();
          try {
            input.consume();
            NoViableAltException nvae =
              new NoViableAltException("", 3, 1, input);
            throw nvae;
          } finally {
            input.rewind(nvaeMark);
          }
        }

        }
        break;
      // Input not starting with LP cannot begin a condition.
      default:
        NoViableAltException nvae =
          new NoViableAltException("", 3, 0, input);

        throw nvae;
      }

      switch (alt6) {
        case 1 :
          {
          root_0 = adaptor.nil();

          pushFollow(FOLLOW_alarm_condition_in_alarm_condition_paren260);
          alarm_condition12=alarm_condition();

          state._fsp--;

          adaptor.addChild(root_0, alarm_condition12.getTree());

          // Adds to the enclosing alarm_condition_and scope. Calling this rule outside
          // alarm_condition_and() makes peek() throw EmptyStackException.
          alarm_condition_and_stack.peek().conditions.add((alarm_condition12!=null?((alarm_condition_return)alarm_condition12).result:null));

          }
          break;
        case 2 :
          {
          root_0 = adaptor.nil();

          LP9=(Token) match(input,LP,FOLLOW_LP_in_alarm_condition_paren268); 
          LP9_tree=adaptor.create(LP9);
          adaptor.addChild(root_0, LP9_tree);

          pushFollow(FOLLOW_alarm_condition_or_in_alarm_condition_paren272);
          alarm_condition_or13=alarm_condition_or();

          state._fsp--;

          adaptor.addChild(root_0, alarm_condition_or13.getTree());
          RP11=(Token) match(input,RP,FOLLOW_RP_in_alarm_condition_paren274); 
          RP11_tree=adaptor.create(RP11);
          adaptor.addChild(root_0, RP11_tree);

          alarm_condition_and_stack.peek().conditions.add((alarm_condition_or13!=null?((alarm_condition_or_return)alarm_condition_or13).result:null));

          }
          break;

      }
      retval.stop = input.LT(-1);

      retval.tree = (Object)adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

    }
    catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  public static class alarm_condition_return extends ParserRuleReturnScope {
    public AlarmCondition result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  public final TimeSeriesQueryParser.alarm_condition_return alarm_condition() throws RecognitionException {
    TimeSeriesQueryParser.alarm_condition_return retval = new TimeSeriesQueryParser.alarm_condition_return();
    retval.start = input.LT(1);
    Object root_0 = null;

    Token LP14=null;
    Token RP16=null;
    ParserRuleReturnScope partial_tsresult15 =null;

    Object LP14_tree=null;
    Object RP16_tree=null;

    try {
      root_0 = adaptor.nil();

      LP14=(Token) match(input,LP,FOLLOW_LP_in_alarm_condition293); 
      LP14_tree=adaptor.create(LP14);
      adaptor.addChild(root_0, LP14_tree);

      pushFollow(FOLLOW_partial_tsresult_in_alarm_condition297);
      partial_tsresult15=partial_tsresult();

      state._fsp--;

      adaptor.addChild(root_0, partial_tsresult15.getTree());
      RP16=(Token) match(input,RP,FOLLOW_RP_in_alarm_condition299); 
      RP16_tree=adaptor.create(RP16);
      adaptor.addChild(root_0, RP16_tree);

      // The leaf keeps the source text of the tokens between the parentheses, not a parsed object.
      // The parentheses lie outside start..stop and are left out of the text.
      retval.result = new AlarmConditionLeaf(partial_tsresult15!=null?input.toString(partial_tsresult15.start,partial_tsresult15.stop):null);

      retval.stop = input.LT(-1);

      retval.tree = (Object)adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

    }
    catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  // $ANTLR end "alarm_condition"


  protected static class actions_scope {
    List<String> actionStrs;
  }
  protected Stack<actions_scope> actions_stack = new Stack<actions_scope>();

  public static class actions_return extends ParserRuleReturnScope {
    public List<String> result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  /**
   * Parses one or more comma-separated names. At least one name is required; a leading comma fails
   * in name_allow_colon().
   */
  public final TimeSeriesQueryParser.actions_return actions() throws RecognitionException {
    actions_stack.push(new actions_scope());
    TimeSeriesQueryParser.actions_return retval = new TimeSeriesQueryParser.actions_return();
    retval.start = input.LT(1);
    Object root_0 = null;

    ParserRuleReturnScope n =null;
    ParserRuleReturnScope helper17 =null;



      // A fresh list is made for each call. The same list object becomes the result and outlives
      // the scope popped in finally.
      actions_stack.peek().actionStrs =  new ArrayList<String>();

    try {
      root_0 = adaptor.nil();

      pushFollow(FOLLOW_name_allow_colon_in_actions333);
      n=name_allow_colon();

      state._fsp--;

      adaptor.addChild(root_0, n.getTree());
      int alt8=0;

      switch ( input.LA(1) ) {
      case COMMA:
        {
        alt8 = 1;
        }
        break;
      }

      switch (alt8) {
        case 1 :
          {
          pushFollow(FOLLOW_actions_helper_in_actions336);
          helper17=actions_helper();

          state._fsp--;

          adaptor.addChild(root_0, helper17.getTree());

          }
          break;

      }



          // The first name is added only after actions_helper() has added all later ones, so it
          // ends up last in the list.
          actions_stack.peek().actionStrs.add((n!=null?((name_allow_colon_return)n).result:null));
          retval.result =  actions_stack.peek().actionStrs;
         
        
      retval.stop = input.LT(-1);

      retval.tree = (Object)adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

    }

    catch (RecognitionException re) {
      throw re;
    }
    finally {
      actions_stack.pop();    }
    return retval;
  }


  public static class actions_helper_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  /**
   * Each call matches ", name" and recurses on any following comma before adding its own name, so
   * the deepest name is added first. Together with actions(), "DO a, b, c" yields the list [c, b,
   * a], the reverse of the written order.
   */
  public final TimeSeriesQueryParser.actions_helper_return actions_helper() throws RecognitionException {
    TimeSeriesQueryParser.actions_helper_return retval = new TimeSeriesQueryParser.actions_helper_return();
    retval.start = input.LT(1);
    Object root_0 = null;

    Token COMMA18=null;
    ParserRuleReturnScope n =null;

    ParserRuleReturnScope helper19 =null;

    Object COMMA18_tree=null;

    try {
      root_0 = adaptor.nil();

      COMMA18=(Token) match(input,COMMA,FOLLOW_COMMA_in_actions_helper354); 
      COMMA18_tree=adaptor.create(COMMA18);
      adaptor.addChild(root_0, COMMA18_tree);

      pushFollow(FOLLOW_name_allow_colon_in_actions_helper358);
      n=name_allow_colon();

      state._fsp--;

      adaptor.addChild(root_0, n.getTree());
      int alt10=0;

      switch ( input.LA(1) ) {
      case COMMA:
        {
        alt10 = 1;
        }
        break;
      }

      switch (alt10) {
        case 1 :
          {
          pushFollow(FOLLOW_actions_helper_in_actions_helper361);
          helper19=actions_helper();

          state._fsp--;

          adaptor.addChild(root_0, helper19.getTree());

          }
          break;

      }


          actions_stack.peek().actionStrs.add((n!=null?((name_allow_colon_return)n).result:null));
         
      retval.stop = input.LT(-1);

      retval.tree = (Object)adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

    }
    catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }
 
}

/*
 * Parses a token stream into query and alarm objects by recursive descent: tsresult() reads one or
 * more SELECT queries separated by SEMI and ending at EOF, and alarm() reads IF condition DO
 * actions. Each rule method matches tokens, adds them through the TreeAdaptor to a tree, and
 * returns a *_return object holding the token range, the tree and usually a domain value. Rules
 * that build lists share them through per-rule scope stacks: the owning rule pushes a scope,
 * helper rules beneath it add to the top entry, and the owner pops it in finally. Syntax errors
 * are thrown as RecognitionException, with no recovery.
 */
package com.wellerix.cmf.tsquery;

import com.wellerix.cmf.tsquery.time.DayPredicate;
import com.wellerix.cmf.tsquery.time.EndAndDurationTimePredicate;
import com.wellerix.cmf.tsquery.time.HourPredicate;
import com.wellerix.cmf.tsquery.time.JodaDuration;
import com.wellerix.cmf.tsquery.time.JodaTime;
import com.wellerix.cmf.tsquery.time.RelativeTime;
import com.wellerix.cmf.tsquery.time.RequestDuration;
import com.wellerix.cmf.tsquery.time.StartAndDurationTimePredicate;
import com.wellerix.cmf.tsquery.time.StartAndEndTimePredicate;
import com.wellerix.cmf.tsquery.time.TimePredicate;
import com.wellerix.cmf.tsquery.time.TsqueryDuration;
import com.wellerix.cmf.tsquery.time.TsqueryTimestamp;
import com.wellerix.cmf.tsquery.time.UnixTime;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.TreeAdaptor;

/**
 * Calls input, state, match and pushFollow from its superclass chain. The scope stacks and the
 * adaptor are instance fields, so two parses running on one instance at the same time would share
 * them.
 */
public class TimeSeriesQueryParser extends AbstractTimeSeriesQueryParser {

  /**
   * The position in this array is the token type: entry 41 is "SELECT", matching the constant
   * SELECT=41, and the first four entries are the runtime's reserved types. getTokenNames hands
   * out this array, so it must change together with the constants below.
   */
  public static final String[] tokenNames = new String[] {
    "<invalid>", "<EOR>", "<DOWN>", "<UP>", "AS", "COLON", "COMMA",
    "DAY_OF_WEEK", "DIV", "DO", "DOUBLE", "DOUBLE_QUOTE", "DURATION", "ENDING_AT", "EQUALITY_OPERATOR",
    "ESCAPED_CHAR", "FOR", "FROM", "HOUR_OF_DAY", "IF", "IN", "IS", "LB", "LOGICAL_AND", "LOGICAL_OR", "LONG",
    "LP", "MINUS_OR_DASH", "MULTI_OR_ALL", "NAME", "NOT", "NULL", "ORDERING_OPERATOR", "PLUS", "QUOTED_STRING",
    "RB", "REQUEST_DURATION", "REQUEST_END_TIME", "REQUEST_START_TIME", "RLIKE", "RP", "SELECT", "SEMI",
    "SINGLE_QUOTE", "STARTING_AT", "WHERE", "WS"
  };
  /**
   * Token type constants; they must equal the types the lexer emits and the positions in
   * tokenNames. Most rule methods below compare against the raw numbers (41 for SELECT, 29 for
   * NAME and so on) rather than these names, so renumbering a token also means editing those
   * literals.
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
  /**
   * Equals Token.EOF. LA returns -1 once the stream is exhausted, which is why several lookahead
   * tests accept -1 as a valid end of a clause.
   */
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
   * No delegate grammars are combined with this parser, so each call returns a new empty array.
   */
  public AbstractTimeSeriesQueryParser[] getDelegates() {
    return new AbstractTimeSeriesQueryParser[] {};
  }

  /**
   * Creates its own RecognizerSharedState; the two-argument form lets a caller supply a state
   * object instead.
   */
  public TimeSeriesQueryParser(TokenStream input) {
    this(input, new RecognizerSharedState());
  }
  /**
   * The state holds the follow stack (_fsp) and the errorRecovery flag that the rule methods below
   * update.
   */
  public TimeSeriesQueryParser(TokenStream input, RecognizerSharedState state) {
    super(input, state);
  }


    /**
     * Every rule builds its nodes through this adaptor. A replacement set through setTreeAdaptor
     * takes effect from the next node created, so it belongs before parsing starts if the whole
     * tree is to use one node type.
     */
    protected TreeAdaptor adaptor = new CommonTreeAdaptor();

/**
 * Swaps the adaptor used by all later rule calls on this instance.
 */
public void setTreeAdaptor(TreeAdaptor adaptor) {
    this.adaptor = adaptor;
}
public TreeAdaptor getTreeAdaptor() {
    return adaptor;
}
  /**
   * Returns the shared static array itself, so a caller writing into it changes the names seen by
   * every instance.
   */
  @Override
  public String[] getTokenNames() { return TimeSeriesQueryParser.tokenNames; }
  @Override
  public String getGrammarFileName() { return "com/wellerix/cmf/tsquery/TimeSeriesQueryParser.g"; }


  /**
   * Throws at once instead of attempting the runtime's single-token recovery; ttype is the
   * expected type, and the exception records the current token of input.
   */
  protected void mismatch(IntStream input, int ttype, BitSet follow) throws RecognitionException {
    throw new MismatchedTokenException(ttype, input);
  }

  /**
   * Rethrows the original exception so a token outside an accepted set ends the parse. The set
   * matches in the rules below throw MismatchedSetException directly.
   */
  @Override
  public Object recoverFromMismatchedSet(IntStream input,
      RecognitionException e, BitSet follow) throws RecognitionException {
    throw e;
  }
  /**
   * match calls this when the next token is not the expected type. Throwing here replaces the
   * default deletion or insertion of a single token, so no rule ever continues on a repaired
   * stream and every caller sees the RecognitionException.
   */
  @Override
  public Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow)
      throws RecognitionException {
    throw new MismatchedTokenException(ttype, input);
  }
 
  /**
   * Result of alarm(): result is the assembled Alarm and tree the node built through the adaptor.
   */
  public static class alarm_return extends ParserRuleReturnScope {
    public Alarm result;
    /**
     * Set to the post-processed tree at the end of the rule; getTree exposes it to the caller and
     * to parent rules, which add it as a child.
     */
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  /**
   * Parses IF alarm_condition_or DO actions. The IF and DO tokens are added to the tree beside the
   * sub-rule trees. No EOF is matched here, so tokens after the last action stay in the stream for
   * the caller.
   */
  public final TimeSeriesQueryParser.alarm_return alarm() throws RecognitionException {
    TimeSeriesQueryParser.alarm_return retval = new TimeSeriesQueryParser.alarm_return();
    // start is the rule's first token and stop, set after matching, the last consumed one; the
    // pair bounds the source text of the rule for input.toString and setTokenBoundaries.
    retval.start = input.LT(1);
    Object root_0 = null;

    Token i=null;
    Token d=null;
    ParserRuleReturnScope alarm_condition_or1 =null;

    ParserRuleReturnScope actions2 =null;

    Object i_tree=null;
    Object d_tree=null;

    try {
      // nil() makes an empty root that collects children as a flat list; rulePostProcessing
      // reduces it at the end.
      root_0 = adaptor.nil();

      i=(Token) match(input,IF,FOLLOW_IF_in_alarm144); 
      i_tree=adaptor.create(i);
      adaptor.addChild(root_0, i_tree);

      // pushFollow records the follow set for the sub-rule and the _fsp decrement after it returns
      // removes that entry. Every sub-rule call in this class is bracketed this way so the follow
      // stack stays balanced.
      pushFollow(FOLLOW_alarm_condition_or_in_alarm148);
      alarm_condition_or1=alarm_condition_or();

      state._fsp--;

      // Each sub-rule's tree becomes a child of this rule's root, in source order.
      adaptor.addChild(root_0, alarm_condition_or1.getTree());
      d=(Token) match(input,DO,FOLLOW_DO_in_alarm150); 
      d_tree=adaptor.create(d);
      adaptor.addChild(root_0, d_tree);

      pushFollow(FOLLOW_actions_in_alarm154);
      actions2=actions();

      state._fsp--;

      adaptor.addChild(root_0, actions2.getTree());

      // Alarm takes the action list first and the condition second. Both sub-rules have returned
      // normally by this point, since a failing sub-rule throws instead of returning.
      retval.result = new Alarm(actions2!=null?((actions_return)actions2).result:null, alarm_condition_or1!=null?((alarm_condition_or_return)alarm_condition_or1).result:null);

      retval.stop = input.LT(-1);

      // rulePostProcessing turns a nil root with a single child into that child;
      // setTokenBoundaries then stores the start and stop token indexes on the tree.
      retval.tree = (Object)adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

    }
    catch (RecognitionException re) {
      // Rethrown unchanged: errors reach the caller of the entry rule with no report or
      // resynchronization.
      throw re;
    }
    return retval;
  }

  /**
   * Storage for one alarm_condition_or call. alarm_condition_and adds exactly one combined
   * condition here per call, so the list ends with one or two entries.
   */
  protected static class alarm_condition_or_scope {
    List<AlarmCondition> conditions;
  }
  /**
   * One entry per active alarm_condition_or call; a parenthesized group pushes its own entry, so
   * its conditions never land in the outer list.
   */
  protected Stack<alarm_condition_or_scope> alarm_condition_or_stack = new Stack<alarm_condition_or_scope>();


  public static class alarm_condition_or_return extends ParserRuleReturnScope {
    public AlarmCondition result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  /**
   * Parses alarm_condition_and, optionally followed by LOGICAL_OR and a second
   * alarm_condition_and. There is no loop, so a third operand at this level is not consumed; three
   * or more OR operands have to be written with a nested parenthesized group. The operands arrive
   * through the pushed scope, not through the sub-rules' return values.
   */
  public final TimeSeriesQueryParser.alarm_condition_or_return alarm_condition_or() throws RecognitionException {
    // Pushed before anything else so alarm_condition_and can peek it; the finally block pops it on
    // success and on failure alike.
    alarm_condition_or_stack.push(new alarm_condition_or_scope());
    TimeSeriesQueryParser.alarm_condition_or_return retval = new TimeSeriesQueryParser.alarm_condition_or_return();
    retval.start = input.LT(1);
    Object root_0 = null;

    Token LOGICAL_OR3=null;
    ParserRuleReturnScope alarm_condition_and4 =null;

    ParserRuleReturnScope alarm_condition_and5 =null;

    Object LOGICAL_OR3_tree=null;


      // The list exists before the first nested call, which adds to it.
      alarm_condition_or_stack.peek().conditions =  new ArrayList<AlarmCondition>();

    try {
      root_0 = adaptor.nil();

      pushFollow(FOLLOW_alarm_condition_and_in_alarm_condition_or193);
      alarm_condition_and4=alarm_condition_and();

      state._fsp--;

      adaptor.addChild(root_0, alarm_condition_and4.getTree());
      int alt2=0;

      // One token of lookahead: only LOGICAL_OR selects the second operand, and any other token
      // ends the rule.
      switch ( input.LA(1) ) {
      case LOGICAL_OR:
        {
        alt2 = 1;
        }
        break;
      }

      switch (alt2) {
        case 1 :
          {
          // The LOGICAL_OR token is kept in the tree between the two operand trees.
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

     
      // One operand is returned as it is; two, as in A LOGICAL_OR B, are wrapped in an
      // AlarmConditionExpr tagged "OR" with A before B.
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
      // Popping in finally keeps this stack balanced when a nested rule throws.
      alarm_condition_or_stack.pop();    }
    return retval;
  }

 
  /**
   * Storage for one alarm_condition_and call; alarm_condition_paren adds one condition per call,
   * so it ends with one or two entries.
   */
  protected static class alarm_condition_and_scope {
    List<AlarmCondition> conditions;
  }
  /**
   * One entry per active alarm_condition_and call.
   */
  protected Stack<alarm_condition_and_scope> alarm_condition_and_stack = new Stack<alarm_condition_and_scope>();


  /**
   * Has no result field: alarm_condition_and delivers its value into the enclosing
   * alarm_condition_or scope.
   */
  public static class alarm_condition_and_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  /**
   * Parses alarm_condition_paren, optionally LOGICAL_AND and a second alarm_condition_paren. It
   * writes its combined condition into alarm_condition_or's scope, so it must run beneath
   * alarm_condition_or; peeking an empty Stack throws EmptyStackException.
   */
  public final TimeSeriesQueryParser.alarm_condition_and_return alarm_condition_and() throws RecognitionException {
    // Pushed first so alarm_condition_paren can add its operand to this entry.
    alarm_condition_and_stack.push(new alarm_condition_and_scope());
    TimeSeriesQueryParser.alarm_condition_and_return retval = new TimeSeriesQueryParser.alarm_condition_and_return();
    retval.start = input.LT(1);
    Object root_0 = null;

    Token LOGICAL_AND6=null;
    ParserRuleReturnScope alarm_condition_paren7 =null;

    ParserRuleReturnScope alarm_condition_paren8 =null;

    Object LOGICAL_AND6_tree=null;


      // Fresh list for this call; it exists before the first alarm_condition_paren adds to it.
      alarm_condition_and_stack.peek().conditions =  new ArrayList<AlarmCondition>();

    try {
      root_0 = adaptor.nil();

      pushFollow(FOLLOW_alarm_condition_paren_in_alarm_condition_and235);
      alarm_condition_paren7=alarm_condition_paren();

      state._fsp--;

      adaptor.addChild(root_0, alarm_condition_paren7.getTree());
      int alt4=0;

      // Only LOGICAL_AND selects the second operand.
      switch ( input.LA(1) ) {
      case LOGICAL_AND:
        {
        alt4 = 1;
        }
        break;
      }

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

     
      // A single operand goes to the enclosing OR list unwrapped; two are wrapped as an
      // AlarmConditionExpr tagged "AND". Since AND is gathered inside each OR operand, A
      // LOGICAL_AND B LOGICAL_OR C becomes OR(AND(A, B), C).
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
      // Popped in finally so an exception leaves the stack as it was before the call.
      alarm_condition_and_stack.pop();    }
    return retval;
  }

 
  /**
   * Carries only the tree; the parsed condition goes into alarm_condition_and's scope.
   */
  public static class alarm_condition_paren_return extends ParserRuleReturnScope {
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  /**
   * Parses either a single alarm_condition or a parenthesized alarm_condition_or, chosen by two
   * tokens of lookahead, and adds the resulting condition to the enclosing alarm_condition_and
   * scope.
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
        // Any other second token: the mark, consume and rewind let the NoViableAltException record
        // that second token while the stream is restored to where the rule began.
        default:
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
      // A first token other than LP fits neither alternative.
      default:
        NoViableAltException nvae =
          new NoViableAltException("", 3, 0, input);

        throw nvae;
      }

      switch (alt6) {
        case 1 :
          {
          // alarm_condition matches the opening LP itself, so nothing is consumed here before the
          // call.
          root_0 = adaptor.nil();

          pushFollow(FOLLOW_alarm_condition_in_alarm_condition_paren260);
          alarm_condition12=alarm_condition();

          state._fsp--;

          adaptor.addChild(root_0, alarm_condition12.getTree());

          // Adds the leaf condition to the top alarm_condition_and list, which belongs to this
          // rule's caller.
          alarm_condition_and_stack.peek().conditions.add((alarm_condition12!=null?((alarm_condition_return)alarm_condition12).result:null));

          }
          break;
        case 2 :
          {
          root_0 = adaptor.nil();

          // The outer LP is matched here and the inner LP further down by alarm_condition. The
          // nested alarm_condition_or pushes a fresh scope, so the group is assembled separately
          // and then added below as one entry.
          LP9=(Token) match(input,LP,FOLLOW_LP_in_alarm_condition_paren268); 
          LP9_tree=adaptor.create(LP9);
          adaptor.addChild(root_0, LP9_tree);

          pushFollow(FOLLOW_alarm_condition_or_in_alarm_condition_paren272);
          alarm_condition_or13=alarm_condition_or();

          state._fsp--;

          adaptor.addChild(root_0, alarm_condition_or13.getTree());
          // RP must close the group; a different token throws MismatchedTokenException through
          // recoverFromMismatchedToken.
          RP11=(Token) match(input,RP,FOLLOW_RP_in_alarm_condition_paren274); 
          RP11_tree=adaptor.create(RP11);
          adaptor.addChild(root_0, RP11_tree);

          // The group, already reduced to one condition or an OR expression, counts as one operand
          // of the enclosing AND.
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
    /**
     * The leaf condition built from the text of the queries inside the parentheses.
     */
    public AlarmCondition result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  /**
   * Parses LP partial_tsresult RP and wraps the queries' source text in an AlarmConditionLeaf.
   * Because the queries are fully parsed, any syntax error in them is thrown here, yet only their
   * text is stored in the leaf.
   */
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

      // The LP belongs to this rule; the RP is matched after the query list.
      LP14=(Token) match(input,LP,FOLLOW_LP_in_alarm_condition293); 
      LP14_tree=adaptor.create(LP14);
      adaptor.addChild(root_0, LP14_tree);

      // partial_tsresult pushes its own query scope, so queries inside an alarm do not mix with a
      // list being built by an outer tsresult.
      pushFollow(FOLLOW_partial_tsresult_in_alarm_condition297);
      partial_tsresult15=partial_tsresult();

      state._fsp--;

      adaptor.addChild(root_0, partial_tsresult15.getTree());
      RP16=(Token) match(input,RP,FOLLOW_RP_in_alarm_condition299); 
      RP16_tree=adaptor.create(RP16);
      adaptor.addChild(root_0, RP16_tree);

      // input.toString(start, stop) gives the text from the first to the last token of the query
      // list, excluding the surrounding LP and RP.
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
    /**
     * Names collected by actions and actions_helper for one actions call.
     */
    List<String> actionStrs;
  }
  /**
   * One entry per active actions call; actions_helper always adds to the top entry.
   */
  protected Stack<actions_scope> actions_stack = new Stack<actions_scope>();

  public static class actions_return extends ParserRuleReturnScope {
    /**
     * The list of action names, in the order described at actions().
     */
    public List<String> result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };

  /**
   * Parses a comma-separated list of names, each possibly qualified with COLON. The helpers add
   * later names before this method adds the first, so for a, b, c the returned list is [c, b, a].
   */
  public final TimeSeriesQueryParser.actions_return actions() throws RecognitionException {
    actions_stack.push(new actions_scope());
    TimeSeriesQueryParser.actions_return retval = new TimeSeriesQueryParser.actions_return();
    retval.start = input.LT(1);
    Object root_0 = null;

    ParserRuleReturnScope n =null;
    ParserRuleReturnScope helper17 =null;



      // Created before the try so the helpers called below can append to it.
      actions_stack.peek().actionStrs =  new ArrayList<String>();

    try {
      root_0 = adaptor.nil();

      // name_allow_colon returns "x" for a plain name or "x:y" for a qualified one.
      pushFollow(FOLLOW_name_allow_colon_in_actions333);
      n=name_allow_colon();

      state._fsp--;

      adaptor.addChild(root_0, n.getTree());
      int alt8=0;

      // A COMMA after the first name starts the recursive chain of further names.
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



          // The first name is appended only after every helper has returned, which puts it last.
          actions_stack.peek().actionStrs.add((n!=null?((name_allow_colon_return)n).result:null));
          // The scope's list object itself becomes the result; it stays reachable through retval
          // after the scope entry is popped in finally.
          retval.result =  actions_stack.peek().actionStrs;
         
        
      retval.stop = input.LT(-1);

      retval.tree = (Object)adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

    }

    catch (RecognitionException re) {
      throw re;
    }
    finally {
      // Pops even on failure, keeping the stack in step with nested calls.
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
   * Matches COMMA and one name, recurses while another COMMA follows, and then appends its name to
   * the actions scope. Appending after the recursion stores names further right first. It needs an
   * enclosing actions call on the stack.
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

      // The comma is required; actions only calls this after seeing one.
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


          // Runs after the recursive call, so this name lands behind every name to its right.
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
    public static class tsresult_return extends ParserRuleReturnScope {
        /**
         * The queries in source order, taken from partial_tsresult.
         */
        public List<TimeSeriesQuery> result;
        Object tree;
        @Override
        public Object getTree() {
            return tree;
        }
    }

    // $ANTLR start "tsresult"
    public final TimeSeriesQueryParser.tsresult_return tsresult() throws RecognitionException {
        // Entry rule for query text: partial_tsresult followed by EOF. Requiring EOF means any
        // token left after the last query, such as a stray RP, makes match throw a
        // MismatchedTokenException instead of being ignored.
        TimeSeriesQueryParser.tsresult_return retval = new TimeSeriesQueryParser.tsresult_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token EOF2 = null;
        ParserRuleReturnScope partial_tsresult1 = null;

        Object EOF2_tree = null;

        try {
            {
                root_0 = adaptor.nil();

                pushFollow(FOLLOW_partial_tsresult_in_tsresult382);
                partial_tsresult1 = partial_tsresult();
                state._fsp--;

                adaptor.addChild(root_0, partial_tsresult1.getTree());
                // Token.EOF is -1; matching it succeeds only when all tokens have been consumed.
                EOF2 = (Token) match(input, Token.EOF, FOLLOW_EOF_in_tsresult384);
                EOF2_tree = adaptor.create(EOF2);
                adaptor.addChild(root_0, EOF2_tree);

                // The list is the one partial_tsresult filled through its scope, passed on
                // directly.
                retval.result = partial_tsresult1 != null ?
                  ((TimeSeriesQueryParser.partial_tsresult_return) partial_tsresult1).result : null;
            }
            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
        } catch (RecognitionException e) {
            throw e;
        }
        return retval;
    }
    // $ANTLR end "tsresult"

    protected static class partial_tsresult_scope {
        /**
         * Queries added by query() for one partial_tsresult call, in source order.
         */
        List<TimeSeriesQuery> queryResults;
    }

    /**
     * One entry per active partial_tsresult call; an alarm condition's queries get their own
     * entry.
     */
    protected Stack<TimeSeriesQueryParser.partial_tsresult_scope> partial_tsresult_stack = new Stack<TimeSeriesQueryParser.partial_tsresult_scope>();

    public static class partial_tsresult_return extends ParserRuleReturnScope {
        public List<TimeSeriesQuery> result;
        Object tree;
        @Override
        public Object getTree() {
            return tree;
        }
    }

    /**
     * Parses one query and then, in a loop, each SEMI with an optional query after it, so a
     * trailing SEMI or repeated SEMIs are accepted. query() appends every TimeSeriesQuery to this
     * rule's scope, so q1 SEMI q2 SEMI gives [q1, q2].
     */
    public final TimeSeriesQueryParser.partial_tsresult_return partial_tsresult() throws RecognitionException {
        partial_tsresult_stack.push(new partial_tsresult_scope());
        TimeSeriesQueryParser.partial_tsresult_return retval = new TimeSeriesQueryParser.partial_tsresult_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token SEMI3 = null;
        ParserRuleReturnScope q = null;
        ParserRuleReturnScope q2 = null;

        Object SEMI3_tree = null;

        // Created before the first query() call, which appends to it.
        partial_tsresult_stack.peek().queryResults = new ArrayList<TimeSeriesQuery>();

        try {
            {
                root_0 = adaptor.nil();

                // The first query is required; an empty input fails inside spec.
                pushFollow(FOLLOW_query_in_partial_tsresult425);
                q = query();
                state._fsp--;

                adaptor.addChild(root_0, q.getTree());

                // queries separated by semicolons; the query after a semicolon is optional
                loop7:
                do {
                    int alt7 = 2;
                    int LA7_0 = input.LA(1);

                    // 42 is SEMI; any other token ends the list.
                    if (LA7_0 == 42) {
                        alt7 = 1;
                    }


                    switch (alt7) {
                        case 1:
                        {
                            SEMI3 = (Token) match(input, 42, FOLLOW_SEMI_in_partial_tsresult428);
                            SEMI3_tree = adaptor.create(SEMI3);
                            adaptor.addChild(root_0, SEMI3_tree);

                            int alt6 = 2;
                            int LA6_0 = input.LA(1);

                            // 41 is SELECT, the only token that can begin a query, so a SEMI
                            // followed by anything else is taken as a separator with no query
                            // after it.
                            if (LA6_0 == 41) {
                                alt6 = 1;
                            }
                            switch (alt6) {
                                case 1:
                                {
                                    pushFollow(FOLLOW_query_in_partial_tsresult433);
                                    q2 = query();
                                    state._fsp--;

                                    adaptor.addChild(root_0, q2.getTree());
                                }
                                break;

                            }

                        }
                        break;

                        default:
                            break loop7;
                    }
                } while (true);


                // The scope's list, filled in order by each query() call.
                retval.result = partial_tsresult_stack.peek().queryResults;
            }
            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
        } catch (RecognitionException e) {
            throw e;
        } finally {
            // Popped in finally so the stack is left balanced after an exception.
            partial_tsresult_stack.pop();
        }
        return retval;
    }
    // $ANTLR end "partial_tsresult"

    public static class query_return extends ParserRuleReturnScope {
        Object tree;
        @Override
        public Object getTree() {
            return tree;
        }
    }

    // $ANTLR start "query"
    public final TimeSeriesQueryParser.query_return query() throws RecognitionException {
        // Parses one spec and appends a TimeSeriesQuery, built from the parsed QuerySpec and the
        // query's own source text, to the enclosing partial_tsresult list. It returns no value of
        // its own and needs a partial_tsresult scope on the stack.
        TimeSeriesQueryParser.query_return retval = new TimeSeriesQueryParser.query_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        ParserRuleReturnScope s = null;

        try {
            {
                root_0 = adaptor.nil();

                pushFollow(FOLLOW_spec_in_query455);
                s = spec();
                state._fsp--;

                adaptor.addChild(root_0, s.getTree());

                // The text spans spec's start and stop tokens, so it excludes any separating SEMI.
                partial_tsresult_stack.peek().queryResults.add(new TimeSeriesQuery(s != null ? ((TimeSeriesQueryParser.spec_return) s).result : null, s != null ? input.toString(s.start, s.stop) : null));
            }
            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
        } catch (RecognitionException e) {
            throw e;
        }
        return retval;
    }
    // $ANTLR end "query"

    protected static class spec_scope {
        /**
         * Clause values gathered while spec parses; each is reset at the start of every spec call
         * and passed to the QuerySpec at the end. A clause that was not written stays null.
         */
        Filter rootFilter;
        DayPredicate dayPredicate;
        /**
         * Filled by addFirst from spec_helper and spec, which leaves the metrics in SELECT order.
         */
        LinkedList<RootMetricExpression> rootMetrics;
        HourPredicate hourPredicate;
        TimePredicate timePredicate;
        String tableName;
    }

    /**
     * One entry per active spec call; spec_helper writes into the top entry.
     */
    protected Stack<spec_scope> spec_stack = new Stack<spec_scope>();

    public static class spec_return extends ParserRuleReturnScope {
        /**
         * The QuerySpec for one query.
         */
        public QuerySpec result;
        Object tree;
        @Override
        public Object getTree() {
            return tree;
        }
    }

    // $ANTLR start "spec"
    public final TimeSeriesQueryParser.spec_return spec() throws RecognitionException {
        // Parses SELECT followed either by MULTI_OR_ALL or by metric expressions with optional AS
        // aliases, then the optional clauses FROM, WHERE, time predicate, day predicate and hour
        // predicate in that fixed order. A clause out of order is left unread and makes the
        // caller's next match fail.
        spec_stack.push(new spec_scope());
        TimeSeriesQueryParser.spec_return retval = new TimeSeriesQueryParser.spec_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token SELECT4 = null;
        Token MULTI_OR_ALL5 = null;
        Token FROM6 = null;
        Token WHERE7 = null;
        Token SELECT8 = null;
        Token AS9 = null;
        Token FROM11 = null;
        Token WHERE12 = null;
        ParserRuleReturnScope table = null;
        ParserRuleReturnScope f = null;
        ParserRuleReturnScope t = null;
        ParserRuleReturnScope d = null;
        ParserRuleReturnScope h = null;
        ParserRuleReturnScope m = null;
        ParserRuleReturnScope n = null;
        ParserRuleReturnScope spec_helper10 = null;

        Object SELECT4_tree = null;
        Object MULTI_OR_ALL5_tree = null;
        Object FROM6_tree = null;
        Object WHERE7_tree = null;
        Object SELECT8_tree = null;
        Object AS9_tree = null;
        Object FROM11_tree = null;
        Object WHERE12_tree = null;

        // Resets every clause so a clause absent from this query stays null, and the metric list
        // empty, in the QuerySpec.
        spec_stack.peek().rootMetrics = new LinkedList<RootMetricExpression>();
        spec_stack.peek().rootFilter = null;
        spec_stack.peek().timePredicate = null;
        spec_stack.peek().tableName = null;
        spec_stack.peek().dayPredicate = null;
        spec_stack.peek().hourPredicate = null;
        try {
            // alternative 1: SELECT MULTI_OR_ALL ...; alternative 2: SELECT followed by a metric expression
            int alt20 = 2;
            // 41 is SELECT; the second token decides: 28 (MULTI_OR_ALL) selects the first form,
            // and 10, 25, 26 or 29 (DOUBLE, LONG, LP, NAME), the tokens that can begin a metric
            // expression, select the second.
            int LA20_0 = input.LA(1);

            if ((LA20_0 == 41)) {
                int LA20_1 = input.LA(2);

                if ((LA20_1 == 28)) {
                    alt20 = 1;
                } else if ((LA20_1 == 10 || (LA20_1 >= 25 && LA20_1 <= 26) || LA20_1 == 29)) {
                    alt20 = 2;
                } else {
                    // The second token fits neither form; consuming SELECT first makes the
                    // exception point at that token, and rewind restores the position.
                    int nvaeMark = input.mark();
                    try {
                        input.consume();
                        NoViableAltException nvae =
                          new NoViableAltException("", 20, 1, input);
                        throw nvae;
                    } finally {
                        input.rewind(nvaeMark);
                    }
                }
            } else {
                // A query must begin with SELECT.
                NoViableAltException nvae =
                  new NoViableAltException("", 20, 0, input);
                throw nvae;
            }
            switch (alt20) {
                case 1:
                {
                    root_0 = adaptor.nil();

                    SELECT4 = (Token) match(input, 41, FOLLOW_SELECT_in_spec494);
                    SELECT4_tree = adaptor.create(SELECT4);
                    adaptor.addChild(root_0, SELECT4_tree);

                    // In this form no metric expression is parsed, so rootMetrics stays empty in
                    // the resulting QuerySpec.
                    MULTI_OR_ALL5 = (Token) match(input, 28, FOLLOW_MULTI_OR_ALL_in_spec496);
                    MULTI_OR_ALL5_tree = adaptor.create(MULTI_OR_ALL5);
                    adaptor.addChild(root_0, MULTI_OR_ALL5_tree);

                    int alt8 = 2;
                    int LA8_0 = input.LA(1);

                    // 17 is FROM; the table name may be qualified with COLON.
                    if ((LA8_0 == 17)) {
                        alt8 = 1;
                    }
                    switch (alt8) {
                        case 1:
                        {
                            FROM6 = (Token) match(input, 17, FOLLOW_FROM_in_spec499);
                            FROM6_tree = adaptor.create(FROM6);
                            adaptor.addChild(root_0, FROM6_tree);

                            pushFollow(FOLLOW_name_allow_colon_in_spec503);
                            table = name_allow_colon();
                            state._fsp--;

                            adaptor.addChild(root_0, table.getTree());

                        }
                        break;

                    }


                    int alt9 = 2;
                    int LA9_0 = input.LA(1);

                    // 45 is WHERE, followed by a filter expression.
                    if ((LA9_0 == 45)) {
                        alt9 = 1;
                    }
                    switch (alt9) {
                        case 1:
                        {
                            WHERE7 = (Token) match(input, 45, FOLLOW_WHERE_in_spec508);
                            WHERE7_tree = adaptor.create(WHERE7);
                            adaptor.addChild(root_0, WHERE7_tree);

                            pushFollow(FOLLOW_filters_or_expr_in_spec512);
                            f = filters_or_expr();
                            state._fsp--;

                            adaptor.addChild(root_0, f.getTree());

                        }
                        break;

                    }


                    int alt10 = 2;
                    int LA10_0 = input.LA(1);

                    // 12, 13 and 44 are DURATION, ENDING_AT and STARTING_AT, the three tokens a
                    // time predicate can begin with.
                    if (((LA10_0 >= 12 && LA10_0 <= 13) || LA10_0 == 44)) {
                        alt10 = 1;
                    }
                    switch (alt10) {
                        case 1:
                        {
                            pushFollow(FOLLOW_time_predicate_in_spec519);
                            t = time_predicate();
                            state._fsp--;

                            adaptor.addChild(root_0, t.getTree());

                        }
                        break;

                    }


                    int alt11 = 2;
                    int LA11_0 = input.LA(1);

                    // 7 is DAY_OF_WEEK.
                    if ((LA11_0 == 7)) {
                        alt11 = 1;
                    }
                    switch (alt11) {
                        case 1:
                        {
                            pushFollow(FOLLOW_day_predicate_in_spec532);
                            d = day_predicate();
                            state._fsp--;

                            adaptor.addChild(root_0, d.getTree());

                        }
                        break;

                    }


                    int alt12 = 2;
                    int LA12_0 = input.LA(1);

                    // 18 is HOUR_OF_DAY; it may only follow the day predicate, never precede it.
                    if ((LA12_0 == 18)) {
                        alt12 = 1;
                    }
                    switch (alt12) {
                        case 1:
                        {
                            pushFollow(FOLLOW_hour_predicate_in_spec539);
                            h = hour_predicate();
                            state._fsp--;

                            adaptor.addChild(root_0, h.getTree());

                        }
                        break;

                    }


                    // A clause that was not present leaves its return object null, so the matching
                    // field stays null.
                    spec_stack.peek().rootFilter = f != null ? ((TimeSeriesQueryParser.filters_or_expr_return) f).result : null;
                    spec_stack.peek().timePredicate = t != null ? ((TimeSeriesQueryParser.time_predicate_return) t).result : null;
                    spec_stack.peek().tableName = table != null ? ((TimeSeriesQueryParser.name_allow_colon_return) table).result : null;
                    spec_stack.peek().dayPredicate = d != null ? ((TimeSeriesQueryParser.day_predicate_return) d).result : null;
                    spec_stack.peek().hourPredicate = h != null ? ((TimeSeriesQueryParser.hour_predicate_return) h).result : null;
                }
                break;
                case 2:
                {
                    root_0 = adaptor.nil();

                    SELECT8 = (Token) match(input, 41, FOLLOW_SELECT_in_spec549);
                    SELECT8_tree = adaptor.create(SELECT8);
                    adaptor.addChild(root_0, SELECT8_tree);

                    // The first metric expression; spec_helper adds any later ones to rootMetrics
                    // before this one is added.
                    pushFollow(FOLLOW_metrics_add_expr_in_spec553);
                    m = metrics_add_expr();
                    state._fsp--;

                    adaptor.addChild(root_0, m.getTree());

                    int alt13 = 2;
                    int LA13_0 = input.LA(1);

                    // 4 is AS, introducing an alias that may be a quoted string or a name.
                    if ((LA13_0 == 4)) {
                        alt13 = 1;
                    }
                    switch (alt13) {
                        case 1:
                        {
                            AS9 = (Token) match(input, 4, FOLLOW_AS_in_spec556);
                            AS9_tree = adaptor.create(AS9);
                            adaptor.addChild(root_0, AS9_tree);

                            pushFollow(FOLLOW_name_or_quoted_name_in_spec560);
                            n = name_or_quoted_name();
                            state._fsp--;

                            adaptor.addChild(root_0, n.getTree());

                        }
                        break;

                    }


                    int alt14 = 2;
                    int LA14_0 = input.LA(1);

                    // 6 is COMMA: more metrics follow, parsed recursively by spec_helper.
                    if ((LA14_0 == 6)) {
                        alt14 = 1;
                    }
                    switch (alt14) {
                        case 1:
                        {
                            pushFollow(FOLLOW_spec_helper_in_spec565);
                            spec_helper10 = spec_helper();
                            state._fsp--;

                            adaptor.addChild(root_0, spec_helper10.getTree());

                        }
                        break;

                    }


                    // From here the same optional clauses as in the first form follow, tested with
                    // the same lookahead tokens.
                    int alt15 = 2;
                    int LA15_0 = input.LA(1);

                    if ((LA15_0 == 17)) {
                        alt15 = 1;
                    }
                    switch (alt15) {
                        case 1:
                        {
                            FROM11 = (Token) match(input, 17, FOLLOW_FROM_in_spec570);
                            FROM11_tree = adaptor.create(FROM11);
                            adaptor.addChild(root_0, FROM11_tree);

                            pushFollow(FOLLOW_name_allow_colon_in_spec574);
                            table = name_allow_colon();
                            state._fsp--;

                            adaptor.addChild(root_0, table.getTree());

                        }
                        break;

                    }


                    int alt16 = 2;
                    int LA16_0 = input.LA(1);

                    if ((LA16_0 == 45)) {
                        alt16 = 1;
                    }
                    switch (alt16) {
                        case 1:
                        {
                            WHERE12 = (Token) match(input, 45, FOLLOW_WHERE_in_spec585);
                            WHERE12_tree = adaptor.create(WHERE12);
                            adaptor.addChild(root_0, WHERE12_tree);

                            pushFollow(FOLLOW_filters_or_expr_in_spec589);
                            f = filters_or_expr();
                            state._fsp--;

                            adaptor.addChild(root_0, f.getTree());

                        }
                        break;

                    }


                    int alt17 = 2;
                    int LA17_0 = input.LA(1);

                    if (((LA17_0 >= 12 && LA17_0 <= 13) || LA17_0 == 44)) {
                        alt17 = 1;
                    }
                    switch (alt17) {
                        case 1:
                        {
                            pushFollow(FOLLOW_time_predicate_in_spec596);
                            t = time_predicate();
                            state._fsp--;

                            adaptor.addChild(root_0, t.getTree());

                        }
                        break;

                    }


                    int alt18 = 2;
                    int LA18_0 = input.LA(1);

                    if ((LA18_0 == 7)) {
                        alt18 = 1;
                    }
                    switch (alt18) {
                        case 1:
                        {
                            pushFollow(FOLLOW_day_predicate_in_spec603);
                            d = day_predicate();
                            state._fsp--;

                            adaptor.addChild(root_0, d.getTree());

                        }
                        break;

                    }


                    int alt19 = 2;
                    int LA19_0 = input.LA(1);

                    if ((LA19_0 == 18)) {
                        alt19 = 1;
                    }
                    switch (alt19) {
                        case 1:
                        {
                            pushFollow(FOLLOW_hour_predicate_in_spec610);
                            h = hour_predicate();
                            state._fsp--;

                            adaptor.addChild(root_0, h.getTree());

                        }
                        break;

                    }


                    // addFirst runs after spec_helper has prepended the later metrics, so the
                    // first metric lands at the head. SELECT a, b AS x, c gives [a, b with alias
                    // x, c]; a metric without AS gets a null alias.
                    spec_stack.peek().rootMetrics.addFirst(new RootMetricExpression(m != null ? ((TimeSeriesQueryParser.metrics_add_expr_return) m).result : null, n != null ? ((TimeSeriesQueryParser.name_or_quoted_name_return) n).result : null));
                    spec_stack.peek().rootFilter = f != null ? ((TimeSeriesQueryParser.filters_or_expr_return) f).result : null;
                    spec_stack.peek().timePredicate = t != null ? ((TimeSeriesQueryParser.time_predicate_return) t).result : null;
                    spec_stack.peek().tableName = table != null ? ((TimeSeriesQueryParser.name_allow_colon_return) table).result : null;
                    spec_stack.peek().dayPredicate = d != null ? ((TimeSeriesQueryParser.day_predicate_return) d).result : null;
                    spec_stack.peek().hourPredicate = h != null ? ((TimeSeriesQueryParser.hour_predicate_return) h).result : null;
                }
                break;

            }
            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
            // Built from the scope still on top of the stack, before the finally pops it.
            retval.result =
              new QuerySpec(spec_stack.peek().rootMetrics, spec_stack.peek().rootFilter, spec_stack.peek()
                .tableName, spec_stack.peek().timePredicate, spec_stack.peek().dayPredicate, spec_stack.peek()
                .hourPredicate);
        } catch (RecognitionException e) {
            throw e;
        } finally {
            // Popped on success and on failure, so a nested failure leaves no stale scope behind.
            spec_stack.pop();
        }
        return retval;
    }
    // $ANTLR end "spec"

    public static class spec_helper_return extends ParserRuleReturnScope {
        Object tree;
        @Override
        public Object getTree() {
            return tree;
        }
    }

    // spec_helper : COMMA metrics_add_expr ( AS name_or_quoted_name )? ( spec_helper )?
    public final TimeSeriesQueryParser.spec_helper_return spec_helper() throws RecognitionException {
        // Parses COMMA, one metric expression, an optional alias and, recursively, any further
        // metrics, prepending each to the spec scope; it therefore needs a spec call beneath it on
        // the stack. Each level's tree is added as a child of the previous level, forming a nested
        // chain.
        TimeSeriesQueryParser.spec_helper_return retval = new TimeSeriesQueryParser.spec_helper_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token t = null;
        Token AS11 = null;
        TimeSeriesQueryParser.metrics_add_expr_return metrics_add_expr10 = null;

        TimeSeriesQueryParser.name_or_quoted_name_return name_or_quoted_name12 = null;

        TimeSeriesQueryParser.spec_helper_return spec_helper13 = null;

        Object t_tree = null;
        Object AS11_tree = null;

        try {
            {
                root_0 = (Object) adaptor.nil();

                // token 6: COMMA
                t = (Token) match(input, 6, FOLLOW_COMMA_in_spec_helper627);
                t_tree = (Object) adaptor.create(t);
                adaptor.addChild(root_0, t_tree);

                pushFollow(FOLLOW_metrics_add_expr_in_spec_helper631);
                // A full metrics_add_expr, so each listed metric may be an arithmetic expression
                // or a function call.
                metrics_add_expr10 = metrics_add_expr();
                state._fsp--;

                adaptor.addChild(root_0, metrics_add_expr10.getTree());
                // optional alias: ( AS name_or_quoted_name )?
                int alt5 = 2;
                int LA5_0 = input.LA(1);

                // token 4: AS
                if (LA5_0 == 4) {
                    alt5 = 1;
                }
                switch (alt5) {
                case 1:
                {
                    AS11 = (Token) match(input, 4, FOLLOW_AS_in_spec_helper634);
                    AS11_tree = (Object) adaptor.create(AS11);
                    adaptor.addChild(root_0, AS11_tree);

                    pushFollow(FOLLOW_name_or_quoted_name_in_spec_helper638);
                    // Either a normalized quoted string or a possibly qualified name.
                    name_or_quoted_name12 = name_or_quoted_name();
                    state._fsp--;

                    adaptor.addChild(root_0, name_or_quoted_name12.getTree());

                }
                    break;

                }

                // optional further metrics: ( spec_helper )?
                int alt6 = 2;
                int LA6_0 = input.LA(1);

                if (LA6_0 == 6) {
                    alt6 = 1;
                }
                switch (alt6) {
                case 1:
                {
                    pushFollow(FOLLOW_spec_helper_in_spec_helper643);
                    spec_helper13 = spec_helper();
                    state._fsp--;

                    adaptor.addChild(root_0, spec_helper13.getTree());

                }
                    break;

                }

                // the recursive call has already added the later metrics, so prepend to keep query order
                spec_stack.peek().rootMetrics.addFirst(
                        new RootMetricExpression((metrics_add_expr10 != null ? metrics_add_expr10.result : null),
                                (name_or_quoted_name12 != null ? name_or_quoted_name12.result : null)));

                retval.stop = input.LT(-1);

                retval.tree = (Object) adaptor.rulePostProcessing(root_0);
                adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

            }

        }

        catch (RecognitionException re) {
            throw re;
        }
        return retval;
    }

    /**
     * Operands collected for one filters_or_expr; each filters_and_expr adds exactly one filter to
     * it.
     */
    protected static class filters_or_expr_scope {
        List<Filter> filters;
    }

    /**
     * One entry per active filters_or_expr; a parenthesized filter group pushes its own.
     */
    protected Stack<filters_or_expr_scope> filters_or_expr_stack = new Stack<filters_or_expr_scope>();

    public static class filters_or_expr_return extends ParserRuleReturnScope {
        /**
         * The single filter or the OR operator that combines the operands.
         */
        public Filter result;
        Object tree;
        @Override
        public Object getTree() {
            return tree;
        }
    }

    // filters_or_expr returns [Filter result] : filters_and_expr ( LOGICAL_OR filters_and_expr )*
    public final TimeSeriesQueryParser.filters_or_expr_return filters_or_expr() throws RecognitionException {
        // Parses filters_and_expr operands joined by any number of LOGICAL_OR. The operands are
        // not taken from return values: each filters_and_expr adds its filter to the list pushed
        // here, in source order.
        filters_or_expr_stack.push(new filters_or_expr_scope());
        TimeSeriesQueryParser.filters_or_expr_return retval = new TimeSeriesQueryParser.filters_or_expr_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token LOGICAL_OR14 = null;
        TimeSeriesQueryParser.filters_and_expr_return f = null;

        TimeSeriesQueryParser.filters_and_expr_return nextFilter = null;

        Object LOGICAL_OR14_tree = null;

        // Fresh list for this call, set before the first operand is parsed.
        filters_or_expr_stack.peek().filters = new ArrayList<Filter>();
        try {
            {
                root_0 = (Object) adaptor.nil();

                pushFollow(FOLLOW_filters_and_expr_in_filters_or_expr686);
                f = filters_and_expr();
                state._fsp--;

                adaptor.addChild(root_0, f.getTree());
                // Keeps looping while the next token is LOGICAL_OR, so any number of operands is
                // accepted.
                loop7: do {
                    int alt7 = 2;
                    int LA7_0 = input.LA(1);

                    // token 24: LOGICAL_OR
                    if (LA7_0 == 24) {
                        alt7 = 1;
                    }

                    switch (alt7) {
                    case 1:
                    {
                        // The operator token is kept in the tree between the operand trees.
                        LOGICAL_OR14 = (Token) match(input, 24, FOLLOW_LOGICAL_OR_in_filters_or_expr689);
                        LOGICAL_OR14_tree = (Object) adaptor.create(LOGICAL_OR14);
                        adaptor.addChild(root_0, LOGICAL_OR14_tree);

                        pushFollow(FOLLOW_filters_and_expr_in_filters_or_expr691);
                        nextFilter = filters_and_expr();
                        state._fsp--;

                        adaptor.addChild(root_0, nextFilter.getTree());

                    }
                        break;

                    default:
                        break loop7;
                    }
                } while (true);

                retval.stop = input.LT(-1);

                retval.tree = (Object) adaptor.rulePostProcessing(root_0);
                adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

                // A single operand is returned unwrapped, so no one-child OR node is created.
                // Several become a FilterOperator of type OR in source order; A LOGICAL_OR B
                // LOGICAL_OR C gives one operator with three children, not a nested pair.
                if (filters_or_expr_stack.peek().filters.size() == 1) {
                    retval.result = filters_or_expr_stack.peek().filters.get(0);
                } else {
                    // input.LT(-1) is the last consumed token, so the stored text runs from the
                    // first operand through the last.
                    FilterOperator result = new FilterOperator(filters_or_expr_stack.peek().filters,
                            Filter.FilterType.OR, input.toString(retval.start, input.LT(-1)));
                    retval.result = result;
                }

            }

        }

        catch (RecognitionException re) {
            throw re;
        } finally {
            // Popped in finally so the stack stays balanced when an operand throws.
            filters_or_expr_stack.pop();
        }
        return retval;
    }

    /**
     * Operands of one filters_and_expr, added by filters_paren_expr.
     */
    protected static class filters_and_expr_scope {
        List<Filter> filters;
    }

    /**
     * One entry per active filters_and_expr call.
     */
    protected Stack<filters_and_expr_scope> filters_and_expr_stack = new Stack<filters_and_expr_scope>();

    public static class filters_and_expr_return extends ParserRuleReturnScope {
        public Filter result;
        Object tree;

        public Object getTree() {
            return tree;
        }
    }

    // filters_and_expr : filters_paren_expr ( LOGICAL_AND filters_paren_expr )*
    // The combined filter is added to the enclosing filters_or_expr's list.
    public final TimeSeriesQueryParser.filters_and_expr_return filters_and_expr() throws RecognitionException {
        // Parses filters_paren_expr operands joined by any number of LOGICAL_AND. Because every OR
        // operand is such an AND group, AND binds tighter: A LOGICAL_AND B LOGICAL_OR C yields
        // OR(AND(A, B), C). It needs a filters_or_expr scope beneath it.
        filters_and_expr_stack.push(new filters_and_expr_scope());
        TimeSeriesQueryParser.filters_and_expr_return retval = new TimeSeriesQueryParser.filters_and_expr_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token LOGICAL_AND15 = null;
        TimeSeriesQueryParser.filters_paren_expr_return f = null;

        TimeSeriesQueryParser.filters_paren_expr_return nextParenExpr = null;

        Object LOGICAL_AND15_tree = null;

        // Fresh list, set before the first operand adds to it.
        filters_and_expr_stack.peek().filters = new ArrayList<Filter>();
        try {
            {
                root_0 = (Object) adaptor.nil();

                pushFollow(FOLLOW_filters_paren_expr_in_filters_and_expr734);
                f = filters_paren_expr();
                state._fsp--;

                adaptor.addChild(root_0, f.getTree());
                // Loops while LOGICAL_AND follows.
                loop8: do {
                    int alt8 = 2;
                    int LA8_0 = input.LA(1);

                    // token 23: LOGICAL_AND
                    if (LA8_0 == 23) {
                        alt8 = 1;
                    }

                    switch (alt8) {
                    case 1:
                    {
                        LOGICAL_AND15 = (Token) match(input, 23, FOLLOW_LOGICAL_AND_in_filters_and_expr737);
                        LOGICAL_AND15_tree = (Object) adaptor.create(LOGICAL_AND15);
                        adaptor.addChild(root_0, LOGICAL_AND15_tree);

                        pushFollow(FOLLOW_filters_paren_expr_in_filters_and_expr739);
                        nextParenExpr = filters_paren_expr();
                        state._fsp--;

                        adaptor.addChild(root_0, nextParenExpr.getTree());

                    }
                        break;

                    default:
                        break loop8;
                    }
                } while (true);

                retval.stop = input.LT(-1);

                retval.tree = (Object) adaptor.rulePostProcessing(root_0);
                adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

                // One operand passes through unwrapped; several become a FilterOperator of type
                // AND carrying their source text, and that operator becomes a single operand of
                // the enclosing OR.
                if (filters_and_expr_stack.peek().filters.size() == 1) {
                    filters_or_expr_stack.peek().filters.add(filters_and_expr_stack.peek().filters.get(0));
                } else {
                    FilterOperator result = new FilterOperator(filters_and_expr_stack.peek().filters,
                            Filter.FilterType.AND, input.toString(retval.start, input.LT(-1)));
                    filters_or_expr_stack.peek().filters.add(result);
                }

            }

        }

        catch (RecognitionException re) {
            throw re;
        } finally {
            // Popped in finally, as in filters_or_expr.
            filters_and_expr_stack.pop();
        }
        return retval;
    }

    public static class filters_paren_expr_return extends ParserRuleReturnScope {
        Object tree;

        public Object getTree() {
            return tree;
        }
    }

    // filters_paren_expr : LP filters_or_expr RP | filter
    // The resulting filter is added to the enclosing filters_and_expr's list.
    public final TimeSeriesQueryParser.filters_paren_expr_return filters_paren_expr() throws RecognitionException {
        // Chooses by the first token only: LP starts a nested filters_or_expr group and NAME a
        // single filter. Every filter form begins with NAME, including the function-style filters,
        // so one token is enough here.
        TimeSeriesQueryParser.filters_paren_expr_return retval = new TimeSeriesQueryParser.filters_paren_expr_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token LP16 = null;
        Token RP18 = null;
        TimeSeriesQueryParser.filters_or_expr_return filters_or_expr17 = null;

        TimeSeriesQueryParser.filter_return filter19 = null;

        Object LP16_tree = null;
        Object RP18_tree = null;

        try {
            int alt9 = 2;
            int LA9_0 = input.LA(1);

            // token 26: LP
            if (LA9_0 == 26) {
                alt9 = 1;
            } else if (LA9_0 == 29) {
                alt9 = 2;
            } else {
                // Anything else, such as a QUOTED_STRING or a number, cannot begin a filter.
                NoViableAltException nvae = new NoViableAltException("", 25, 0, input);

                throw nvae;
            }
            switch (alt9) {
            case 1:
            {
                root_0 = (Object) adaptor.nil();

                LP16 = (Token) match(input, 26, FOLLOW_LP_in_filters_paren_expr758);
                LP16_tree = (Object) adaptor.create(LP16);
                adaptor.addChild(root_0, LP16_tree);

                // The nested filters_or_expr pushes its own scope, so the group's operands stay
                // separate and come back as one Filter.
                pushFollow(FOLLOW_filters_or_expr_in_filters_paren_expr760);
                filters_or_expr17 = filters_or_expr();
                state._fsp--;

                adaptor.addChild(root_0, filters_or_expr17.getTree());
                // token 40: RP
                RP18 = (Token) match(input, 40, FOLLOW_RP_in_filters_paren_expr762);
                RP18_tree = (Object) adaptor.create(RP18);
                adaptor.addChild(root_0, RP18_tree);

                // The whole group counts as one operand of the enclosing AND.
                filters_and_expr_stack.peek().filters
                        .add((filters_or_expr17 != null ? filters_or_expr17.result : null));

            }
                break;
            case 2:
            {
                root_0 = (Object) adaptor.nil();

                pushFollow(FOLLOW_filter_in_filters_paren_expr770);
                filter19 = filter();
                state._fsp--;

                adaptor.addChild(root_0, filter19.getTree());
                // A single filter is one operand of the enclosing AND.
                filters_and_expr_stack.peek().filters.add((filter19 != null ? filter19.result : null));

            }
                break;

            }
            retval.stop = input.LT(-1);

            retval.tree = (Object) adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

        }

        catch (RecognitionException re) {
            throw re;
        }
        return retval;
    }

  public static class filter_return extends ParserRuleReturnScope {
    /**
     * The single comparison, regular-expression, null test or function filter parsed by filter().
     */
    public Filter result;
    Object tree;
    public Object getTree() { return tree; }
  };

  // $ANTLR start "filter"
  public final TimeSeriesQueryParser.filter_return filter() throws RecognitionException {
    // Parses one basic filter, choosing among eight forms with up to five tokens of lookahead: a
    // name compared with a name (1), a quoted string (2) or a number (3); name RLIKE quoted string
    // (4); a function with metrics (5) or empty parentheses (6) compared with a value; name IS NOT
    // NULL (7); name IS NULL (8). In forms 1 to 4, 7 and 8 the name may be NAME COLON NAME.
    TimeSeriesQueryParser.filter_return retval = new TimeSeriesQueryParser.filter_return();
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
      // 29 is NAME; every form begins with it.
      if ( LA26_0!=29 ) {
        NoViableAltException nvae = new NoViableAltException("", 26, 0, input);
        throw nvae;
      }
      // The second token: COLON (5) means a qualified name and moves the decision two tokens
      // further; EQUALITY_OPERATOR (14), IS (21), LP (26), ORDERING_OPERATOR (32) and RLIKE (39)
      // decide directly.
      switch ( input.LA(2) ) {
        case 5 :
          {
          int LA26_2 = input.LA(3);
          // After NAME COLON another NAME is required, and LA(4) then plays the role LA(2) plays
          // for a plain name. LP has no case here, so a function filter cannot have a qualified
          // name.
          if ( LA26_2==29 ) {
            switch ( input.LA(4) ) {
              case 14 :
                // The operand after the operator: DOUBLE or LONG gives form 3, NAME form 1 and
                // QUOTED_STRING form 2.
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
                    int nvaeMark = input.mark();
                    try {
                      // Consumes the four tokens already examined so the exception reports the
                      // fifth; the finally rewinds, leaving the stream unchanged.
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
              // IS is followed by NOT for form 7 or by NULL for form 8.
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
              // ORDERING_OPERATOR accepts a number (form 3) or a name (form 1); a quoted string
              // has no branch and fails here.
              case 32 :
                {
                int LA26_5 = input.LA(5);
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
              // RLIKE selects form 4 with no further lookahead; match checks the QUOTED_STRING
              // later.
              case 39 :
                alt26=4;
                break;
              default :
                {
                int nvaeMark = input.mark();
                try {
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
          // NAME COLON not followed by NAME; consuming two tokens makes the exception report the
          // third.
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
        // Plain NAME EQUALITY_OPERATOR: the third token picks form 3, 1 or 2 exactly as in the
        // qualified case.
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
        // Plain NAME IS: NOT gives form 7, NULL form 8, and anything else is reported at the third
        // token.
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
        // NAME LP: an immediate RP (40) means a function with no arguments, form 6; DOUBLE, LONG,
        // LP or NAME can begin a metric expression, form 5.
        case 26 :
          {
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
        // Plain ORDERING_OPERATOR: a number gives form 3, a NAME form 1.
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
        // Any other second token, such as the end of input right after a NAME, is reported at that
        // token.
        default :
          {
          int nvaeMark = input.mark();
          try {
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
          root_0 = (Object)adaptor.nil();


          // Form 1: name_allow_colon consumes one or three tokens, so the operator's position
          // depends on the name.
          pushFollow(FOLLOW_name_allow_colon_in_filter796);
          p=name_allow_colon();

          state._fsp--;

          adaptor.addChild(root_0, p.getTree());

          // op is read before the test so its text can be passed on. Either EQUALITY_OPERATOR (14)
          // or ORDERING_OPERATOR (32) is consumed by hand, with errorRecovery cleared as match
          // does after a success.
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


          pushFollow(FOLLOW_name_allow_colon_in_filter808);
          v=name_allow_colon();

          state._fsp--;

          adaptor.addChild(root_0, v.getTree());

          // Both sides are names, and the operator is passed as its token text.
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

          // Form 2 allows only EQUALITY_OPERATOR, matching the lookahead that chose it.
          op=(Token)match(input,14,FOLLOW_EQUALITY_OPERATOR_in_filter824); 
          op_tree = (Object)adaptor.create(op);
          adaptor.addChild(root_0, op_tree);


          pushFollow(FOLLOW_quoted_name_in_filter826);
          quoted_name40=quoted_name();

          state._fsp--;

          adaptor.addChild(root_0, quoted_name40.getTree());

          // The value is the normalized string produced by quoted_name.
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


          // n must be DOUBLE (10) or LONG (25); its raw text is handed to
          // createNumericFilterEntity without conversion here.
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

          // The comparator is the constant Comparator.RLIKE, not token text.
          retval.result = new FilterEntityAttribute((p!=null?((name_allow_colon_return)p).result:null), (quoted_name42!=null?((quoted_name_return)quoted_name42).result:null), Comparator.RLIKE);

          }
          break;
        case 5 :
          {
          root_0 = (Object)adaptor.nil();


          // Form 5: func is the function's NAME; the argument list inside the parentheses is
          // parsed by metric_filter_metrics.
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


          // The right-hand side may be a name or a number; see metric_filter_value_helper.
          pushFollow(FOLLOW_metric_filter_value_helper_in_filter947);
          val=metric_filter_value_helper();

          state._fsp--;

          adaptor.addChild(root_0, val.getTree());

          // The last argument is the source text of the whole filter, from the function name
          // through the value.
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

          // Form 6 passes a new empty metric list for the empty parentheses.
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


          // IS NOT NULL yields an IsNullFilter with false as its second argument; form 8 below
          // passes true for IS NULL.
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


          // true marks the IS NULL form, the reverse of form 7.
          retval.result = new IsNullFilter((p!=null?((name_allow_colon_return)p).result:null), true);

          }
          break;

      }
      retval.stop = input.LT(-1);

      retval.tree = (Object)adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
    }
    catch (RecognitionException e) {
      throw e;
    }
    return retval;
  }
  
  /**
   * Arguments of one function filter, filled by prepending.
   */
  protected static class metric_filter_metrics_scope {
    LinkedList<Metric> metrics;
  }
  /**
   * One entry per active metric_filter_metrics call; metric_filter_helper writes to the top entry.
   */
  protected Stack<metric_filter_metrics_scope> metric_filter_metrics_stack = new Stack<metric_filter_metrics_scope>();

  
  public static class metric_filter_metrics_return extends ParserRuleReturnScope {
    /**
     * The argument metrics in source order.
     */
    public List<Metric> result;
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };
  
  
  // $ANTLR start "metric_filter_metrics"
  // metric_filter_metrics returns [List<Metric> result] : m= metrics_add_expr ( metric_filter_helper )? ;
  public final TimeSeriesQueryParser.metric_filter_metrics_return metric_filter_metrics() throws RecognitionException {
    // Parses the arguments of a function filter: one metric expression, then metric_filter_helper
    // for each COMMA. The helpers prepend later arguments before this rule prepends the first, so
    // f(a, b, c) gives [a, b, c].
    metric_filter_metrics_stack.push(new metric_filter_metrics_scope());
    metric_filter_metrics_return retval = new metric_filter_metrics_return();
    retval.start = input.LT(1);
    Object root_0 = null;
    TimeSeriesQueryParser.metrics_add_expr_return m = null;
    
    TimeSeriesQueryParser.metric_filter_helper_return metric_filter_helper52 = null;
    // Created before the try so the helpers can add to it.
    metric_filter_metrics_stack.peek().metrics = new LinkedList<Metric>();
    try {
      {
        root_0 = (Object) adaptor.nil();
        pushFollow(FOLLOW_metrics_add_expr_in_metric_filter_metrics1060);
        m = metrics_add_expr();
        
        state._fsp--;
        adaptor.addChild(root_0, m.getTree());
        
        int alt27 = 2;
        int LA27_0 = input.LA(1);
        
        // 6 is COMMA.
        if ((LA27_0 == 6)) {
          alt27 = 1;
        }
        switch ( alt27 ) {
          case 1 :
          {
            pushFollow(FOLLOW_metric_filter_helper_in_metric_filter_metrics1063);
            metric_filter_helper52 = metric_filter_helper();
            
            state._fsp--;
            adaptor.addChild(root_0, metric_filter_helper52.getTree());
            
          }
          break;
          
        }
        
        // Added last but at the head, ahead of the arguments the helpers already stored.
        metric_filter_metrics_stack.peek().metrics.addFirst((m != null?((TimeSeriesQueryParser.metrics_add_expr_return) m).result
            : null));
        // The scope's list is the result and stays reachable after the pop in finally.
        retval.result = metric_filter_metrics_stack.peek().metrics;
        
      }
      
      retval.stop = input.LT(-1);
      
      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      
    } catch (RecognitionException e) {
      throw e;
    } finally {
      metric_filter_metrics_stack.pop();
    }
    
    return retval;
  }
  
  // $ANTLR end "metric_filter_metrics"
  
  public static class metric_filter_helper_return extends ParserRuleReturnScope {
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };
  
  // $ANTLR start "metric_filter_helper"
  // metric_filter_helper : COMMA m= metrics_add_expr ( metric_filter_helper )? ;
  public final TimeSeriesQueryParser.metric_filter_helper_return metric_filter_helper() throws RecognitionException {
    // Matches COMMA and a metric expression, recurses on a further COMMA, and then prepends its
    // metric, so the rightmost argument is inserted first. It needs an enclosing
    // metric_filter_metrics scope.
    TimeSeriesQueryParser.metric_filter_helper_return retval = new TimeSeriesQueryParser.metric_filter_helper_return();
    retval.start = input.LT(1);
    Object root_0 = null;
    Token COMMA53 = null;
    TimeSeriesQueryParser.metrics_add_expr_return m = null;
    
    TimeSeriesQueryParser.metric_filter_helper_return metric_filter_helper54 = null;
    Object COMMA53_tree = null;
    try {
      {
        root_0 = (Object) adaptor.nil();
        COMMA53 = (Token) match(input, 6, FOLLOW_COMMA_in_metric_filter_helper1080);
        COMMA53_tree = (Object) adaptor.create(COMMA53);
        adaptor.addChild(root_0, COMMA53_tree);
        
        pushFollow(FOLLOW_metrics_add_expr_in_metric_filter_helper1084);
        m = metrics_add_expr();
        
        state._fsp--;
        adaptor.addChild(root_0, m.getTree());
        
        int alt28 = 2;
        int LA28_0 = input.LA(1);
        
        if ((LA28_0 == 6)) {
          alt28 = 1;
        }
        switch ( alt28 ) {
          case 1 :
          {
            pushFollow(FOLLOW_metric_filter_helper_in_metric_filter_helper1087);
            metric_filter_helper54 = metric_filter_helper();
            
            state._fsp--;
            adaptor.addChild(root_0, metric_filter_helper54.getTree());
            
          }
          break;
          
        }
        
        // Prepending after the recursion keeps the arguments in source order.
        metric_filter_metrics_stack.peek().metrics.addFirst((m != null?((TimeSeriesQueryParser.metrics_add_expr_return) m).result
            : null));
        
      }
      
      retval.stop = input.LT(-1);
      
      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      
    } catch (RecognitionException e) {
      
      throw e;
    }
    
    return retval;
  }
  
  // $ANTLR end "metrics_add_expr"
  
  public static class add_operator_return extends ParserRuleReturnScope {
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };
  
  // $ANTLR start "add_operator"
  public final TimeSeriesQueryParser.add_operator_return add_operator() throws RecognitionException {
    // Matches MINUS_OR_DASH (27) or PLUS (33) as one token. Callers read the operator as
    // input.toString(op.start, op.stop), which is that one token's text.
    TimeSeriesQueryParser.add_operator_return retval = new TimeSeriesQueryParser.add_operator_return();
    retval.start = input.LT(1);
    Object root_0 = null;
    Token set59 = null;
    Object set59_tree = null;
    try {
      {
        root_0 = (Object) adaptor.nil();
        set59 = (Token) input.LT(1);
        if (input.LA(1) == 27 || input.LA(1) == 33)
        {
          input.consume();
          adaptor.addChild(root_0, (Object) adaptor.create(set59));
          // Clears errorRecovery as match does after a successful match.
          state.errorRecovery = false;
        }
        else
        {
          // MismatchedSetException records the current token; null means no expected set is
          // attached.
          MismatchedSetException mse = new MismatchedSetException(null, input);
          throw mse;
        }
        
      }
      
      retval.stop = input.LT(-1);
      
      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      
    } catch (RecognitionException e) {
      throw e;
    }
    
    return retval;
  }
  
  // $ANTLR end "metric_filter_helper"
  
  public static class metric_filter_value_helper_return extends ParserRuleReturnScope {
    /**
     * The value's text: a possibly qualified name, or the raw text of a DOUBLE or LONG token.
     */
    public String result;
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };
  
  // $ANTLR start "metric_filter_value_helper"
  public final TimeSeriesQueryParser.metric_filter_value_helper_return metric_filter_value_helper() throws RecognitionException {
    // Parses the right-hand side of a function filter. NAME (29) leads to name_allow_colon and
    // DOUBLE (10) or LONG (25) to a single token; both yield text, so no number is converted here.
    TimeSeriesQueryParser.metric_filter_value_helper_return retval = new TimeSeriesQueryParser.metric_filter_value_helper_return();
    retval.start = input.LT(1);
    Object root_0 = null;
    Token val = null;
    TimeSeriesQueryParser.name_allow_colon_return name_allow_colon55 = null;
    
    Object val_tree = null;
    try {
      int alt29 = 2;
      int LA29_0 = input.LA(1);
      
      if ((LA29_0 == 29)) {
        alt29 = 1;
      } else if ((LA29_0 == 10 || LA29_0 == 25)) {
        alt29 = 2;
      } else {
        // A quoted string is not accepted as a function-filter value.
        NoViableAltException nvae = new NoViableAltException("", 29, 0, input);
        
        throw nvae;
        
      }
      switch ( alt29 ) {
        case 1 :
        {
          root_0 = (Object) adaptor.nil();
          pushFollow(FOLLOW_name_allow_colon_in_metric_filter_value_helper1110);
          name_allow_colon55 = name_allow_colon();
          
          state._fsp--;
          adaptor.addChild(root_0, name_allow_colon55.getTree());
          
          retval.result = (name_allow_colon55 != null?((TimeSeriesQueryParser.name_allow_colon_return) name_allow_colon55).result
              : null);
          
        }
        break;
        case 2 :
          // a single token taken as the value text
        {
          root_0 = (Object) adaptor.nil();
          // val is read before the test so its text is available after consume.
          val = (Token) input.LT(1);
          if ((input.LA(1) == 10 || input.LA(1) == 25)) {
            input.consume();
            adaptor.addChild(root_0, (Object) adaptor.create(val));
            state.errorRecovery = false;
          } else {
            MismatchedSetException mse = new MismatchedSetException(null, input);
            throw mse;
          }
          
          retval.result = (val != null?val.getText() : null);
          
        }
        break;
        
      }
      retval.stop = input.LT(-1);
      
      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      
    } catch (RecognitionException e) {
      
      throw e;
    }
    
    return retval;
  }
  
  // $ANTLR end "metric_filter_value_helper"
  
  public static class quoted_name_return extends ParserRuleReturnScope {
    /**
     * Normalized text of a QUOTED_STRING token.
     */
    public String result;
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };
  
  // $ANTLR start "quoted_name"
  // quoted_name returns [String result] : n = QUOTED_STRING ;
  public final TimeSeriesQueryParser.quoted_name_return quoted_name() throws RecognitionException {
    // Matches one QUOTED_STRING (34) and passes its raw token text to QuotedNameHelper, returning
    // the normalized string; whatever quoting or escaping the token text holds is left to that
    // helper.
    TimeSeriesQueryParser.quoted_name_return retval = new TimeSeriesQueryParser.quoted_name_return();
    retval.start = input.LT(1);
    Object root_0 = null;
    Token n = null;
    Object n_tree = null;
    try {
      {
        root_0 = (Object) adaptor.nil();
        n = (Token) match(input, 34, FOLLOW_QUOTED_STRING_in_quoted_name1145);
        n_tree = (Object) adaptor.create(n);
        adaptor.addChild(root_0, n_tree);
        
        QuotedNameHelper helper = new QuotedNameHelper(n.getText());
        retval.result = helper.getNormalizedString();
        
      }
      
      retval.stop = input.LT(-1);
      
      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      
    } catch (RecognitionException e) {
      throw e;
    }
    
    return retval;
  }
  
  // $ANTLR end "quoted_name"
  
  public static class name_or_quoted_name_return extends ParserRuleReturnScope {
    /**
     * The alias text, quoted or plain.
     */
    public String result;
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };
  
  // $ANTLR start "name_or_quoted_name"
  // name_or_quoted_name returns [String result] : ( quoted_name | name_allow_colon );
  public final TimeSeriesQueryParser.name_or_quoted_name_return name_or_quoted_name() throws RecognitionException {
    // QUOTED_STRING (34) selects quoted_name and NAME (29) selects name_allow_colon; either way
    // the result is a String. Used for AS aliases.
    TimeSeriesQueryParser.name_or_quoted_name_return retval = new TimeSeriesQueryParser.name_or_quoted_name_return();
    retval.start = input.LT(1);
    Object root_0 = null;
    TimeSeriesQueryParser.name_allow_colon_return n = null;
    
    TimeSeriesQueryParser.quoted_name_return quoted_name55 = null;
    try {
      int alt30 = 2;
      int LA30_0 = input.LA(1);
      
      if ((LA30_0 == 34)) {
        alt30 = 1;
      } else if ((LA30_0 == 29)) {
        alt30 = 2;
      } else {
        // Any other token cannot be an alias.
        NoViableAltException nvae = new NoViableAltException("", 30, 0, input);
        
        throw nvae;
        
      }
      switch ( alt30 ) {
        case 1 :
        {
          root_0 = (Object) adaptor.nil();
          pushFollow(FOLLOW_quoted_name_in_name_or_quoted_name1166);
          quoted_name55 = quoted_name();
          
          state._fsp--;
          adaptor.addChild(root_0, quoted_name55.getTree());
          
          retval.result = (quoted_name55 != null?((TimeSeriesQueryParser.quoted_name_return) quoted_name55).result
              : null);
          
        }
        break;
        case 2 :
        {
          root_0 = (Object) adaptor.nil();
          pushFollow(FOLLOW_name_allow_colon_in_name_or_quoted_name1176);
          n = name_allow_colon();
          
          state._fsp--;
          adaptor.addChild(root_0, n.getTree());
          
          retval.result = (n != null?((TimeSeriesQueryParser.name_allow_colon_return) n).result
              : null);
          
        }
        break;
        
      }
      retval.stop = input.LT(-1);
      
      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      
    } catch (RecognitionException e) {
      
      throw e;
    }
    
    return retval;
  }


  public static class name_allow_colon_return extends ParserRuleReturnScope {
    /**
     * Either a single NAME's text or two names joined with a colon.
     */
    public String result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  };
  
  // $ANTLR start "name_allow_colon"
  // name_allow_colon returns [String result] : (a= NAME COLON b= NAME | NAME );
  public final TimeSeriesQueryParser.name_allow_colon_return name_allow_colon() throws RecognitionException {
    // Parses NAME or NAME COLON NAME and returns the text; for a, COLON, b the result is "a:b",
    // built from the two token texts, so any whitespace around the colon in the source is not
    // included.
    TimeSeriesQueryParser.name_allow_colon_return retval = new TimeSeriesQueryParser.name_allow_colon_return();
    retval.start = input.LT(1);
    Object root_0 = null;
    Token a = null;
    Token b = null;
    Token COLON56 = null;
    Token NAME57 = null;
    Object a_tree = null;
    Object b_tree = null;
    Object COLON56_tree = null;
    Object NAME57_tree = null;
    try {
      int alt31 = 2;
      int LA31_0 = input.LA(1);
      
      // 29 is NAME.
      if ((LA31_0 == 29)) {
        // the token after the name decides between the qualified and the plain form
        int LA31_1 = input.LA(2);
        
        // COLON (5) as the second token selects the qualified form.
        if ((LA31_1 == 5)) {
          alt31 = 1;
        }
        else if ((LA31_1 == -1 || LA31_1 == 4 || (LA31_1 >= 6 && LA31_1 <= 8) || (LA31_1 >= 12 && LA31_1 <= 14) || (LA31_1 >= 17 && LA31_1 <= 18) || LA31_1 == 21 || (LA31_1 >= 23 && LA31_1 <= 24) || (LA31_1 >= 27 && LA31_1 <= 28) || (LA31_1 >= 32 && LA31_1 <= 33) || (LA31_1 >= 39 && LA31_1 <= 40) || LA31_1 == 42 || (LA31_1 >= 44 && LA31_1 <= 45))) {
          alt31 = 2;
        }
        else {
          // The token after NAME is neither COLON nor one of the tokens accepted above after a
          // plain name; an LP or QUOTED_STRING after a name, for instance, ends up here. The
          // exception records that second token.
          int nvaeMark = input.mark();
          try {
            input.consume();
            NoViableAltException nvae = new NoViableAltException("", 31, 1, input);
            
            throw nvae;
          } finally {
            input.rewind(nvaeMark);
          }
        }
      }
      else {
        // A first token other than NAME.
        NoViableAltException nvae = new NoViableAltException("", 31, 0, input);
        
        throw nvae;
        
      }
      switch ( alt31 ) {
        case 1 :
        {
          root_0 = (Object) adaptor.nil();
          a = (Token) match(input, 29, FOLLOW_NAME_in_name_allow_colon1197);
          a_tree = (Object) adaptor.create(a);
          adaptor.addChild(root_0, a_tree);
          
          COLON56 = (Token) match(input, 5, FOLLOW_COLON_in_name_allow_colon1199);
          COLON56_tree = (Object) adaptor.create(COLON56);
          adaptor.addChild(root_0, COLON56_tree);
          
          b = (Token) match(input, 29, FOLLOW_NAME_in_name_allow_colon1203);
          b_tree = (Object) adaptor.create(b);
          adaptor.addChild(root_0, b_tree);
          
          // Joins the two parts with a single colon.
          retval.result = ((a != null?a.getText() : null) + ":" + (b != null?b.getText() : null));
          
        }
        break;
        case 2 :
        {
          root_0 = (Object) adaptor.nil();
          NAME57 = (Token) match(input, 29, FOLLOW_NAME_in_name_allow_colon1211);
          NAME57_tree = (Object) adaptor.create(NAME57);
          adaptor.addChild(root_0, NAME57_tree);
          
          retval.result = (NAME57 != null?NAME57.getText() : null);
          
        }
        break;
        
      }
      retval.stop = input.LT(-1);
      
      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      
    } catch (RecognitionException e) {
      
      throw e;
    }
    
    return retval;
  }
  
  // $ANTLR end "name_allow_colon"
  
  protected static class metrics_add_expr_scope {
    /**
     * Operands of one metrics_add_expr, in source order once the helpers finish.
     */
    LinkedList<Metric> metrics;
    /**
     * Operators between the operands: for n operands there are n-1 entries, entry i sitting
     * between operands i and i+1.
     */
    LinkedList<CompositeMetric.ArithmeticOperation> arithmeticOperations;
  }
  /**
   * A parenthesized sub-expression or function argument starts a new metrics_add_expr and so a new
   * entry.
   */
  protected Stack<metrics_add_expr_scope> metrics_add_expr_stack = new Stack<metrics_add_expr_scope>();

  
  public static class metrics_add_expr_return extends ParserRuleReturnScope {
    /**
     * A single operand metric or a CompositeMetric over several.
     */
    public Metric result;
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };
  
  // $ANTLR start "metrics_add_expr"
  // metrics_add_expr returns [Metric result] : m= metrics_multi_expr ( metrics_add_expr_helper )? ;
  public final TimeSeriesQueryParser.metrics_add_expr_return metrics_add_expr() throws RecognitionException {
    // Parses metrics_multi_expr operands joined by PLUS or MINUS_OR_DASH. metrics_add_expr_helper
    // prepends each later operand and its operator, and this rule prepends the first operand last,
    // so a PLUS b MINUS_OR_DASH c yields metrics [a, b, c] and operations for PLUS then
    // MINUS_OR_DASH. Because operands are multi expressions, DIV and MULTI_OR_ALL bind tighter.
    metrics_add_expr_stack.push(new metrics_add_expr_scope());
    metrics_add_expr_return retval = new metrics_add_expr_return();
    retval.start = input.LT(1);
    Object root_0 = null;
    TimeSeriesQueryParser.metrics_multi_expr_return m = null;
    
    TimeSeriesQueryParser.metrics_add_expr_helper_return metrics_add_expr_helper58 = null;
    // Fresh lists, set before any helper adds to them.
    metrics_add_expr_stack.peek().metrics = new LinkedList<Metric>();
    metrics_add_expr_stack.peek().arithmeticOperations = new LinkedList<CompositeMetric.ArithmeticOperation>();
    try {
      {
        root_0 = (Object) adaptor.nil();
        pushFollow(FOLLOW_metrics_multi_expr_in_metrics_add_expr1260);
        m = metrics_multi_expr();
        
        state._fsp--;
        adaptor.addChild(root_0, m.getTree());
        
        int alt32 = 2;
        int LA32_0 = input.LA(1);
        
        // 27 and 33 are MINUS_OR_DASH and PLUS.
        if ((LA32_0 == 27 || LA32_0 == 33))
        {
          alt32 = 1;
        }
        switch ( alt32 ) {
          case 1 :
          {
            pushFollow(FOLLOW_metrics_add_expr_helper_in_metrics_add_expr1263);
            metrics_add_expr_helper58 = metrics_add_expr_helper();
            
            state._fsp--;
            adaptor.addChild(root_0, metrics_add_expr_helper58.getTree());
            
          }
          break;
          
        }
        
        // Prepended after the helper chain returns, so the first operand becomes the head of the
        // list.
        metrics_add_expr_stack.peek().metrics
            .addFirst((m != null?((TimeSeriesQueryParser.metrics_multi_expr_return) m).result
                : null));
        
      }
      
      retval.stop = input.LT(-1);
      
      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      
      // A lone operand is returned as it is; otherwise a CompositeMetric receives both lists and
      // the source text from this rule's first token to the last consumed one, e.g. the text of a
      // PLUS b.
      if (metrics_add_expr_stack.peek().metrics.size() == 1) {
        retval.result = metrics_add_expr_stack.peek().metrics.get(0);
      }
      else {
        retval.result = new CompositeMetric(metrics_add_expr_stack.peek().metrics, metrics_add_expr_stack
            .peek().arithmeticOperations, input.toString(retval.start, input.LT(-1)));
      }
      
    } catch (RecognitionException e) {
      throw e;
    } finally {
      // Popped in finally so nested expressions leave the stack balanced.
      metrics_add_expr_stack.pop();
    }
    
    return retval;
  }
  
  // $ANTLR end "add_operator"
  
  public static class metrics_add_expr_helper_return extends ParserRuleReturnScope {
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };
  
  // $ANTLR start "metrics_add_expr_helper"
  // metrics_add_expr_helper : op= add_operator m= metrics_multi_expr ( metrics_add_expr_helper )? ;
  public final TimeSeriesQueryParser.metrics_add_expr_helper_return metrics_add_expr_helper() throws RecognitionException {
    // Parses one add_operator and the next operand, recurses while another PLUS or MINUS_OR_DASH
    // follows, and then prepends the operand and its operator to the enclosing metrics_add_expr
    // scope. Both are prepended together, so operator k stays in front of operand k+1.
    TimeSeriesQueryParser.metrics_add_expr_helper_return retval = new TimeSeriesQueryParser.metrics_add_expr_helper_return();
    retval.start = input.LT(1);
    Object root_0 = null;
    TimeSeriesQueryParser.add_operator_return op = null;
    
    TimeSeriesQueryParser.metrics_multi_expr_return m = null;
    
    TimeSeriesQueryParser.metrics_add_expr_helper_return metrics_add_expr_helper60 = null;
    try {
      {
        root_0 = (Object) adaptor.nil();
        pushFollow(FOLLOW_add_operator_in_metrics_add_expr_helper1295);
        op = add_operator();
        
        state._fsp--;
        adaptor.addChild(root_0, op.getTree());
        
        pushFollow(FOLLOW_metrics_multi_expr_in_metrics_add_expr_helper1299);
        // The operand is a metrics_multi_expr, so a DIV chain is grouped into one operand here.
        m = metrics_multi_expr();
        
        state._fsp--;
        adaptor.addChild(root_0, m.getTree());
        
        int alt33 = 2;
        int LA33_0 = input.LA(1);
        
        if ((LA33_0 == 27 || LA33_0 == 33))
        {
          alt33 = 1;
        }
        switch ( alt33 ) {
          case 1 :
          {
            pushFollow(FOLLOW_metrics_add_expr_helper_in_metrics_add_expr_helper1302);
            metrics_add_expr_helper60 = metrics_add_expr_helper();
            
            state._fsp--;
            adaptor.addChild(root_0, metrics_add_expr_helper60.getTree());
            
          }
          break;
          
        }
        
        metrics_add_expr_stack.peek().metrics
            .addFirst((m != null?((TimeSeriesQueryParser.metrics_multi_expr_return) m).result
                : null));
        // The operation is looked up from the text of add_operator's single token.
        metrics_add_expr_stack.peek().arithmeticOperations.addFirst(CompositeMetric.ArithmeticOperation.getArithmeticOperation((op != null?input
            .toString(op.start, op.stop)
            : null)));
        
      }
      
      retval.stop = input.LT(-1);
      
      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      
    } catch (RecognitionException e) {
      throw e;
    }
    
    return retval;
  }


	/**
	 * Operands and operators of one metrics_multi_expr, filled the same way as the add-level
	 * scope.
	 */
	protected static class metrics_multi_expr_scope {
		LinkedList<Metric> metrics;
		LinkedList<CompositeMetric.ArithmeticOperation> arithmeticOperations;
	}
  /**
   * One entry per active metrics_multi_expr; a parenthesized operand pushes its own.
   */
  protected Stack<metrics_multi_expr_scope> metrics_multi_expr_stack = new Stack<metrics_multi_expr_scope>();

  
  public static class metrics_multi_expr_return extends ParserRuleReturnScope {
    /**
     * A single operand metric or a CompositeMetric over the chain.
     */
    public Metric result;
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };


	// metrics_multi_expr : metrics_paren_expr ( metrics_multi_expr_helper )?
	public final TimeSeriesQueryParser.metrics_multi_expr_return metrics_multi_expr() throws RecognitionException {
		// Parses metrics_paren_expr operands joined by DIV or MULTI_OR_ALL.
		// metrics_multi_expr_helper prepends later operands and operators, and the first operand
		// is prepended last, so a DIV b MULTI_OR_ALL c yields metrics [a, b, c] with operations
		// for DIV then MULTI_OR_ALL. The chain is flat; no nesting is built for repeated
		// operators.
		metrics_multi_expr_stack.push(new metrics_multi_expr_scope());
		TimeSeriesQueryParser.metrics_multi_expr_return retval = new TimeSeriesQueryParser.metrics_multi_expr_return();
		retval.start = input.LT(1);

		Object root_0 = null;

		ParserRuleReturnScope m =null;
		ParserRuleReturnScope helper =null;


		    // Fresh lists, set before the helper chain adds to them.
		    metrics_multi_expr_stack.peek().metrics = new LinkedList<Metric>();
		    metrics_multi_expr_stack.peek().arithmeticOperations = new LinkedList<CompositeMetric.ArithmeticOperation>();

		try {
			{
			root_0 = (Object)adaptor.nil();


			pushFollow(FOLLOW_metrics_paren_expr_in_metrics_multi_expr1345);
			m=metrics_paren_expr();
			state._fsp--;

			adaptor.addChild(root_0, m.getTree());

			// optional trailing operator chain
			int alt3=2;
			int LA3_0 = input.LA(1);
			// 8 is DIV and 28 MULTI_OR_ALL.
			if ( (LA3_0==8||LA3_0==28) ) {
				alt3=1;
			}
			switch (alt3) {
				case 1 :
					{
					pushFollow(FOLLOW_metrics_multi_expr_helper_in_metrics_multi_expr1348);
					helper=metrics_multi_expr_helper();
					state._fsp--;

					adaptor.addChild(root_0, helper.getTree());

					}
					break;

			}


			    // The first operand is prepended after the helpers, placing it at the head.
			    metrics_multi_expr_stack.peek().metrics.addFirst((m!=null?((TimeSeriesQueryParser.metrics_paren_expr_return)m).result:null));


			retval.stop = input.LT(-1);

			retval.tree = (Object)adaptor.rulePostProcessing(root_0);
			adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);





			    // As at the add level, one operand is returned unwrapped and several form a
			    // CompositeMetric with their source text.
			    if (metrics_multi_expr_stack.peek().metrics.size() == 1) {
			        retval.result = metrics_multi_expr_stack.peek().metrics.get(0);
			    } else {
			        retval.result = new CompositeMetric(metrics_multi_expr_stack.peek().metrics,
			                metrics_multi_expr_stack.peek().arithmeticOperations, input.toString(retval.start, input.LT(-1)));
			    }

			}

		}
		 catch (RecognitionException e) {
		  throw e;
		}

		finally {
			// do for sure before leaving
			metrics_multi_expr_stack.pop();
		}
		return retval;
	}

/**
 * Carries only the tree; callers read the operator from the consumed token's text.
 */
public static class multi_operator_return extends ParserRuleReturnScope {
	Object tree;
	public Object getTree() { return tree; }
};

// multi_operator : one of the two operator tokens (8 or 28)
public final TimeSeriesQueryParser.multi_operator_return multi_operator() throws RecognitionException {
	// Matches DIV (8) or MULTI_OR_ALL (28). spec also checks MULTI_OR_ALL, but only as SELECT's
	// second token, so that choice is made before any metric expression starts.
	TimeSeriesQueryParser.multi_operator_return retval = new TimeSeriesQueryParser.multi_operator_return();
	retval.start = input.LT(1);

	Object root_0 = null;

	Token set27=null;

	Object set27_tree=null;

	try {
		{
		root_0 = (Object)adaptor.nil();


		// set27 is read before the test so the token can be added to the tree after consume.
		set27=input.LT(1);
		if ( input.LA(1)==8||input.LA(1)==28 ) {
			input.consume();
			adaptor.addChild(root_0, (Object)adaptor.create(set27));
			state.errorRecovery=false;
		}
		else {
			MismatchedSetException mse = new MismatchedSetException(null,input);
			throw mse;
		}


		}

		retval.stop = input.LT(-1);

		retval.tree = (Object)adaptor.rulePostProcessing(root_0);
		adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

	}
	 catch (RecognitionException e) {
	  throw e;
	}
	return retval;
}




	public static class metrics_multi_expr_helper_return extends ParserRuleReturnScope {
		Object tree;
		public Object getTree() { return tree; }
	};

	// metrics_multi_expr_helper : multi_operator metrics_paren_expr ( metrics_multi_expr_helper )?
	public final TimeSeriesQueryParser.metrics_multi_expr_helper_return metrics_multi_expr_helper() throws RecognitionException {
		// Parses one multi_operator and a metrics_paren_expr operand, recurses while DIV or
		// MULTI_OR_ALL follows, and then prepends both into the enclosing metrics_multi_expr
		// scope, keeping each operator paired with the operand after it.
		TimeSeriesQueryParser.metrics_multi_expr_helper_return retval = new TimeSeriesQueryParser.metrics_multi_expr_helper_return();
		retval.start = input.LT(1);

		Object root_0 = null;

		ParserRuleReturnScope op =null;
		ParserRuleReturnScope m =null;
		ParserRuleReturnScope helper =null;

		try {
			{
			root_0 = (Object)adaptor.nil();


			pushFollow(FOLLOW_multi_operator_in_metrics_multi_expr_helper1379);
			op=multi_operator();
			state._fsp--;

			adaptor.addChild(root_0, op.getTree());

			pushFollow(FOLLOW_metrics_paren_expr_in_metrics_multi_expr_helper1383);
			m=metrics_paren_expr();
			state._fsp--;

			adaptor.addChild(root_0, m.getTree());

			// optional further operator chain
			int alt4=2;
			int LA4_0 = input.LA(1);
			if ( (LA4_0==8||LA4_0==28) ) {
				alt4=1;
			}
			switch (alt4) {
				case 1 :
					{
					pushFollow(FOLLOW_metrics_multi_expr_helper_in_metrics_multi_expr_helper1386);
					helper=metrics_multi_expr_helper();
					state._fsp--;

					adaptor.addChild(root_0, helper.getTree());

					}
					break;

			}



			    // Prepending after the recursion puts operands back in source order.
			    metrics_multi_expr_stack.peek().metrics.addFirst((m!=null?((TimeSeriesQueryParser.metrics_paren_expr_return)m).result:null));
			    // The operation is taken from the text of the single token multi_operator
			    // consumed.
			    metrics_multi_expr_stack.peek().arithmeticOperations.addFirst(CompositeMetric.ArithmeticOperation.getArithmeticOperation((op!=null?input.toString(op.start,op.stop):null)));

			}


			retval.stop = input.LT(-1);

			retval.tree = (Object)adaptor.rulePostProcessing(root_0);
			adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

		}
		 catch (RecognitionException e) {
		  throw e;
		}
		return retval;
	}

	/**
	 * Arguments of the function call parsed by this metrics_paren_expr call, filled by
	 * metrics_func_param_helper and the function branch.
	 */
	protected static class metrics_paren_expr_scope {
		LinkedList<Metric> funcParams;
	}

  /**
   * Every metrics_paren_expr call pushes an entry, even for names and numbers, so arguments of a
   * call nested inside an argument go into that inner call's list.
   */
  protected Stack<metrics_paren_expr_scope> metrics_paren_expr_stack = new Stack<metrics_paren_expr_scope>();



public static class metrics_paren_expr_return extends ParserRuleReturnScope {
	/**
	 * The operand as a Metric: an atom, scalar, function metric or a parenthesized group's result.
	 */
	public Metric result;
	Object tree;
	public Object getTree() { return tree; }
};

// metrics_paren_expr : ( name_allow_colon | LP metrics_add_expr RP | NAME LP metrics_add_expr ( metrics_func_param_helper )? RP | NAME LP RP | scalar literal )
public final TimeSeriesQueryParser.metrics_paren_expr_return metrics_paren_expr() throws RecognitionException {
	// Parses one operand of a metric expression: a number, a parenthesized sub-expression, a
	// function call with or without arguments, or a possibly qualified name.
	metrics_paren_expr_stack.push(new metrics_paren_expr_scope());
	TimeSeriesQueryParser.metrics_paren_expr_return retval = new TimeSeriesQueryParser.metrics_paren_expr_return();
	retval.start = input.LT(1);

	Object root_0 = null;

	Token n=null;
	Token p=null;
	Token LP28=null;
	Token RP29=null;
	Token LP30=null;
	Token RP31=null;
	Token LP32=null;
	Token RP33=null;

	Object n_tree=null;
	Object p_tree=null;
	Object LP28_tree=null;
	Object RP29_tree=null;
	Object LP30_tree=null;
	Object RP31_tree=null;
	Object LP32_tree=null;
	Object RP33_tree=null;

	ParserRuleReturnScope name_allow_colon34 =null;
	ParserRuleReturnScope m =null;
	ParserRuleReturnScope metrics_func_param_helper35 =null;


	    // Created before the try so metrics_func_param_helper can add to it.
	    metrics_paren_expr_stack.peek().funcParams = new LinkedList<Metric>();

	try {
		// pick one of the five alternatives by looking ahead up to three tokens
		int alt9=5;
		switch ( input.LA(1) ) {
		// 10 and 25 are DOUBLE and LONG, giving a ScalarMetric.
		case 10:
		case 25:
			{
			alt9=5;
			}
			break;
		// LP (26) begins a parenthesized metrics_add_expr.
		case 26:
			{
			alt9=2;
			}
			break;
		case 29:
			{
			// After NAME, LP means a function call and the third token tells whether it has
			// arguments; a token that can follow an operand, listed in the next test, means a
			// plain name.
			int LA9_1 = input.LA(2);
			if ( (LA9_1==26) ) {
				int LA9_5 = input.LA(3);
				// An immediate RP (40) means an empty argument list.
				if ( LA9_5==40 ) {
					alt9=4;
				}
				else if ( LA9_5==10||(LA9_5 >= 25 && LA9_5 <= 26)||LA9_5==29 ) {
					alt9=3;
				}

				else {
					// NAME LP followed by a token that cannot start an argument; the exception
					// reports that third token.
					int nvaeMark = input.mark();
					try {
						for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
							input.consume();
						}
						NoViableAltException nvae =
							new NoViableAltException("", 37, 5, input);
						throw nvae;
					} finally {
						input.rewind(nvaeMark);
					}
				}

			}
			else if ( LA9_1==-1||(LA9_1 >= 4 && LA9_1 <= 8)||(LA9_1 >= 12 && LA9_1 <= 13)||(LA9_1 >= 17 && LA9_1 <= 18)||(LA9_1 >= 27 && LA9_1 <= 28)||LA9_1==33||LA9_1==40||LA9_1==42||(LA9_1 >= 44 && LA9_1 <= 45) ) {
				alt9=1;
			}

			else {
				// NAME followed by a token that can neither open a call nor follow an operand.
				int nvaeMark = input.mark();
				try {
					input.consume();
					NoViableAltException nvae =
						new NoViableAltException("", 37, 1, input);
					throw nvae;
				} finally {
					input.rewind(nvaeMark);
				}
			}

			}
			break;
		// Any other first token cannot begin a metric operand.
		default:
			NoViableAltException nvae =
				new NoViableAltException("", 37, 0, input);
			throw nvae;
		}
		switch (alt9) {
			case 1 :
				// name_allow_colon
				{
				root_0 = (Object)adaptor.nil();


				pushFollow(FOLLOW_name_allow_colon_in_metrics_paren_expr1422);
				name_allow_colon34=name_allow_colon();
				state._fsp--;

				adaptor.addChild(root_0, name_allow_colon34.getTree());

				// A name becomes a MetricAtom holding its text, e.g. "a:b" for a qualified name.
				retval.result = new MetricAtom((name_allow_colon34!=null?((name_allow_colon_return)name_allow_colon34).result:null));

				}
				break;
			case 2 :
				// LP metrics_add_expr RP
				{
				root_0 = (Object)adaptor.nil();


				LP28=(Token)match(input,26,FOLLOW_LP_in_metrics_paren_expr1430);
				LP28_tree = (Object)adaptor.create(LP28);
				adaptor.addChild(root_0, LP28_tree);


				pushFollow(FOLLOW_metrics_add_expr_in_metrics_paren_expr1434);
				// The inner metrics_add_expr pushes its own scope, so the parenthesized group
				// comes back as one Metric and no separate Metric object represents the
				// parentheses.
				m=metrics_add_expr();
				state._fsp--;

				adaptor.addChild(root_0, m.getTree());

				RP29=(Token)match(input,40,FOLLOW_RP_in_metrics_paren_expr1436);
				RP29_tree = (Object)adaptor.create(RP29);
				adaptor.addChild(root_0, RP29_tree);


				retval.result = (m!=null?((TimeSeriesQueryParser.metrics_add_expr_return)m).result:null);

				}
				break;
			case 3 :
				// NAME LP metrics_add_expr ( metrics_func_param_helper )? RP
				{
				root_0 = (Object)adaptor.nil();


				n=(Token)match(input,29,FOLLOW_NAME_in_metrics_paren_expr1449);
				n_tree = (Object)adaptor.create(n);
				adaptor.addChild(root_0, n_tree);


				LP30=(Token)match(input,26,FOLLOW_LP_in_metrics_paren_expr1451);
				LP30_tree = (Object)adaptor.create(LP30);
				adaptor.addChild(root_0, LP30_tree);


				{
				// The first argument; metrics_func_param_helper adds any later ones to this call's
				// funcParams before the first is prepended below.
				pushFollow(FOLLOW_metrics_add_expr_in_metrics_paren_expr1455);
				m=metrics_add_expr();
				state._fsp--;

				adaptor.addChild(root_0, m.getTree());

				// further function parameters follow a token of type 6
				int alt5=2;
				int LA5_0 = input.LA(1);
				// 6 is COMMA.
				if ( (LA5_0==6) ) {
					alt5=1;
				}
				switch (alt5) {
					case 1 :
						{
						pushFollow(FOLLOW_metrics_func_param_helper_in_metrics_paren_expr1458);
						metrics_func_param_helper35=metrics_func_param_helper();
						state._fsp--;

						adaptor.addChild(root_0, metrics_func_param_helper35.getTree());

						}
						break;

				}

				}


				RP31=(Token)match(input,40,FOLLOW_RP_in_metrics_paren_expr1462);
				RP31_tree = (Object)adaptor.create(RP31);
				adaptor.addChild(root_0, RP31_tree);



				    // Prepends the first argument ahead of the later ones already stored, so f(a,
				    // b, c) gives [a, b, c].
				    metrics_paren_expr_stack.peek().funcParams.addFirst((m!=null?((TimeSeriesQueryParser.metrics_add_expr_return)m).result:null));
				    // newFunctionMetric receives the arguments, the source text from the function
				    // name through RP, and the function name.
				    retval.result = FunctionMetric.newFunctionMetric(metrics_paren_expr_stack.peek().funcParams, input.toString(retval.start, input.LT(-1)), (n!=null?n.getText():null));


				}
				break;
			case 4 :
				// NAME LP RP
				{
				root_0 = (Object)adaptor.nil();


				n=(Token)match(input,29,FOLLOW_NAME_in_metrics_paren_expr1472);
				n_tree = (Object)adaptor.create(n);
				adaptor.addChild(root_0, n_tree);


				LP32=(Token)match(input,26,FOLLOW_LP_in_metrics_paren_expr1474);
				LP32_tree = (Object)adaptor.create(LP32);
				adaptor.addChild(root_0, LP32_tree);


				RP33=(Token)match(input,40,FOLLOW_RP_in_metrics_paren_expr1476);
				RP33_tree = (Object)adaptor.create(RP33);
				adaptor.addChild(root_0, RP33_tree);



				    // funcParams is still the empty list created at the start of the call.
				    retval.result = FunctionMetric.newFunctionMetric(metrics_paren_expr_stack.peek().funcParams, input.toString(retval.start, input.LT(-1)), (n!=null?n.getText():null));


				}
				break;
			case 5 :
				// scalar literal (token 10 or 25)
				{
				root_0 = (Object)adaptor.nil();


				// p is read first so its text survives the consume; the DOUBLE or LONG test
				// repeats the lookahead check.
				p=input.LT(1);
				if ( input.LA(1)==10||input.LA(1)==25 ) {
					input.consume();
					adaptor.addChild(root_0, (Object)adaptor.create(p));
					state.errorRecovery=false;
				}
				else {
					MismatchedSetException mse = new MismatchedSetException(null,input);
					throw mse;
				}



				    // The number's raw text goes to ScalarMetric; no conversion here.
				    retval.result = new ScalarMetric((p!=null?p.getText():null));

				}
				break;

		}
		retval.stop = input.LT(-1);

		retval.tree = (Object)adaptor.rulePostProcessing(root_0);
		adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

	}
	 catch (RecognitionException e) {
	  throw e;
	}

	finally {
		// do for sure before leaving
		metrics_paren_expr_stack.pop();
	}
	return retval;
}

  public static class time_predicate_return extends ParserRuleReturnScope {
    /**
     * The predicate object for one of the four forms.
     */
    public TimePredicate result;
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
    // Chooses among four forms. When STARTING_AT begins the predicate, only the token after the
    // whole start time shows whether ENDING_AT follows (form 3) or not (form 1). A relative start
    // time with an offset spans three tokens, so the lookahead can reach the fifth token.
    time_predicate_return retval = new time_predicate_return();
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
      int alt40 = 4;
      // ENDING_AT and DURATION decide at once; STARTING_AT needs the start time examined.
      switch (input.LA(1)) {
        case 44:
          switch (input.LA(2)) {
            // The start time is a LONG, so the third token decides.
            case 25:
              {
                int LA40_4 = input.LA(3);

                // EOF, DAY_OF_WEEK, DURATION, HOUR_OF_DAY, RP or SEMI after the time selects form
                // 1; ENDING_AT selects form 3.
                if (LA40_4 == -1 || LA40_4 == 7 || LA40_4 == 12 || LA40_4 == 18 || LA40_4 == 40
                    || LA40_4 == 42) {
                  alt40 = 1;
                } else if (LA40_4 == 13) {
                  alt40 = 3;
                } else {
                  // Consumes two tokens so the exception points at the token after the time, then
                  // rewinds.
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
            // A QUOTED_STRING start time is decided exactly like a LONG.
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
            // REQUEST_END_TIME (37) may carry an offset made of PLUS or MINUS_OR_DASH and a
            // duration.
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
                // With an offset, the duration is a QUOTED_STRING (34) or REQUEST_DURATION (36),
                // and the token after it decides as above.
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
            // REQUEST_START_TIME (38) uses the same lookahead as REQUEST_END_TIME.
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
        // ENDING_AT always means form 2; whether a DURATION follows is settled inside that branch.
        case 13:
          alt40 = 2;
          break;
        // A bare DURATION is form 4.
        case 12:
          alt40 = 4;
          break;
        // Anything else cannot start a time predicate; spec only calls this after seeing one of
        // the three start tokens.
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
            // time() accepts a LONG, a quoted string, or a request-relative time with optional
            // offset.
            t1 = time();

            state._fsp--;

            adaptor.addChild(root_0, t1.getTree());

            // ( DURATION d= duration )?
            int alt36 = 2;
            int LA36_0 = input.LA(1);
            // 12 is DURATION.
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

            // Without a DURATION clause the start time is paired with a new RequestDuration rather
            // than null; STARTING_AT with a LONG gives StartAndDurationTimePredicate(UnixTime,
            // RequestDuration).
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

            // The same default for ENDING_AT: a missing duration becomes a RequestDuration.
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

            // Form 3 needs ENDING_AT after the start time; the lookahead has already seen it.
            ENDING_AT76 = (Token) match(input, 13, FOLLOW_ENDING_AT_in_time_predicate1557);
            ENDING_AT76_tree = adaptor.create(ENDING_AT76);
            adaptor.addChild(root_0, ENDING_AT76_tree);

            pushFollow(FOLLOW_time_in_time_predicate1561);
            t4 = time();

            state._fsp--;

            adaptor.addChild(root_0, t4.getTree());

            // Both ends are explicit times, so no duration is involved.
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

            // Form 4 passes only the duration to the one-argument EndAndDurationTimePredicate
            // constructor.
            retval.result =
                new EndAndDurationTimePredicate((d != null ? ((duration_return) d).result : null));
          }
          break;

      }
      retval.stop = input.LT(-1);

      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

    } catch (RecognitionException re) {
      throw re;
    }
    return retval;
  }

  /**
   * Timestamps.
   */
  public static class time_return extends org.antlr.runtime.ParserRuleReturnScope {
    /**
     * The parsed timestamp value.
     */
    public TsqueryTimestamp result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  /**
   * Parses one time value: a LONG becomes a UnixTime from its text, a QUOTED_STRING a JodaTime
   * from its normalized text, and REQUEST_START_TIME or REQUEST_END_TIME a RelativeTime with an
   * optional PLUS or MINUS_OR_DASH offset duration.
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
        int alt43 = 4;
        // One token decides: 25 LONG, 34 QUOTED_STRING, 38 REQUEST_START_TIME, 37
        // REQUEST_END_TIME.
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

            // The digits go to UnixTime as text; no numeric parsing happens here.
            retval.result = new UnixTime((i != null ? i.getText() : null));
          }
          break;
          case 2:
          {
            root = (Object) adaptor.nil();

            pushFollow(FOLLOW_quoted_name_in_time1604);
            quoted = quoted_name();

            state._fsp--;

            adaptor.addChild(root, quoted.getTree());

            // The quoted text, normalized by quoted_name, is handed to JodaTime.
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

            // 27 and 33 are MINUS_OR_DASH and PLUS.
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

            // true marks the request start. Without an offset both the operator text and the
            // duration are null, so RelativeTime receives (true, null, null).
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

            // false marks the request end; with an offset such as MINUS_OR_DASH followed by
            // REQUEST_DURATION the arguments are that operator's text and a RequestDuration.
            retval.result = new RelativeTime(false, (operator != null ? input.toString(operator.start, operator.stop) : null),
                (endOffset != null ? ((TimeSeriesQueryParser.duration_return) endOffset).result : null));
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
   * Durations.
   */
  public static class duration_return extends org.antlr.runtime.ParserRuleReturnScope {
    /**
     * The parsed duration value.
     */
    public TsqueryDuration result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  /**
   * Parses a duration: a QUOTED_STRING becomes a JodaDuration from its normalized text, and
   * REQUEST_DURATION a RequestDuration. Both branches set a non-null result.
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

        // 34 is QUOTED_STRING and 36 REQUEST_DURATION.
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
   * Matches COMMA and one function argument, recurses on another COMMA, and then adds its argument
   * to the funcParams of the innermost metrics_paren_expr call, which is the function being
   * parsed.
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
        // The argument may itself contain calls; each pushes and pops its own metrics_paren_expr
        // entry, so the top entry is this function's again when the argument is added.
        param = metrics_add_expr();

        state._fsp--;

        adaptor.addChild(root, param.getTree());

        int alt50 = 2;
        int LA50_0 = input.LA(1);

        // 6 is COMMA.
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
    /**
     * The day predicate built from the listed numbers.
     */
    public DayPredicate result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  /**
   * Parses DAY_OF_WEEK IN LP, a comma-separated list of LONG values, and RP, and wraps the list in
   * a DayPredicate. The numbers are not range-checked here.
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
        // days_of_week pushes and pops its own scope around the list.
        days = days_of_week();

        state._fsp--;

        adaptor.addChild(root, days.getTree());

        rp = (Token) match(input, 40, FOLLOW_RP_in_day_predicate1724);
        rp_tree = (Object) adaptor.create(rp);
        adaptor.addChild(root, rp_tree);

        // DayPredicate receives the list in the order days_of_week builds it.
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
   * Day numbers for one days_of_week call.
   */
  protected static class days_of_week_scope {

    List<Integer> days;
  }

  /**
   * One entry per active days_of_week call; days_of_week_helper appends to the top one.
   */
  protected Stack<TimeSeriesQueryParser.days_of_week_scope> days_of_week_stack = new Stack<days_of_week_scope>();

  /**
   * A list of days of the week, separated by comma.
   */
  public static class days_of_week_return extends org.antlr.runtime.ParserRuleReturnScope {
    /**
     * The day numbers, in the order described at days_of_week().
     */
    public List<Integer> result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  /**
   * Parses a LONG and then days_of_week_helper for each COMMA. Helpers append after their
   * recursion and the first value is appended last, so the list is in reverse source order: 1, 3,
   * 5 gives [5, 3, 1].
   */
  public final TimeSeriesQueryParser.days_of_week_return days_of_week() throws RecognitionException {
    days_of_week_stack.push(new days_of_week_scope());
    TimeSeriesQueryParser.days_of_week_return retval = new TimeSeriesQueryParser.days_of_week_return();
    retval.start = input.LT(1);
    Object root = null;
    Token first = null;
    ParserRuleReturnScope rest = null;

    Object first_tree = null;
    // Fresh list, created before the helpers append to it.
    days_of_week_stack.peek().days = new ArrayList<Integer>();

    try {

      {
        root = (Object) adaptor.nil();

        // 25 is LONG, so only whole numbers are accepted as days.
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

        // Integer.valueOf throws NumberFormatException for text outside the int range; that is not
        // a RecognitionException, so it passes the catch unchanged while finally still pops the
        // scope.
        days_of_week_stack.peek().days.add((first != null ? Integer.valueOf(first.getText()) : 0 /* should not happen */));
        // The scope's list is the result and stays reachable after the pop.
        retval.result = days_of_week_stack.peek().days;

        retval.stop = input.LT(-1);

        retval.tree = (Object) adaptor.rulePostProcessing(root);
        adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

      }

    } catch (RecognitionException re) {
      throw re;
    } finally {
      // Popped on success and failure alike.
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
   * Matches COMMA LONG, recurses on a further COMMA, then appends its value, so values further
   * right come first. It needs an enclosing days_of_week scope.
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

        // Appended after the recursive call has returned.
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
    /**
     * The hour range read from the two numbers.
     */
    public HourPredicate result;
    Object tree;

    @Override
    public Object getTree() {
      return tree;
    }
  }

  /**
   * Parses HOUR_OF_DAY IN LB LONG COLON LONG RB into an HourPredicate of the two numbers; LB 9
   * COLON 17 RB gives HourPredicate(9, 17). No ordering or range check happens here.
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

        // LB (22) and RB (35), not LP and RP, enclose the range.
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

        // The first number becomes a and the second b; text outside the int range makes
        // Integer.valueOf throw NumberFormatException.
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

  /**
   * Follow sets: each BitSet marks the token types that may follow the element named after it.
   * pushFollow places them on the follow stack before a sub-rule call and match receives them for
   * single tokens, so they must change together with the rules they name.
   */
  public static final BitSet FOLLOW_IF_in_alarm144 = new BitSet(
      new long[] { 0x0000000004000000L });
  public static final BitSet FOLLOW_alarm_condition_or_in_alarm148 = new BitSet(new long[]{512L});
  public static final BitSet FOLLOW_DO_in_alarm150 = new BitSet(new long[]{536870912L});
  public static final BitSet FOLLOW_actions_in_alarm154 = new BitSet(new long[]{2L});

  public static final BitSet FOLLOW_alarm_condition_and_in_alarm_condition_or193 = new BitSet(
      new long[] { 0x0000000001000002L });
  public static final BitSet FOLLOW_LOGICAL_OR_in_alarm_condition_or196 = new BitSet(new long[]{67108864L});
  public static final BitSet FOLLOW_alarm_condition_and_in_alarm_condition_or198 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_alarm_condition_paren_in_alarm_condition_and235 = new BitSet(new long[]{8388610L});
  public static final BitSet FOLLOW_LOGICAL_AND_in_alarm_condition_and238 = new BitSet(new long[]{67108864L});
  public static final BitSet FOLLOW_alarm_condition_paren_in_alarm_condition_and240 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_alarm_condition_in_alarm_condition_paren260 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_LP_in_alarm_condition_paren268 = new BitSet(new long[]{67108864L});
  public static final BitSet FOLLOW_alarm_condition_or_in_alarm_condition_paren272 = new BitSet(new long[]{1099511627776L});
  public static final BitSet FOLLOW_RP_in_alarm_condition_paren274 = new BitSet(new long[]{2L});

  public static final BitSet FOLLOW_LP_in_alarm_condition293 = new BitSet(
      new long[] { 0x0000020000000000L });
  public static final BitSet FOLLOW_partial_tsresult_in_alarm_condition297 = new BitSet(new long[]{1099511627776L});
  public static final BitSet FOLLOW_RP_in_alarm_condition299 = new BitSet(new long[]{2L});

  public static final BitSet FOLLOW_name_allow_colon_in_actions333 = new BitSet(
      new long[] { 0x0000000000000042L });
  public static final BitSet FOLLOW_actions_helper_in_actions336 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_COMMA_in_actions_helper354 = new BitSet(new long[]{536870912L});
  public static final BitSet FOLLOW_name_allow_colon_in_actions_helper358 = new BitSet(new long[]{66L});
  public static final BitSet FOLLOW_actions_helper_in_actions_helper361 = new BitSet(new long[]{2L});


    public static final BitSet FOLLOW_partial_tsresult_in_tsresult382 = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_tsresult384 = new BitSet(new long[]{0x0000000000000002L});

  public static final BitSet FOLLOW_query_in_partial_tsresult425 = new BitSet(
      new long[] { 0x0000040000000002L });
    public static final BitSet FOLLOW_SEMI_in_partial_tsresult428 = new BitSet(new long[]{0x0000060000000002L});
    public static final BitSet FOLLOW_query_in_partial_tsresult433 = new BitSet(new long[]{0x0000040000000002L});
    public static final BitSet FOLLOW_spec_in_query455 = new BitSet(new long[]{0x0000000000000002L});

  public static final BitSet FOLLOW_SELECT_in_spec494 = new BitSet(
      new long[] { 0x0000000010000000L });
    public static final BitSet FOLLOW_MULTI_OR_ALL_in_spec496 = new BitSet(new long[]{0x0000300000063082L});
    public static final BitSet FOLLOW_FROM_in_spec499 = new BitSet(new long[]{0x0000000020000000L});
    public static final BitSet FOLLOW_name_allow_colon_in_spec503 = new BitSet(new long[]{0x0000300000043082L});
    public static final BitSet FOLLOW_WHERE_in_spec508 = new BitSet(new long[]{0x0000000024000000L});
    public static final BitSet FOLLOW_filters_or_expr_in_spec512 = new BitSet(new long[]{0x0000100000043082L});
  public static final BitSet FOLLOW_time_predicate_in_spec519 = new BitSet(
      new long[] { 0x0000000000040082L });
    public static final BitSet FOLLOW_day_predicate_in_spec532 = new BitSet(new long[]{0x0000000000040002L});
    public static final BitSet FOLLOW_hour_predicate_in_spec539 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_SELECT_in_spec549 = new BitSet(new long[]{0x0000000026000400L});
    public static final BitSet FOLLOW_metrics_add_expr_in_spec553 = new BitSet(new long[]{0x00003000000630D2L});
    public static final BitSet FOLLOW_AS_in_spec556 = new BitSet(new long[]{0x0000000420000000L});
    public static final BitSet FOLLOW_name_or_quoted_name_in_spec560 = new BitSet(new long[]{0x00003000000630C2L});
    public static final BitSet FOLLOW_spec_helper_in_spec565 = new BitSet(new long[]{0x0000300000063082L});
    public static final BitSet FOLLOW_FROM_in_spec570 = new BitSet(new long[]{0x0000000020000000L});
    public static final BitSet FOLLOW_name_allow_colon_in_spec574 = new BitSet(new long[]{0x0000300000043082L});
    public static final BitSet FOLLOW_WHERE_in_spec585 = new BitSet(new long[]{0x0000000024000000L});
    public static final BitSet FOLLOW_filters_or_expr_in_spec589 = new BitSet(new long[]{0x0000100000043082L});
    public static final BitSet FOLLOW_time_predicate_in_spec596 = new BitSet(new long[]{0x0000000000040082L});
    public static final BitSet FOLLOW_day_predicate_in_spec603 = new BitSet(new long[]{0x0000000000040002L});
    public static final BitSet FOLLOW_hour_predicate_in_spec610 = new BitSet(new long[]{0x0000000000000002L});

    public static final BitSet FOLLOW_COMMA_in_spec_helper627 = new BitSet(new long[]{637535232L});
    public static final BitSet FOLLOW_metrics_add_expr_in_spec_helper631 = new BitSet(new long[]{82L});
    public static final BitSet FOLLOW_AS_in_spec_helper634 = new BitSet(new long[]{17716740096L});
    public static final BitSet FOLLOW_name_or_quoted_name_in_spec_helper638 = new BitSet(new long[]{66L});
    public static final BitSet FOLLOW_spec_helper_in_spec_helper643 = new BitSet(new long[]{2L});

  public static final BitSet FOLLOW_filters_and_expr_in_filters_or_expr686 = new BitSet(
      new long[] { 0x0000000001000002L });
    public static final BitSet FOLLOW_LOGICAL_OR_in_filters_or_expr689 = new BitSet(new long[]{603979776L});
    public static final BitSet FOLLOW_filters_and_expr_in_filters_or_expr691 = new BitSet(new long[]{16777218L});
    public static final BitSet FOLLOW_filters_paren_expr_in_filters_and_expr734 = new BitSet(new long[]{8388610L});
    public static final BitSet FOLLOW_LOGICAL_AND_in_filters_and_expr737 = new BitSet(new long[]{603979776L});
    public static final BitSet FOLLOW_filters_paren_expr_in_filters_and_expr739 = new BitSet(new long[]{8388610L});
    public static final BitSet FOLLOW_LP_in_filters_paren_expr758 = new BitSet(new long[]{603979776L});
    public static final BitSet FOLLOW_filters_or_expr_in_filters_paren_expr760 = new BitSet(new long[]{1099511627776L});
    public static final BitSet FOLLOW_RP_in_filters_paren_expr762 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_filter_in_filters_paren_expr770 = new BitSet(new long[]{2L});

  public static final BitSet FOLLOW_name_allow_colon_in_filter796 = new BitSet(
      new long[] { 0x0000000100004000L });
  public static final BitSet FOLLOW_set_in_filter800 = new BitSet(
      new long[] { 0x0000000020000000L });
  public static final BitSet FOLLOW_name_allow_colon_in_filter808 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_name_allow_colon_in_filter820 = new BitSet(new long[]{0x0000000000004000L});
  public static final BitSet FOLLOW_EQUALITY_OPERATOR_in_filter824 = new BitSet(new long[]{0x0000000400000000L});
  public static final BitSet FOLLOW_quoted_name_in_filter826 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_name_allow_colon_in_filter838 = new BitSet(new long[]{0x0000000100004000L});
  public static final BitSet FOLLOW_set_in_filter842 = new BitSet(
      new long[] { 0x0000000002000400L });
  public static final BitSet FOLLOW_set_in_filter857 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_name_allow_colon_in_filter874 = new BitSet(new long[]{0x0000008000000000L});
  public static final BitSet FOLLOW_RLIKE_in_filter876 = new BitSet(new long[]{0x0000000400000000L});
  public static final BitSet FOLLOW_quoted_name_in_filter878 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_NAME_in_filter911 = new BitSet(
      new long[] { 0x0000000004000000L });
  public static final BitSet FOLLOW_LP_in_filter913 = new BitSet(
      new long[] { 0x0000000026000400L });
  public static final BitSet FOLLOW_metric_filter_metrics_in_filter918 = new BitSet(new long[]{0x0000010000000000L});
  public static final BitSet FOLLOW_RP_in_filter921 = new BitSet(new long[]{0x0000000100004000L});
  public static final BitSet FOLLOW_set_in_filter932 = new BitSet(
      new long[] { 0x0000000022000400L });
  public static final BitSet FOLLOW_metric_filter_value_helper_in_filter947 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_NAME_in_filter960 = new BitSet(new long[]{0x0000000004000000L});
  public static final BitSet FOLLOW_LP_in_filter962 = new BitSet(new long[]{0x0000010000000000L});
  public static final BitSet FOLLOW_RP_in_filter964 = new BitSet(new long[]{0x0000000100004000L});
  public static final BitSet FOLLOW_set_in_filter975 = new BitSet(
      new long[] { 0x0000000022000400L });
  public static final BitSet FOLLOW_metric_filter_value_helper_in_filter990 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_name_allow_colon_in_filter1003 = new BitSet(new long[]{0x0000000000200000L});
  public static final BitSet FOLLOW_IS_in_filter1005 = new BitSet(new long[]{0x0000000040000000L});
  public static final BitSet FOLLOW_NOT_in_filter1007 = new BitSet(new long[]{0x0000000080000000L});
  public static final BitSet FOLLOW_NULL_in_filter1009 = new BitSet(new long[]{0x0000000000000002L});
  public static final BitSet FOLLOW_name_allow_colon_in_filter1021 = new BitSet(new long[]{0x0000000000200000L});
  public static final BitSet FOLLOW_IS_in_filter1023 = new BitSet(new long[]{0x0000000080000000L});
  public static final BitSet FOLLOW_NULL_in_filter1025 = new BitSet(new long[]{0x0000000000000002L});

  public static final BitSet FOLLOW_metrics_add_expr_in_metric_filter_metrics1060 = new BitSet(
      new long[] { 0x0000000000000042L });
  public static final BitSet FOLLOW_metric_filter_helper_in_metric_filter_metrics1063 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_COMMA_in_metric_filter_helper1080 = new BitSet(new long[]{637535232L});
  public static final BitSet FOLLOW_metrics_add_expr_in_metric_filter_helper1084 = new BitSet(new long[]{66L});
  public static final BitSet FOLLOW_metric_filter_helper_in_metric_filter_helper1087 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_name_allow_colon_in_metric_filter_value_helper1110 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_set_in_metric_filter_value_helper1120 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_QUOTED_STRING_in_quoted_name1145 = new BitSet(new long[]{2L});

  public static final BitSet FOLLOW_quoted_name_in_name_or_quoted_name1166 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_name_allow_colon_in_name_or_quoted_name1176 = new BitSet(new long[]{2L});

  public static final BitSet FOLLOW_NAME_in_name_allow_colon1197 = new BitSet(
      new long[] { 0x0000000000000020L });
  public static final BitSet FOLLOW_COLON_in_name_allow_colon1199 = new BitSet(new long[]{536870912L});
  public static final BitSet FOLLOW_NAME_in_name_allow_colon1203 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_NAME_in_name_allow_colon1211 = new BitSet(new long[]{2L});

  public static final BitSet FOLLOW_metrics_multi_expr_in_metrics_add_expr1260 = new BitSet(
      new long[] { 0x0000000208000002L });
  public static final BitSet FOLLOW_metrics_add_expr_helper_in_metrics_add_expr1263 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_add_operator_in_metrics_add_expr_helper1295 = new BitSet(new long[]{637535232L});
  public static final BitSet FOLLOW_metrics_multi_expr_in_metrics_add_expr_helper1299 = new BitSet(new long[]{8724152322L});
  public static final BitSet FOLLOW_metrics_add_expr_helper_in_metrics_add_expr_helper1302 = new BitSet(new long[]{2L});

	public static final BitSet FOLLOW_metrics_paren_expr_in_metrics_multi_expr1345 = new BitSet(new long[]{268435714L});
	public static final BitSet FOLLOW_metrics_multi_expr_helper_in_metrics_multi_expr1348 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_multi_operator_in_metrics_multi_expr_helper1379 = new BitSet(new long[]{637535232L});
	public static final BitSet FOLLOW_metrics_paren_expr_in_metrics_multi_expr_helper1383 = new BitSet(new long[]{268435714L});
	public static final BitSet FOLLOW_metrics_multi_expr_helper_in_metrics_multi_expr_helper1386 = new BitSet(new long[]{2L});

  public static final BitSet FOLLOW_name_allow_colon_in_metrics_paren_expr1422 = new BitSet(
      new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_LP_in_metrics_paren_expr1430 = new BitSet(new long[]{637535232L});
	public static final BitSet FOLLOW_metrics_add_expr_in_metrics_paren_expr1434 = new BitSet(new long[]{1099511627776L});
	public static final BitSet FOLLOW_RP_in_metrics_paren_expr1436 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_NAME_in_metrics_paren_expr1449 = new BitSet(new long[]{67108864L});
	public static final BitSet FOLLOW_LP_in_metrics_paren_expr1451 = new BitSet(new long[]{637535232L});
	public static final BitSet FOLLOW_metrics_add_expr_in_metrics_paren_expr1455 = new BitSet(new long[]{1099511627840L});
	public static final BitSet FOLLOW_metrics_func_param_helper_in_metrics_paren_expr1458 = new BitSet(new long[]{1099511627776L});
	public static final BitSet FOLLOW_RP_in_metrics_paren_expr1462 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_NAME_in_metrics_paren_expr1472 = new BitSet(new long[]{67108864L});
	public static final BitSet FOLLOW_LP_in_metrics_paren_expr1474 = new BitSet(new long[]{1099511627776L});
	public static final BitSet FOLLOW_RP_in_metrics_paren_expr1476 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_set_in_metrics_paren_expr1486 = new BitSet(
      new long[] { 0x0000000000000002L });

  public static final BitSet FOLLOW_STARTING_AT_in_time_predicate1509 = new BitSet(
      new long[] { 0x0000006402000000L });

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

  public static final BitSet FOLLOW_time_in_time_predicate1555 = new BitSet(new long[]{8192});

  public static final BitSet FOLLOW_ENDING_AT_in_time_predicate1557 = new BitSet(new long[]{
      429530284032L});

  public static final BitSet FOLLOW_time_in_time_predicate1561 = new BitSet(new long[]{2});

  public static final BitSet FOLLOW_DURATION_in_time_predicate1569 = new BitSet(new long[]{
      85899345920L});

  public static final BitSet FOLLOW_duration_in_time_predicate1573 = new BitSet(new long[]{2});


  public static final BitSet FOLLOW_LONG_in_time1594 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_quoted_name_in_time1604 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_REQUEST_START_TIME_in_time1612 = new BitSet(new long[]{8724152322L});
  public static final BitSet FOLLOW_add_operator_in_time1617 = new BitSet(new long[]{85899345920L});
  public static final BitSet FOLLOW_duration_in_time1621 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_REQUEST_END_TIME_in_time1631 = new BitSet(new long[]{8724152322L});
  public static final BitSet FOLLOW_add_operator_in_time1636 = new BitSet(new long[]{85899345920L});
  public static final BitSet FOLLOW_duration_in_time1640 = new BitSet(new long[]{2L});

  public static final BitSet FOLLOW_quoted_name_in_duration1663 = new BitSet(
      new long[] { 0x0000000000000002L });
  public static final BitSet FOLLOW_REQUEST_DURATION_in_duration1671 = new BitSet(new long[]{2L});

  public static final BitSet FOLLOW_COMMA_in_metrics_func_param_helper1686 = new BitSet(
      new long[] { 0x0000000026000400L });
  public static final BitSet FOLLOW_metrics_add_expr_in_metrics_func_param_helper1690 = new BitSet(new long[]{66L});
  public static final BitSet FOLLOW_metrics_func_param_helper_in_metrics_func_param_helper1693 = new BitSet(new long[]{2L});

  public static final BitSet FOLLOW_DAY_OF_WEEK_in_day_predicate1714 = new BitSet(
      new long[] { 0x0000000000100000L });
  public static final BitSet FOLLOW_IN_in_day_predicate1716 = new BitSet(new long[]{67108864L});
  public static final BitSet FOLLOW_LP_in_day_predicate1718 = new BitSet(new long[]{33554432L});
  public static final BitSet FOLLOW_days_of_week_in_day_predicate1722 = new BitSet(new long[]{1099511627776L});
  public static final BitSet FOLLOW_RP_in_day_predicate1724 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_LONG_in_days_of_week1756 = new BitSet(new long[]{66L});
  public static final BitSet FOLLOW_days_of_week_helper_in_days_of_week1759 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_COMMA_in_days_of_week_helper1776 = new BitSet(new long[]{33554432L});
  public static final BitSet FOLLOW_LONG_in_days_of_week_helper1778 = new BitSet(new long[]{66L});
  public static final BitSet FOLLOW_days_of_week_helper_in_days_of_week_helper1781 = new BitSet(new long[]{2L});

  public static final BitSet FOLLOW_HOUR_OF_DAY_in_hour_predicate1802 = new BitSet(
      new long[] { 0x0000000000100000L });
  public static final BitSet FOLLOW_IN_in_hour_predicate1804 = new BitSet(new long[]{4194304L});
  public static final BitSet FOLLOW_LB_in_hour_predicate1806 = new BitSet(new long[]{33554432L});
  public static final BitSet FOLLOW_LONG_in_hour_predicate1810 = new BitSet(new long[]{32L});
  public static final BitSet FOLLOW_COLON_in_hour_predicate1812 = new BitSet(new long[]{33554432L});
  public static final BitSet FOLLOW_LONG_in_hour_predicate1816 = new BitSet(new long[]{34359738368L});
  public static final BitSet FOLLOW_RB_in_hour_predicate1818 = new BitSet(new long[]{2L});
}

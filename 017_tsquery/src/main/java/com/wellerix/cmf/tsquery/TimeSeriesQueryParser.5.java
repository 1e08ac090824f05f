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

public class TimeSeriesQueryParser extends AbstractTimeSeriesQueryParser {

  protected TreeAdaptor adaptor = new CommonTreeAdaptor();
  
  /**
   * Per-call state of metric_filter_metrics. Helper rules append to the top entry.
   */
  protected static class metric_filter_metrics_scope {
    LinkedList<Metric> metrics;
  }
  protected Stack<metric_filter_metrics_scope> metric_filter_metrics_stack = new Stack<metric_filter_metrics_scope>();

  
  /**
   * The result holds the parsed metrics in the order they appear in the query.
   */
  public static class metric_filter_metrics_return extends ParserRuleReturnScope {
    public List<Metric> result;
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };

  public static final BitSet FOLLOW_metrics_add_expr_in_metric_filter_metrics1060 = new BitSet(new long[]{66L});
  public static final BitSet FOLLOW_metric_filter_helper_in_metric_filter_metrics1063 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_COMMA_in_metric_filter_helper1080 = new BitSet(new long[]{637535232L});
  public static final BitSet FOLLOW_metrics_add_expr_in_metric_filter_helper1084 = new BitSet(new long[]{66L});
  public static final BitSet FOLLOW_metric_filter_helper_in_metric_filter_helper1087 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_name_allow_colon_in_metric_filter_value_helper1110 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_QUOTED_STRING_in_quoted_name1145 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_quoted_name_in_name_or_quoted_name1166 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_name_allow_colon_in_name_or_quoted_name1176 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_NAME_in_name_allow_colon1197 = new BitSet(new long[]{32L});
  public static final BitSet FOLLOW_COLON_in_name_allow_colon1199 = new BitSet(new long[]{536870912L});
  public static final BitSet FOLLOW_NAME_in_name_allow_colon1203 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_NAME_in_name_allow_colon1211 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_metrics_multi_expr_in_metrics_add_expr1260 = new BitSet(new long[]{8724152322L});
  public static final BitSet FOLLOW_metrics_add_expr_helper_in_metrics_add_expr1263 = new BitSet(new long[]{2L});
  public static final BitSet FOLLOW_add_operator_in_metrics_add_expr_helper1295 = new BitSet(new long[]{637535232L});
  public static final BitSet FOLLOW_metrics_multi_expr_in_metrics_add_expr_helper1299 = new BitSet(new long[]{8724152322L});
  public static final BitSet FOLLOW_metrics_add_expr_helper_in_metrics_add_expr_helper1302 = new BitSet(new long[]{2L});
  
  
  // $ANTLR start "metric_filter_metrics"
  // metric_filter_metrics returns [List<Metric> result] : m= metrics_add_expr ( metric_filter_helper )? ;
  public final TimeSeriesQueryParser.metric_filter_metrics_return metric_filter_metrics() throws RecognitionException {
    // Each call gets its own list on this stack, so a nested filter list never mixes into an outer
    // one. The pop in finally keeps the stack balanced even when parsing throws.
    metric_filter_metrics_stack.push(new metric_filter_metrics_scope());
    metric_filter_metrics_return retval = new metric_filter_metrics_return();
    retval.start = input.LT(1);
    Object root_0 = null;
    TimeSeriesQueryParser.metrics_add_expr_return m = null;
    
    TimeSeriesQueryParser.metric_filter_helper_return metric_filter_helper52 = null;
    metric_filter_metrics_stack.peek().metrics = new LinkedList<Metric>();
    try {
      {
        root_0 = (Object) adaptor.nil();
        pushFollow(FOLLOW_metrics_add_expr_in_metric_filter_metrics1060);
        m = metrics_add_expr();
        
        // Every pushFollow must be matched by this decrement after the call returns, or the
        // follow-set stack drifts and later error reporting uses the wrong sets.
        state._fsp--;
        adaptor.addChild(root_0, m.getTree());
        
        int alt27 = 2;
        int LA27_0 = input.LA(1);
        
        // The filter list continues only while the next token is a COMMA; otherwise the single
        // expression is the whole list.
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
        
        // This is prepended after the helper chain has filled the list, so "a, b, c" yields [a, b,
        // c].
        metric_filter_metrics_stack.peek().metrics.addFirst((m != null?((TimeSeriesQueryParser.metrics_add_expr_return) m).result
            : null));
        // The result is the scope's list itself, which stays valid after the scope is popped in
        // finally.
        retval.result = metric_filter_metrics_stack.peek().metrics;
        
      }
      
      // The stop token is the last consumed token, so the rule's token span covers exactly the
      // text it matched.
      retval.stop = input.LT(-1);
      
      // This collapses the nil root when it holds a single child, so the tree has no extra
      // wrapper.
      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      
    } catch (RecognitionException e) {
      // Errors are not recovered here; the caller sees the exception and gets no partial result.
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
        
        // This adds to the list of the enclosing metric_filter_metrics scope; calling this rule
        // outside that rule would hit an empty stack. The recursion runs before addFirst, so the
        // items end in source order.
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
  
  // $ANTLR end "metric_filter_helper"
  
  public static class metric_filter_value_helper_return extends ParserRuleReturnScope {
    /**
     * The result is the value text; for a NAME it may include a colon.
     */
    public String result;
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };
  
  // $ANTLR start "metric_filter_value_helper"
  public final TimeSeriesQueryParser.metric_filter_value_helper_return metric_filter_value_helper() throws RecognitionException {
    TimeSeriesQueryParser.metric_filter_value_helper_return retval = new TimeSeriesQueryParser.metric_filter_value_helper_return();
    retval.start = input.LT(1);
    Object root_0 = null;
    Token val = null;
    TimeSeriesQueryParser.name_allow_colon_return name_allow_colon55 = null;
    
    Object val_tree = null;
    try {
      int alt29 = 2;
      int LA29_0 = input.LA(1);
      
      // A NAME starts a possibly qualified name; the other two accepted token types are taken
      // verbatim as a single token.
      if ((LA29_0 == 29)) {
        alt29 = 1;
      } else if ((LA29_0 == 10 || LA29_0 == 25)) {
        alt29 = 2;
      } else {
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
          val = (Token) input.LT(1);
          if ((input.LA(1) == 10 || input.LA(1) == 25)) {
            input.consume();
            adaptor.addChild(root_0, (Object) adaptor.create(val));
            // A successful match ends any error-recovery mode a previous mismatch may have set.
            state.errorRecovery = false;
          } else {
            MismatchedSetException mse = new MismatchedSetException(null, input);
            throw mse;
          }
          
          // The raw token text is the value; no normalisation is applied on this path.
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
    public String result;
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };
  
  // $ANTLR start "quoted_name"
  // quoted_name returns [String result] : n = QUOTED_STRING ;
  public final TimeSeriesQueryParser.quoted_name_return quoted_name() throws RecognitionException {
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
        
        // The quoted token text is not returned raw; the helper's normalised string is the result.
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
    public String result;
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };
  
  // $ANTLR start "name_or_quoted_name"
  // name_or_quoted_name returns [String result] : ( quoted_name | name_allow_colon );
  public final TimeSeriesQueryParser.name_or_quoted_name_return name_or_quoted_name() throws RecognitionException {
    TimeSeriesQueryParser.name_or_quoted_name_return retval = new TimeSeriesQueryParser.name_or_quoted_name_return();
    retval.start = input.LT(1);
    Object root_0 = null;
    TimeSeriesQueryParser.name_allow_colon_return n = null;
    
    TimeSeriesQueryParser.quoted_name_return quoted_name55 = null;
    try {
      int alt30 = 2;
      int LA30_0 = input.LA(1);
      
      // A QUOTED_STRING goes to quoted_name and a NAME to name_allow_colon. Anything else fails at
      // once without consuming input.
      if ((LA30_0 == 34)) {
        alt30 = 1;
      } else if ((LA30_0 == 29)) {
        alt30 = 2;
      } else {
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
  
  // $ANTLR end "name_or_quoted_name"
  
  public static class name_allow_colon_return extends ParserRuleReturnScope {
    /**
     * The result is either "name" or "name:name".
     */
    public String result;
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };
  
  // $ANTLR start "name_allow_colon"
  // name_allow_colon returns [String result] : (a= NAME COLON b= NAME | NAME );
  public final TimeSeriesQueryParser.name_allow_colon_return name_allow_colon() throws RecognitionException {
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
      
      if ((LA31_0 == 29)) {
        // the token after the name decides between the qualified and the plain form
        int LA31_1 = input.LA(2);
        
        if ((LA31_1 == 5)) {
          alt31 = 1;
        }
        else if ((LA31_1 == -1 || LA31_1 == 4 || (LA31_1 >= 6 && LA31_1 <= 8) || (LA31_1 >= 12 && LA31_1 <= 14) || (LA31_1 >= 17 && LA31_1 <= 18) || LA31_1 == 21 || (LA31_1 >= 23 && LA31_1 <= 24) || (LA31_1 >= 27 && LA31_1 <= 28) || (LA31_1 >= 32 && LA31_1 <= 33) || (LA31_1 >= 39 && LA31_1 <= 40) || LA31_1 == 42 || (LA31_1 >= 44 && LA31_1 <= 45))) {
          alt31 = 2;
        }
        else {
          // If no alternative fits, one token is consumed only so the exception reports the second
          // token's position. The rewind in finally then puts the input back before the exception
          // leaves.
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
          
          // The qualified form is rebuilt as the two name texts joined by ":", so "host : x" as
          // tokens yields "host:x".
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
    LinkedList<Metric> metrics;
    LinkedList<CompositeMetric.ArithmeticOperation> arithmeticOperations;
  }
  protected Stack<metrics_add_expr_scope> metrics_add_expr_stack = new Stack<metrics_add_expr_scope>();

  
  /**
   * The result is either the single operand or a CompositeMetric built from all operands.
   */
  public static class metrics_add_expr_return extends ParserRuleReturnScope {
    public Metric result;
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };
  
  // $ANTLR start "metrics_add_expr"
  // metrics_add_expr returns [Metric result] : m= metrics_multi_expr ( metrics_add_expr_helper )? ;
  public final TimeSeriesQueryParser.metrics_add_expr_return metrics_add_expr() throws RecognitionException {
    // Each call, including nested ones, gets fresh metric and operator lists. The pop in finally
    // discards them whether parsing succeeds or throws.
    metrics_add_expr_stack.push(new metrics_add_expr_scope());
    metrics_add_expr_return retval = new metrics_add_expr_return();
    retval.start = input.LT(1);
    Object root_0 = null;
    TimeSeriesQueryParser.metrics_multi_expr_return m = null;
    
    TimeSeriesQueryParser.metrics_add_expr_helper_return metrics_add_expr_helper58 = null;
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
        
        // The helper is entered only when the next token is one of the two operator types that
        // add_operator accepts.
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
        
        // This runs after any helper calls, so addFirst puts the first operand ahead of all later
        // ones. For "a + b - c" the innermost helper adds c, the next adds b, and this adds a,
        // giving [a, b, c].
        metrics_add_expr_stack.peek().metrics
            .addFirst((m != null?((TimeSeriesQueryParser.metrics_multi_expr_return) m).result
                : null));
        
      }
      
      retval.stop = input.LT(-1);
      
      retval.tree = (Object) adaptor.rulePostProcessing(root_0);
      adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
      
      // A lone operand with no operator is returned as it is, not wrapped, so "a" yields metric a
      // itself.
      if (metrics_add_expr_stack.peek().metrics.size() == 1) {
        retval.result = metrics_add_expr_stack.peek().metrics.get(0);
      }
      else {
        // With more than one operand the lists are combined in a CompositeMetric, together with
        // the source text from the rule's first token to the last consumed one. The operator list
        // always has one entry fewer than the metric list.
        retval.result = new CompositeMetric(metrics_add_expr_stack.peek().metrics, metrics_add_expr_stack
            .peek().arithmeticOperations, input.toString(retval.start, input.LT(-1)));
      }
      
    } catch (RecognitionException e) {
      throw e;
    } finally {
      metrics_add_expr_stack.pop();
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
    TimeSeriesQueryParser.add_operator_return retval = new TimeSeriesQueryParser.add_operator_return();
    retval.start = input.LT(1);
    Object root_0 = null;
    Token set59 = null;
    Object set59_tree = null;
    try {
      {
        root_0 = (Object) adaptor.nil();
        set59 = (Token) input.LT(1);
        // Only these two token types are accepted as operators; the exact text is read back later
        // by metrics_add_expr_helper.
        if (input.LA(1) == 27 || input.LA(1) == 33)
        {
          input.consume();
          adaptor.addChild(root_0, (Object) adaptor.create(set59));
          state.errorRecovery = false;
        }
        else
        {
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
  
  // $ANTLR end "add_operator"
  
  public static class metrics_add_expr_helper_return extends ParserRuleReturnScope {
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };
  
  // $ANTLR start "metrics_add_expr_helper"
  // metrics_add_expr_helper : op= add_operator m= metrics_multi_expr ( metrics_add_expr_helper )? ;
  public final TimeSeriesQueryParser.metrics_add_expr_helper_return metrics_add_expr_helper() throws RecognitionException {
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
        
        // This writes into the scope of the nearest enclosing metrics_add_expr, so this rule must
        // only be entered from there or from itself.
        metrics_add_expr_stack.peek().metrics
            .addFirst((m != null?((TimeSeriesQueryParser.metrics_multi_expr_return) m).result
                : null));
        // The operator is prepended at the same point as its right operand. For "a + b - c" the
        // list becomes [+, -], so operator i sits between metrics i and i+1.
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
  
  // $ANTLR end "metrics_add_expr_helper"
  
  protected static class metrics_multi_expr_scope {
    LinkedList<Metric> metrics;
    LinkedList<CompositeMetric.ArithmeticOperation> arithmeticOperations;
  }
  protected Stack<metrics_multi_expr_scope> metrics_multi_expr_stack = new Stack<metrics_multi_expr_scope>();

  
  public static class metrics_multi_expr_return extends ParserRuleReturnScope {
    public Metric result;
    Object tree;
    @Override
    public Object getTree() { return tree; }
  };
  
}

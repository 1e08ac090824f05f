package com.wellerix.cmf.tsquery;

import com.wellerix.cmf.tsquery.time.TimePredicate;
import java.util.LinkedList;
import java.util.Stack;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.TreeAdaptor;

public class TimeSeriesQueryParser extends AbstractTimeSeriesQueryParser
{

	protected TreeAdaptor adaptor = new CommonTreeAdaptor();

	public static class name_allow_colon_return extends ParserRuleReturnScope {
		public String result;
		Object tree;
		public Object getTree() { return tree; }
	};

	public static class metrics_add_expr_return extends ParserRuleReturnScope {
		public Metric result;
		Object tree;
		public Object getTree() { return tree; }
	};


	/**
	 * Per-invocation accumulator for one operator chain. Every nested metrics_multi_expr pushes
	 * its own instance, so helper calls always write to the innermost chain.
	 */
	protected static class metrics_multi_expr_scope {
		LinkedList<Metric> metrics;
		LinkedList<CompositeMetric.ArithmeticOperation> arithmeticOperations;
	}
	protected Stack<metrics_multi_expr_scope> metrics_multi_expr_stack = new Stack<metrics_multi_expr_scope>();

	public static class metrics_multi_expr_return extends ParserRuleReturnScope {
		public Metric result;
		Object tree;
		public Object getTree() { return tree; }
	};

	/**
	 * Each set lists the token types that may follow the named element at that point. They are
	 * used only when building error reports.
	 */
	public static final BitSet FOLLOW_metrics_paren_expr_in_metrics_multi_expr1345 = new BitSet(new long[]{268435714L});
	public static final BitSet FOLLOW_metrics_multi_expr_helper_in_metrics_multi_expr1348 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_multi_operator_in_metrics_multi_expr_helper1379 = new BitSet(new long[]{637535232L});
	public static final BitSet FOLLOW_metrics_paren_expr_in_metrics_multi_expr_helper1383 = new BitSet(new long[]{268435714L});
	public static final BitSet FOLLOW_metrics_multi_expr_helper_in_metrics_multi_expr_helper1386 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_name_allow_colon_in_metrics_paren_expr1422 = new BitSet(new long[]{2L});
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


	// metrics_multi_expr : metrics_paren_expr ( metrics_multi_expr_helper )?
	public final TimeSeriesQueryParser.metrics_multi_expr_return metrics_multi_expr() throws RecognitionException {
		metrics_multi_expr_stack.push(new metrics_multi_expr_scope());
		TimeSeriesQueryParser.metrics_multi_expr_return retval = new TimeSeriesQueryParser.metrics_multi_expr_return();
		retval.start = input.LT(1);

		Object root_0 = null;

		ParserRuleReturnScope m =null;
		ParserRuleReturnScope helper =null;


		    // This must be set up before any helper call, because metrics_multi_expr_helper writes
		    // through peek() and has no scope of its own.
		    metrics_multi_expr_stack.peek().metrics = new LinkedList<Metric>();
		    metrics_multi_expr_stack.peek().arithmeticOperations = new LinkedList<CompositeMetric.ArithmeticOperation>();

		try {
			{
			root_0 = (Object)adaptor.nil();


			pushFollow(FOLLOW_metrics_paren_expr_in_metrics_multi_expr1345);
			m=metrics_paren_expr();
			// Every pushFollow must be matched by this decrement once the subrule returns. A
			// missing one leaves the follow stack misaligned for error reporting.
			state._fsp--;

			adaptor.addChild(root_0, m.getTree());

			// optional trailing operator chain
			int alt3=2;
			int LA3_0 = input.LA(1);
			// The chain continues only when the next token is one of the two operator types.
			// Otherwise the rule ends after a single operand.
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


			    // This runs after the whole operator chain has been parsed, so the leading operand
			    // goes to the front. The metrics list then always holds exactly one more entry
			    // than arithmeticOperations.
			    metrics_multi_expr_stack.peek().metrics.addFirst((m!=null?((TimeSeriesQueryParser.metrics_paren_expr_return)m).result:null));


			retval.stop = input.LT(-1);

			retval.tree = (Object)adaptor.rulePostProcessing(root_0);
			adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);





			    // A lone operand with no operators is returned as is rather than wrapped in a
			    // CompositeMetric.
			    if (metrics_multi_expr_stack.peek().metrics.size() == 1) {
			        retval.result = metrics_multi_expr_stack.peek().metrics.get(0);
			    } else {
			        // The composite keeps the source text from the rule's first token to the last
			        // token consumed.
			        retval.result = new CompositeMetric(metrics_multi_expr_stack.peek().metrics,
			                metrics_multi_expr_stack.peek().arithmeticOperations, input.toString(retval.start, input.LT(-1)));
			    }

			}

		}
		 catch (RecognitionException e) {
		  // Errors are rethrown without recovery, so one bad token aborts the whole parse.
		  throw e;
		}

		finally {
			// do for sure before leaving
			metrics_multi_expr_stack.pop();
		}
		return retval;
	}

public static class multi_operator_return extends ParserRuleReturnScope {
	Object tree;
	public Object getTree() { return tree; }
};

// multi_operator : one of the two operator tokens (8 or 28)
public final TimeSeriesQueryParser.multi_operator_return multi_operator() throws RecognitionException {
	TimeSeriesQueryParser.multi_operator_return retval = new TimeSeriesQueryParser.multi_operator_return();
	retval.start = input.LT(1);

	Object root_0 = null;

	Token set27=null;

	Object set27_tree=null;

	try {
		{
		root_0 = (Object)adaptor.nil();


		set27=input.LT(1);
		// Only token types 8 and 28 are accepted as operators. The token's text is later turned
		// into an arithmetic operation by
		// CompositeMetric.ArithmeticOperation.getArithmeticOperation.
		if ( input.LA(1)==8||input.LA(1)==28 ) {
			input.consume();
			adaptor.addChild(root_0, (Object)adaptor.create(set27));
			// Clearing errorRecovery after a successful match lets later mismatches be reported
			// again.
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



			    // The helper runs its recursive call before these addFirst calls, so the rightmost
			    // operand and operator are stored first and each outer level prepends its own. For
			    // "a op1 b op2 c" the lists end as [b, c] and [op1, op2], which is left-to-right
			    // order.
			    metrics_multi_expr_stack.peek().metrics.addFirst((m!=null?((TimeSeriesQueryParser.metrics_paren_expr_return)m).result:null));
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

	protected static class metrics_paren_expr_scope {
		LinkedList<Metric> funcParams;
	}
	protected Stack<metrics_paren_expr_scope> metrics_paren_expr_stack = new Stack<metrics_paren_expr_scope>();



public static class metrics_paren_expr_return extends ParserRuleReturnScope {
	public Metric result;
	Object tree;
	public Object getTree() { return tree; }
};

// metrics_paren_expr : ( name_allow_colon | LP metrics_add_expr RP | NAME LP metrics_add_expr ( metrics_func_param_helper )? RP | NAME LP RP | scalar literal )
public final TimeSeriesQueryParser.metrics_paren_expr_return metrics_paren_expr() throws RecognitionException {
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


	    // Each metrics_paren_expr gets a fresh list, so arguments of nested calls never mix with
	    // those of the enclosing call.
	    metrics_paren_expr_stack.peek().funcParams = new LinkedList<Metric>();

	try {
		// pick one of the five alternatives by looking ahead up to three tokens
		int alt9=5;
		switch ( input.LA(1) ) {
		case 10:
		case 25:
			{
			alt9=5;
			}
			break;
		case 26:
			{
			alt9=2;
			}
			break;
		case 29:
			{
			int LA9_1 = input.LA(2);
			if ( (LA9_1==26) ) {
				int LA9_5 = input.LA(3);
				if ( LA9_5==40 ) {
					alt9=4;
				}
				else if ( LA9_5==10||(LA9_5 >= 25 && LA9_5 <= 26)||LA9_5==29 ) {
					alt9=3;
				}

				else {
					// The two tokens are consumed only so the exception reports the offending
					// position. The finally block rewinds the stream, so nothing stays consumed.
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
				pushFollow(FOLLOW_metrics_add_expr_in_metrics_paren_expr1455);
				m=metrics_add_expr();
				state._fsp--;

				adaptor.addChild(root_0, m.getTree());

				// further function parameters follow a token of type 6
				int alt5=2;
				int LA5_0 = input.LA(1);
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



				    // addFirst puts the first argument ahead of any entries already in funcParams
				    // after the optional helper, so arguments keep their written order.
				    metrics_paren_expr_stack.peek().funcParams.addFirst((m!=null?((TimeSeriesQueryParser.metrics_add_expr_return)m).result:null));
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



				    // No arguments were parsed, so the function receives the empty list created
				    // when the scope was pushed.
				    retval.result = FunctionMetric.newFunctionMetric(metrics_paren_expr_stack.peek().funcParams, input.toString(retval.start, input.LT(-1)), (n!=null?n.getText():null));


				}
				break;
			case 5 :
				// scalar literal (token 10 or 25)
				{
				root_0 = (Object)adaptor.nil();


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



				    // The literal token's raw text is passed on unparsed.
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
	public TimePredicate result;
	Object tree;
	public Object getTree() { return tree; }
};

}

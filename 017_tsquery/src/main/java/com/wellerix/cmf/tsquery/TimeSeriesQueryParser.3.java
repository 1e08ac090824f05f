package com.wellerix.cmf.tsquery;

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

/**
 * Hand-built recursive-descent rules in ANTLR 3 runtime style. Each rule builds a flat tree under
 * a nil root and records its first and last tokens. Filter rules pass results to each other
 * through the scope stacks instead of return values.
 */
public class TimeSeriesQueryParser extends AbstractTimeSeriesQueryParser {

    protected TreeAdaptor adaptor = new CommonTreeAdaptor();

    /**
     * spec_helper adds to spec_stack.peek(), so an enclosing rule must have pushed a spec_scope.
     * With an empty stack, peek() throws EmptyStackException.
     */
    protected Stack<spec_scope> spec_stack = new Stack<spec_scope>();

    public static class spec_helper_return extends ParserRuleReturnScope {
        Object tree;

        public Object getTree() {
            return tree;
        }
    }

    public static class name_or_quoted_name_return extends ParserRuleReturnScope {
        public String result;
        Object tree;

        public Object getTree() {
            return tree;
        }
    }

    public static class metrics_add_expr_return extends ParserRuleReturnScope {
        public Metric result;
        Object tree;

        public Object getTree() {
            return tree;
        }
    }

    /**
     * These are follow sets keyed by token type and handed to match and pushFollow. They must stay
     * consistent with the token numbers tested in the rules.
     */
    public static final BitSet FOLLOW_COMMA_in_spec_helper627 = new BitSet(new long[]{637535232L});
    public static final BitSet FOLLOW_metrics_add_expr_in_spec_helper631 = new BitSet(new long[]{82L});
    public static final BitSet FOLLOW_AS_in_spec_helper634 = new BitSet(new long[]{17716740096L});
    public static final BitSet FOLLOW_name_or_quoted_name_in_spec_helper638 = new BitSet(new long[]{66L});
    public static final BitSet FOLLOW_spec_helper_in_spec_helper643 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_filters_and_expr_in_filters_or_expr686 = new BitSet(new long[]{16777218L});
    public static final BitSet FOLLOW_LOGICAL_OR_in_filters_or_expr689 = new BitSet(new long[]{603979776L});
    public static final BitSet FOLLOW_filters_and_expr_in_filters_or_expr691 = new BitSet(new long[]{16777218L});
    public static final BitSet FOLLOW_filters_paren_expr_in_filters_and_expr734 = new BitSet(new long[]{8388610L});
    public static final BitSet FOLLOW_LOGICAL_AND_in_filters_and_expr737 = new BitSet(new long[]{603979776L});
    public static final BitSet FOLLOW_filters_paren_expr_in_filters_and_expr739 = new BitSet(new long[]{8388610L});
    public static final BitSet FOLLOW_LP_in_filters_paren_expr758 = new BitSet(new long[]{603979776L});
    public static final BitSet FOLLOW_filters_or_expr_in_filters_paren_expr760 = new BitSet(new long[]{1099511627776L});
    public static final BitSet FOLLOW_RP_in_filters_paren_expr762 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_filter_in_filters_paren_expr770 = new BitSet(new long[]{2L});

    // spec_helper : COMMA metrics_add_expr ( AS name_or_quoted_name )? ( spec_helper )?
    public final TimeSeriesQueryParser.spec_helper_return spec_helper() throws RecognitionException {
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
                metrics_add_expr10 = metrics_add_expr();
                // This pops the follow set pushed just before the call. Every pushFollow needs
                // exactly one matching decrement, or later error reporting uses the wrong context.
                state._fsp--;

                adaptor.addChild(root_0, metrics_add_expr10.getTree());
                // optional alias: ( AS name_or_quoted_name )?
                int alt5 = 2;
                // Without AS, name_or_quoted_name12 stays null, and the metric below is recorded
                // with a null name.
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
                    name_or_quoted_name12 = name_or_quoted_name();
                    state._fsp--;

                    adaptor.addChild(root_0, name_or_quoted_name12.getTree());

                }
                    break;

                }

                // optional further metrics: ( spec_helper )?
                int alt6 = 2;
                // The rule is right-recursive: ", x, y" parses y inside the call for x before x is
                // recorded. The stack depth therefore grows by one frame per comma.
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

                // LT(-1) is the last token consumed by this rule, including any nested
                // spec_helper.
                retval.stop = input.LT(-1);

                retval.tree = (Object) adaptor.rulePostProcessing(root_0);
                adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);

            }

        }

        catch (RecognitionException re) {
            // Errors are not recovered here. They reach the caller after any finally block has
            // restored the scope stacks.
            throw re;
        }
        return retval;
    }

    /**
     * These are per-invocation operand lists, filled by filters_and_expr rather than by
     * filters_or_expr itself.
     */
    protected static class filters_or_expr_scope {
        List<Filter> filters;
    }

    protected Stack<filters_or_expr_scope> filters_or_expr_stack = new Stack<filters_or_expr_scope>();

    public static class filters_or_expr_return extends ParserRuleReturnScope {
        public Filter result;
        Object tree;

        public Object getTree() {
            return tree;
        }
    }

    // filters_or_expr returns [Filter result] : filters_and_expr ( LOGICAL_OR filters_and_expr )*
    public final TimeSeriesQueryParser.filters_or_expr_return filters_or_expr() throws RecognitionException {
        // The scope is pushed before anything else so that every filters_and_expr called below
        // adds to this invocation's list. A parenthesised group pushes its own scope, which keeps
        // inner and outer OR lists apart.
        filters_or_expr_stack.push(new filters_or_expr_scope());
        TimeSeriesQueryParser.filters_or_expr_return retval = new TimeSeriesQueryParser.filters_or_expr_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token LOGICAL_OR14 = null;
        TimeSeriesQueryParser.filters_and_expr_return f = null;

        TimeSeriesQueryParser.filters_and_expr_return nextFilter = null;

        Object LOGICAL_OR14_tree = null;

        filters_or_expr_stack.peek().filters = new ArrayList<Filter>();
        try {
            {
                root_0 = (Object) adaptor.nil();

                pushFollow(FOLLOW_filters_and_expr_in_filters_or_expr686);
                f = filters_and_expr();
                state._fsp--;

                adaptor.addChild(root_0, f.getTree());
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

                // Each filters_and_expr call adds exactly one filter here, so the list size is one
                // more than the number of LOGICAL_OR tokens. A single operand is returned
                // unwrapped rather than wrapped in a one-element OR.
                if (filters_or_expr_stack.peek().filters.size() == 1) {
                    retval.result = filters_or_expr_stack.peek().filters.get(0);
                } else {
                    // The text runs from the rule's first token to the last consumed one. For "a
                    // AND b OR c" the list is [AND(a,b), c], and this OR node carries "a AND b OR
                    // c".
                    FilterOperator result = new FilterOperator(filters_or_expr_stack.peek().filters,
                            Filter.FilterType.OR, input.toString(retval.start, input.LT(-1)));
                    retval.result = result;
                }

            }

        }

        catch (RecognitionException re) {
            throw re;
        } finally {
            // Popping in finally keeps the stack balanced when a nested rule throws. Otherwise a
            // later parse would add to a stale list.
            filters_or_expr_stack.pop();
        }
        return retval;
    }

    protected static class filters_and_expr_scope {
        List<Filter> filters;
    }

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
        // This rule writes into filters_or_expr_stack.peek(), so it must only run inside
        // filters_or_expr. Called on its own, peek() on the empty stack throws
        // EmptyStackException.
        filters_and_expr_stack.push(new filters_and_expr_scope());
        TimeSeriesQueryParser.filters_and_expr_return retval = new TimeSeriesQueryParser.filters_and_expr_return();
        retval.start = input.LT(1);

        Object root_0 = null;

        Token LOGICAL_AND15 = null;
        TimeSeriesQueryParser.filters_paren_expr_return f = null;

        TimeSeriesQueryParser.filters_paren_expr_return nextParenExpr = null;

        Object LOGICAL_AND15_tree = null;

        filters_and_expr_stack.peek().filters = new ArrayList<Filter>();
        try {
            {
                root_0 = (Object) adaptor.nil();

                pushFollow(FOLLOW_filters_paren_expr_in_filters_and_expr734);
                f = filters_paren_expr();
                state._fsp--;

                adaptor.addChild(root_0, f.getTree());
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

                // The same collapse as in filters_or_expr applies. "a AND b" gives AND(a,b) with
                // text "a AND b", while a lone "a" is added as is.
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
            // This scope is popped even on failure, matching the push at the top of the rule.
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
                // Any token other than 26 or 29 fails here before anything is consumed or added to
                // a list.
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

                pushFollow(FOLLOW_filters_or_expr_in_filters_paren_expr760);
                filters_or_expr17 = filters_or_expr();
                state._fsp--;

                adaptor.addChild(root_0, filters_or_expr17.getTree());
                // token 40: RP
                RP18 = (Token) match(input, 40, FOLLOW_RP_in_filters_paren_expr762);
                RP18_tree = (Object) adaptor.create(RP18);
                adaptor.addChild(root_0, RP18_tree);

                // The list is added to only after RP matches, so an unclosed group throws without
                // leaving a partial entry. The inner filters_or_expr has already popped its scope,
                // so peek() is the caller's AND list again. "(a)" adds the bare filter a, not an
                // OR wrapper.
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
                // A lone filter is added to the current AND list, the same as a parenthesised
                // group.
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
        public Filter result;
        Object tree;

        public Object getTree() {
            return tree;
        }
    }

}

package com.wellerix.cmf.tsquery;

import com.wellerix.cmf.tsquery.time.DayPredicate;
import com.wellerix.cmf.tsquery.time.HourPredicate;
import com.wellerix.cmf.tsquery.time.TimePredicate;

import java.util.ArrayList;
import java.util.LinkedList;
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
 * Parser for time-series queries. Each rule builds a tree through the adaptor and a typed result
 * in its return object. Rules that share state do so through the partial_tsresult and spec scope
 * stacks, which are pushed on rule entry and popped in finally.
 */
public class TimeSeriesQueryParser extends AbstractTimeSeriesQueryParser {

    /**
     * Every rule starts from adaptor.nil() and calls rulePostProcessing, so replacing the adaptor
     * changes the tree returned by getTree() but not the typed results.
     */
    protected TreeAdaptor adaptor = new CommonTreeAdaptor();

    /**
     * Return holders pair a rule's typed result with its tree. A caller reads result only after
     * the sub-rule returned normally, because a failing rule throws instead of returning.
     */
    public static class filters_or_expr_return extends ParserRuleReturnScope {
        public Filter result;
        Object tree;
        @Override
        public Object getTree() {
            return tree;
        }
    }

    public static class name_or_quoted_name_return extends ParserRuleReturnScope {
        public String result;
        Object tree;
        @Override
        public Object getTree() {
            return tree;
        }
    }

    public static class name_allow_colon_return extends ParserRuleReturnScope {
        public String result;
        Object tree;
        @Override
        public Object getTree() {
            return tree;
        }
    }

    public static class metrics_add_expr_return extends ParserRuleReturnScope {
        public Metric result;
        Object tree;
        @Override
        public Object getTree() {
            return tree;
        }
    }

    public static class time_predicate_return extends ParserRuleReturnScope {
        public TimePredicate result;
        Object tree;
        @Override
        public Object getTree() {
            return tree;
        }
    }

    public static class day_predicate_return extends ParserRuleReturnScope {
        public DayPredicate result;
        Object tree;
        @Override
        public Object getTree() {
            return tree;
        }
    }

    public static class hour_predicate_return extends ParserRuleReturnScope {
        public HourPredicate result;
        Object tree;
        @Override
        public Object getTree() {
            return tree;
        }
    }


    /**
     * Follow sets for error recovery, named after the rule and the reference they follow. Each one
     * must stay paired with the pushFollow or match call that names it.
     */
    public static final BitSet FOLLOW_partial_tsresult_in_tsresult382 = new BitSet(new long[]{0x0000000000000000L});
    public static final BitSet FOLLOW_EOF_in_tsresult384 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_query_in_partial_tsresult425 = new BitSet(new long[]{0x0000040000000002L});
    public static final BitSet FOLLOW_SEMI_in_partial_tsresult428 = new BitSet(new long[]{0x0000060000000002L});
    public static final BitSet FOLLOW_query_in_partial_tsresult433 = new BitSet(new long[]{0x0000040000000002L});
    public static final BitSet FOLLOW_spec_in_query455 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_SELECT_in_spec494 = new BitSet(new long[]{0x0000000010000000L});
    public static final BitSet FOLLOW_MULTI_OR_ALL_in_spec496 = new BitSet(new long[]{0x0000300000063082L});
    public static final BitSet FOLLOW_FROM_in_spec499 = new BitSet(new long[]{0x0000000020000000L});
    public static final BitSet FOLLOW_name_allow_colon_in_spec503 = new BitSet(new long[]{0x0000300000043082L});
    public static final BitSet FOLLOW_WHERE_in_spec508 = new BitSet(new long[]{0x0000000024000000L});
    public static final BitSet FOLLOW_filters_or_expr_in_spec512 = new BitSet(new long[]{0x0000100000043082L});
    public static final BitSet FOLLOW_time_predicate_in_spec519 = new BitSet(new long[]{0x0000000000040082L});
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
    public static class tsresult_return extends ParserRuleReturnScope {
        public List<TimeSeriesQuery> result;
        Object tree;
        @Override
        public Object getTree() {
            return tree;
        }
    }

    // $ANTLR start "tsresult"
    public final TimeSeriesQueryParser.tsresult_return tsresult() throws RecognitionException {
        // Top-level entry: one or more queries, then end of input. Input that parses as queries
        // but has tokens left over fails at the EOF match instead of being ignored.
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
                // Undoes the pushFollow just above. Leaving it out would unbalance the follow
                // stack used for recovery in later rules.
                state._fsp--;

                adaptor.addChild(root_0, partial_tsresult1.getTree());
                // This match is what rejects trailing tokens. Without it, "SELECT ... junk" would
                // yield a result for the valid prefix.
                EOF2 = (Token) match(input, Token.EOF, FOLLOW_EOF_in_tsresult384);
                EOF2_tree = adaptor.create(EOF2);
                adaptor.addChild(root_0, EOF2_tree);

                // partial_tsresult either returns or throws, so on this path the list comes from
                // its scope and is never null.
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
         * Collector for the queries of one partial_tsresult call. query() appends to it.
         */
        List<TimeSeriesQuery> queryResults;
    }

    /**
     * query() reads the top of this stack. Calling query() with no partial_tsresult active makes
     * peek() throw EmptyStackException.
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
     * Parses the first query, then repeats on SEMI. Results come out in input order, one
     * TimeSeriesQuery per parsed spec.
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

        // A fresh list on every entry, so a nested or repeated call never sees queries from
        // another call.
        partial_tsresult_stack.peek().queryResults = new ArrayList<TimeSeriesQuery>();

        try {
            {
                root_0 = adaptor.nil();

                pushFollow(FOLLOW_query_in_partial_tsresult425);
                q = query();
                state._fsp--;

                adaptor.addChild(root_0, q.getTree());

                // queries separated by semicolons; the query after a semicolon is optional
                loop7:
                do {
                    int alt7 = 2;
                    int LA7_0 = input.LA(1);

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

                            // Only token 41 (matched as SELECT in spec) starts another query here.
                            // So "q;" and "q;;" parse, and each extra semicolon adds no query.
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


                // The list handed out is the scope's own list. The scope is popped afterwards, so
                // the caller becomes its only holder.
                retval.result = partial_tsresult_stack.peek().queryResults;
            }
            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
        } catch (RecognitionException e) {
            throw e;
        } finally {
            // The pop runs on failure too, so a failed parse leaves the stack as it found it.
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
        // Wraps one spec. Its side effect is appending to the enclosing partial_tsresult scope,
        // not its return value.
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

                // The text stored with the spec is the input between the spec's first and last
                // tokens, so it excludes the separating semicolons.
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
         * Per-spec accumulator. Clause results land here only after all of the spec's optional
         * clauses have parsed.
         */
        Filter rootFilter;
        DayPredicate dayPredicate;
        LinkedList<RootMetricExpression> rootMetrics;
        HourPredicate hourPredicate;
        TimePredicate timePredicate;
        String tableName;
    }

    protected Stack<TimeSeriesQueryParser.spec_scope> spec_stack = new Stack<TimeSeriesQueryParser.spec_scope>();

    public static class spec_return extends ParserRuleReturnScope {
        public QuerySpec result;
        Object tree;
        @Override
        public Object getTree() {
            return tree;
        }
    }

    // $ANTLR start "spec"
    public final TimeSeriesQueryParser.spec_return spec() throws RecognitionException {
        // One scope per spec call, popped in finally. The QuerySpec must be built before that pop.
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

        // rootMetrics starts empty, not null. The MULTI_OR_ALL alternative never adds to it, so
        // its QuerySpec gets an empty list. Absent clauses leave the other fields null.
        spec_stack.peek().rootMetrics = new LinkedList<RootMetricExpression>();
        spec_stack.peek().rootFilter = null;
        spec_stack.peek().timePredicate = null;
        spec_stack.peek().tableName = null;
        spec_stack.peek().dayPredicate = null;
        spec_stack.peek().hourPredicate = null;
        try {
            // alternative 1: SELECT MULTI_OR_ALL ...; alternative 2: SELECT followed by a metric expression
            int alt20 = 2;
            int LA20_0 = input.LA(1);

            // Both alternatives begin with SELECT, so the choice rests on the second token. Token
            // 28 (MULTI_OR_ALL) picks alternative 1. Tokens 10, 25, 26 or 29 pick alternative 2.
            if ((LA20_0 == 41)) {
                int LA20_1 = input.LA(2);

                if ((LA20_1 == 28)) {
                    alt20 = 1;
                } else if ((LA20_1 == 10 || (LA20_1 >= 25 && LA20_1 <= 26) || LA20_1 == 29)) {
                    alt20 = 2;
                } else {
                    // The second token is consumed only so the exception reports it as the
                    // offending token. The rewind then puts the input back where the decision
                    // started.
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
                // Raised when the first token is not SELECT, including empty input. So at least
                // one spec is required.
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

                    // Clauses that follow are each optional but fixed in order: FROM, WHERE, time,
                    // day, hour. A clause out of order is not consumed here. Through tsresult it
                    // then fails at the EOF match.
                    MULTI_OR_ALL5 = (Token) match(input, 28, FOLLOW_MULTI_OR_ALL_in_spec496);
                    MULTI_OR_ALL5_tree = adaptor.create(MULTI_OR_ALL5);
                    adaptor.addChild(root_0, MULTI_OR_ALL5_tree);

                    int alt8 = 2;
                    int LA8_0 = input.LA(1);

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

                    // A time predicate may start with token 12, 13 or 44. The same set is tested
                    // in alternative 2.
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

                    // Token 7 starts a day predicate, and token 18 below starts an hour predicate.
                    // Each is tested once, so a repeated clause is not consumed.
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


                    // Locals stay null when their clause was skipped, which yields a null field in
                    // the QuerySpec.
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

                    pushFollow(FOLLOW_metrics_add_expr_in_spec553);
                    m = metrics_add_expr();
                    state._fsp--;

                    adaptor.addChild(root_0, m.getTree());

                    int alt13 = 2;
                    int LA13_0 = input.LA(1);

                    // Token 4 (matched as AS) introduces an optional alias. Without it the
                    // RootMetricExpression gets a null name.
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

                    // spec_helper is entered only on token 6. It runs after the alias and before
                    // FROM.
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


                    // Uses addFirst, not add: whatever rootMetrics already holds at this point
                    // stays behind the metric parsed right after SELECT.
                    spec_stack.peek().rootMetrics.addFirst(new RootMetricExpression(m != null ? ((TimeSeriesQueryParser.metrics_add_expr_return) m).result : null, n != null ? ((TimeSeriesQueryParser.name_or_quoted_name_return) n).result : null));
                    spec_stack.peek().rootFilter = f != null ? ((TimeSeriesQueryParser.filters_or_expr_return) f).result : null;
                    spec_stack.peek().timePredicate = t != null ? ((TimeSeriesQueryParser.time_predicate_return) t).result : null;
                    spec_stack.peek().tableName = table != null ? ((TimeSeriesQueryParser.name_allow_colon_return) table).result : null;
                    spec_stack.peek().dayPredicate = d != null ? ((TimeSeriesQueryParser.day_predicate_return) d).result : null;
                    spec_stack.peek().hourPredicate = h != null ? ((TimeSeriesQueryParser.hour_predicate_return) h).result : null;
                }
                break;

            }
            // The stop token is the last one consumed, and it bounds both the tree and the query
            // text stored by query().
            retval.stop = input.LT(-1);

            retval.tree = adaptor.rulePostProcessing(root_0);
            adaptor.setTokenBoundaries(retval.tree, retval.start, retval.stop);
            // Built from the scope while it is still on the stack. On a RecognitionException no
            // QuerySpec is built.
            retval.result =
              new QuerySpec(spec_stack.peek().rootMetrics, spec_stack.peek().rootFilter, spec_stack.peek()
                .tableName, spec_stack.peek().timePredicate, spec_stack.peek().dayPredicate, spec_stack.peek()
                .hourPredicate);
        } catch (RecognitionException e) {
            throw e;
        } finally {
            // The pop runs whether spec returns or throws, so a caller's spec scope is never left
            // under a stale entry.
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

}

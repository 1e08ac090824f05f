/*
 * Lexer of the time-series query language (tsquery). The parser, TimeSeriesQueryParser, is kept
 * as generated; its token types come from imports/TimeSeriesQueryParser.tokens, so the types
 * made here are the parser's. Keywords are case-insensitive ("SELECT" and "select" are one
 * token); whitespace goes to the hidden channel, so the parser's input.toString(start, stop)
 * keeps the query text as it was written.
 */
lexer grammar TimeSeriesQueryLexer;

options {
  superClass = AbstractTimeSeriesQueryLexer;
  tokenVocab = TimeSeriesQueryParser;
}

@header {
package com.wellerix.cmf.tsquery;
}

// Keywords come before NAME: a word that is a keyword and a name at once is the keyword.
// Alias of a selected metric expression.
AS : ('a'|'A') ('s'|'S') ;

// Day-of-week predicate: day_of_week in (1, 2).
DAY_OF_WEEK : ('d'|'D') ('a'|'A') ('y'|'Y') '_' ('o'|'O') ('f'|'F') '_' ('w'|'W') ('e'|'E') ('e'|'E') ('k'|'K') ;

// Separates the conditions of an alarm from its actions.
DO : ('d'|'D') ('o'|'O') ;

// Length of the time window: duration "PT1H".
DURATION : ('d'|'D') ('u'|'U') ('r'|'R') ('a'|'A') ('t'|'T') ('i'|'I') ('o'|'O') ('n'|'N') ;

// End of the time window.
ENDING_AT : ('e'|'E') ('n'|'N') ('d'|'D') ('i'|'I') ('n'|'N') ('g'|'G') '_' ('a'|'A') ('t'|'T') ;

// Reserved word; no rule of the parser takes it.
FOR : ('f'|'F') ('o'|'O') ('r'|'R') ;

// Table to read: from impala_queries.
FROM : ('f'|'F') ('r'|'R') ('o'|'O') ('m'|'M') ;

// Hour-of-day predicate: hour_of_day in [9:17].
HOUR_OF_DAY : ('h'|'H') ('o'|'O') ('u'|'U') ('r'|'R') '_' ('o'|'O') ('f'|'F') '_' ('d'|'D') ('a'|'A') ('y'|'Y') ;

// Starts an alarm: if (select ...) do health:bad.
IF : ('i'|'I') ('f'|'F') ;

IN : ('i'|'I') ('n'|'N') ;

// Null checks: x is null, x is not null.
IS : ('i'|'I') ('s'|'S') ;

LOGICAL_AND : ('a'|'A') ('n'|'N') ('d'|'D') ;

LOGICAL_OR : ('o'|'O') ('r'|'R') ;

NOT : ('n'|'N') ('o'|'O') ('t'|'T') ;

NULL : ('n'|'N') ('u'|'U') ('l'|'L') ('l'|'L') ;

// The duration of the request that runs the query.
REQUEST_DURATION : ('r'|'R') ('e'|'E') ('q'|'Q') ('u'|'U') ('e'|'E') ('s'|'S') ('t'|'T') '_' ('d'|'D') ('u'|'U') ('r'|'R') ('a'|'A') ('t'|'T') ('i'|'I') ('o'|'O') ('n'|'N') ;

// The end time of the request that runs the query.
REQUEST_END_TIME : ('r'|'R') ('e'|'E') ('q'|'Q') ('u'|'U') ('e'|'E') ('s'|'S') ('t'|'T') '_' ('e'|'E') ('n'|'N') ('d'|'D') '_' ('t'|'T') ('i'|'I') ('m'|'M') ('e'|'E') ;

// The start time of the request that runs the query.
REQUEST_START_TIME : ('r'|'R') ('e'|'E') ('q'|'Q') ('u'|'U') ('e'|'E') ('s'|'S') ('t'|'T') '_' ('s'|'S') ('t'|'T') ('a'|'A') ('r'|'R') ('t'|'T') '_' ('t'|'T') ('i'|'I') ('m'|'M') ('e'|'E') ;

// Regular expression match on a quoted value.
RLIKE : ('r'|'R') ('l'|'L') ('i'|'I') ('k'|'K') ('e'|'E') ;

SELECT : ('s'|'S') ('e'|'E') ('l'|'L') ('e'|'E') ('c'|'C') ('t'|'T') ;

// Start of the time window.
STARTING_AT : ('s'|'S') ('t'|'T') ('a'|'A') ('r'|'R') ('t'|'T') ('i'|'I') ('n'|'N') ('g'|'G') '_' ('a'|'A') ('t'|'T') ;

WHERE : ('w'|'W') ('h'|'H') ('e'|'E') ('r'|'R') ('e'|'E') ;

LP : '(' ;
RP : ')' ;
LB : '[' ;
RB : ']' ;
COMMA : ',' ;
COLON : ':' ;
SEMI : ';' ;
PLUS : '+' ;
MINUS_OR_DASH : '-' ;
// Multiplication, or all metrics in "select *".
MULTI_OR_ALL : '*' ;
DIV : '/' ;

// The comparators of Comparator: "=" and "!=" compare any value, the others order numbers.
EQUALITY_OPERATOR : '=' | '!=' ;
ORDERING_OPERATOR : '<' | '<=' | '>' | '>=' ;

// Numbers come before NAME, so "10" is a LONG and "1.5" a DOUBLE.
LONG : ('0'..'9')+ ;
DOUBLE : ('0'..'9')+ '.' ('0'..'9')+ ;

// Metric, attribute, function and action names. A name may start with a digit, so that values
// with units such as 10GiB or 1.5h stay one token.
NAME : ('a'..'z' | 'A'..'Z' | '0'..'9' | '_') ('a'..'z' | 'A'..'Z' | '0'..'9' | '_' | '.')* ;

// A value in double or single quotes; a backslash escapes the next character. The quotes stay
// in the token text, QuotedNameHelper strips them.
QUOTED_STRING
  : DOUBLE_QUOTE (ESCAPED_CHAR | ~('\\' | '"'))* DOUBLE_QUOTE
  | SINGLE_QUOTE (ESCAPED_CHAR | ~('\\' | '\''))* SINGLE_QUOTE
  ;

WS : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; } ;

fragment ESCAPED_CHAR : '\\' . ;
fragment DOUBLE_QUOTE : '"' ;
fragment SINGLE_QUOTE : '\'' ;

package com.wellerix.enterprise;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A message that is translated later: the key of the message in the
 * translation bundle and the arguments that fill its placeholders.
 */
public class MessageWithArgs implements Serializable, Comparable<MessageWithArgs> {
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(MessageWithArgs.class);
  private static final String[] NO_ARGS = new String[0];

  public String messageId;
  public String[] args;

  /**
   * For serialization and subclasses only; use {@link #of}.
   */
  @Deprecated
  public MessageWithArgs() {
  }

  public static MessageWithArgs of(String messageId, String... args) {
    MessageWithArgs ret = new MessageWithArgs();
    ret.messageId = messageId;
    ret.args = args == null ? NO_ARGS : args;
    return ret;
  }

  public static MessageWithArgs of(I18nKey key, String... args) {
    warnIfWrongArgumentLength(key, args);
    return of(key.getKey(), args);
  }

  /**
   * Logs a warning when the number of arguments does not match the number
   * that the key declares. The message is built anyway.
   */
  protected static void warnIfWrongArgumentLength(I18nKey key, String[] args) {
    int given = args == null ? 0 : args.length;
    if (given != key.getNumArgs()) {
      LOG.warn("Message {} expects {} arguments but got {}",
          new Object[] {key.getKey(), key.getNumArgs(), given});
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageWithArgs other = (MessageWithArgs) o;
    return Objects.equal(messageId, other.messageId)
        && Arrays.equals(args, other.args);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(messageId, Arrays.hashCode(args));
  }

  /**
   * Orders by message key, then by the arguments one by one; a null sorts last.
   */
  @Override
  public int compareTo(MessageWithArgs o) {
    return ComparisonChain.start()
        .compare(messageId, o.messageId, Ordering.natural().nullsLast())
        .compare(args == null ? null : Arrays.asList(args),
            o.args == null ? null : Arrays.asList(o.args),
            Ordering.natural().nullsLast().<String>lexicographical().nullsLast())
        .result();
  }

  @Override
  public String toString() {
    return messageId + Arrays.toString(args);
  }
}

/*
 * A message with arguments that also carries a GOOD or CONCERNING annotation, built through the
 * static factory.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;

public class AnnotatedMessageWithArgs extends MessageWithArgs {
  public static enum Annotation {
    GOOD,
    CONCERNING;
  }

  public Annotation annotation;

  /**
   * Deprecated for direct use; of fills in the annotation, args and message id.
   */
  @Deprecated
  public AnnotatedMessageWithArgs() {
  }

  public static AnnotatedMessageWithArgs of(Annotation annotation,
      I18nKey key,
      String... args) {
    warnIfWrongArgumentLength(key, args);

    AnnotatedMessageWithArgs ret = new AnnotatedMessageWithArgs();
    ret.annotation = annotation;
    ret.args = args;
    ret.messageId = key.getKey();
    return ret;
  }

}

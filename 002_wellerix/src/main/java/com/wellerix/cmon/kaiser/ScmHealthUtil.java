package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ScmHealthReason;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

/**
 * Texts of the health that the server computes for a role from its states ({@link Enums.ScmHealth}
 * with its {@link ScmHealthReason}). The messages are in the bundle "health".
 */
public class ScmHealthUtil {

  /** "{0} health: {1}", the health followed by the text of its reason. */
  static final I18nKey HEALTH_WITH_REASON = key("health.scm.withReason", 2);

  private ScmHealthUtil() {
  }

  /**
   * The translated health and reason of a role, e.g. "Bad health: The role is Started but its
   * process has exited."
   *
   * @param health the role's health
   * @param reason why the role has that health
   * @param roleStatus the translated configured state of the role, which the reason refers to
   */
  public static String translateScmHealthReason(Enums.ScmHealth health, ScmHealthReason reason,
      String roleStatus) {
    Preconditions.checkNotNull(health);
    Preconditions.checkNotNull(reason);
    String healthText = Translator.t(healthKey(health));
    String reasonText = Translator.t(MessageWithArgs.of(reasonKey(reason), healthText,
        roleStatus == null ? "" : roleStatus));
    return Translator.t(MessageWithArgs.of(HEALTH_WITH_REASON, healthText, reasonText));
  }

  /** "health.scm.bad" and so on: the name of the health. */
  static I18nKey healthKey(Enums.ScmHealth health) {
    return key("health.scm." + health.name().toLowerCase(), 0);
  }

  /**
   * "health.scm.reason.process_state_exited" and so on; each message takes the name of the health
   * ({0}) and the role's state ({1}).
   */
  static I18nKey reasonKey(ScmHealthReason reason) {
    return key("health.scm.reason." + reason.name().toLowerCase(), 2);
  }

  private static I18nKey key(final String key, final int numArgs) {
    return new I18nKey() {
      @Override
      public String getKey() {
        return key;
      }

      @Override
      public int getNumArgs() {
        return numArgs;
      }
    };
  }
}

package com.wellerix.enterprise;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecImpl;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Assert;

/**
 * A class full interesting static methods to help with I18nKey testing.
 *
 */
public class I18nKeyTestHelper {

  // i18n args check:  Whitelist of keys that don't adhere to our conventions.
  private static final Set<String> NON_CONFORMING_WHITELIST = ImmutableSet.of(
    "config.common.hadoop_group_mapping_ldap_user_filter.description",
    "config.scm.ldapUserSearchFilter.description",
    "config.scm.ldapGroupSearchFilter.description",
    "config.scm.ldapDnPattern.description",
    "config.mgmt.navigatormetaserver.ldap_user_search_filter.description",
    "config.mgmt.navigatormetaserver.ldap_group_search_filter.description",
    "config.mgmt.navigatormetaserver.ldap_groups_search_filter.description",
    "config.mgmt.navigatormetaserver.ldap_dn_pattern.description"
  );


  /**
  * Do the following things in this method:
  *   1. Assert that the message returned is not the same as the key,
  *   otherwise the translation was not found.
  *   2. Assert that the message contains all args. This we know from
  *   I18nKey#getNumArgs.
  *   3. Assert there isn't an arg without a substitution.
  *
  */
  public static void t(I18nKey k) {
    t(k.getKey(), k.getNumArgs());
  }

  public static void t(String key, int argc) {
    String[] args = new String[argc];
    for (int i = 0; i < argc; i++) {
      // Each placeholder gets a distinct value, "xxx0", "xxx1" and so on, so a missing argument
      // can be traced back to its index.
      args[i] = "xxx" + i;
    }
    String translated = I18n.t(key, args);

    // I18n.t returns the key itself when no translation exists, so getting the key back means it
    // is missing.
    Assert.assertFalse("Missing key: " + key, key.equals(translated));

    for (int i = 0; i < argc; i++) {
      Assert.assertTrue("Key " + key + " should have contained argument " + i +
        ": " + translated, translated.contains("xxx" + i));
    }
    checkForMissingArguments(key, translated);
  }

  /**
   * Throws assertion failures if translated has a missing argument, unless
   * the key is in NON_CONFORMING_WHITELIST.
   */
  private static void checkForMissingArguments(String key, String translated) {
    if (!NON_CONFORMING_WHITELIST.contains(key)) {
      // Any leftover "{n}" means the message has more placeholders than arguments were supplied.
      // Whitelisted descriptions contain literal braces and would trip this check.
      Assert.assertTrue("Translated key " + key + " has a missing argument: " +
        translated, !translated.matches(".*\\{[0-9]+\\}.*"));
    }
  }

  /**
  * Do the following things in this method:
  *   1. Assert that the message returned is not the same as the key,
  *   otherwise the translation was not found.
  *   2. Assert that the message contains all args.
  *   3. Assert that display name, description and group keys match the naming
  *      convention. Note that groups might not have a key if they are
  *      "disabled with a display name specified".
  */
  public static void t(ParamSpec<?> ps) {
    // Hidden parameters are never shown in the UI, so their keys are not required to be
    // translated.
    if (ps.isHidden()) {
      return;
    }

    // Assumes every ParamSpec is a ParamSpecImpl; any other implementation throws
    // ClassCastException.
    ParamSpecImpl<?> psImpl = (ParamSpecImpl<?>)ps;
    String displayNameKey = psImpl.getDisplayNameKey();
    String descriptionKey = psImpl.getDescriptionKey();
    String displayGroupKey = psImpl.getDisplayGroupKey();

    // Get arg count from display name args and description args.
    int displayNameArgsCount = getArgCount(psImpl.getDisplayNameArgs());
    int descriptionArgsCount = getArgCount(psImpl.getDescriptionArgs());

    Assert.assertTrue(displayNameKey, displayNameKey.indexOf("config.") == 0);
    t(displayNameKey, displayNameArgsCount);

    // When there is no description key, the description comes from somewhere else. Only
    // non-emptiness and unfilled placeholders can be checked, and with a null key the whitelist
    // lookup never matches.
    if (null == descriptionKey) {
      // check for as much of the message as we can
      String description = ps.getDescription();
      Assert.assertNotNull(description);
      Assert.assertFalse(description.isEmpty());
      checkForMissingArguments(descriptionKey, description);
    } else {
      Assert.assertTrue(descriptionKey, descriptionKey.indexOf("config.") == 0);
      t(descriptionKey, descriptionArgsCount);
    }

    if (displayGroupKey != null) {
      Assert.assertTrue(displayGroupKey,
        displayGroupKey.indexOf("config.") == 0 ||
        displayGroupKey.indexOf("label.filter.") == 0);
      // Group labels are checked with zero arguments, so any "{n}" placeholder in one fails the
      // test.
      t(displayGroupKey, 0); // should never have args
    }
  }

  /**
   * A null args array counts as zero arguments.
   */
  private static int getArgCount(Object[] args) {
    return null == args ? 0 : args.length;
  }

  public static <T extends I18nKey> void test(T[] keys) {
    for (I18nKey key : keys) {
      t(key);
    }
  }

}

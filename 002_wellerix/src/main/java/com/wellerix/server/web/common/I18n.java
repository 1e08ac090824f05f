package com.wellerix.server.web.common;

import com.wellerix.cmf.Environment;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains code that initializes the translator and handles some peculiarities
 * such as figuring out appropriate locales
 */
public class I18n {
  public static final Logger LOG = LoggerFactory.getLogger(I18n.class);
  private static boolean isTranslatorInitialized = false;
  private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
  private static final SupportedLocale DEFAULT_SUPPORTED_LOCALE = SupportedLocale.fromLocale(DEFAULT_LOCALE);

  /**
   * The bundles to load
   */
  private static final String[] BUNDLES_TO_LOAD = new String[] {
    "error",
    "label",
    "ui",
    "config.common",
    "config.database",
    "config.host",
    "config.hdfs",
    "config.impala",
    "config.mapreduce",
    "config.yarn",
    "config.mr2",
    "config.hbase",
    "config.hue",
    "config.oozie",
    "config.zookeeper",
    "config.mgmt",
    "config.auth",
    "config.scm",
    "config.flume",
    "config.hive",
    "config.sentry",
    "config.solr",
    "config.sqoop",
    "config.keystore_indexer",
    "config.externalAccount",
    "config.objectstore",
    "advice",
    "audit",
    "actionItem",
    "schema.validation",
    "message",
    "validation"
  };

  /**
   * Set the current locale of the thread
   *
   * @param locale the locale to use; unsupported locales fall back to the default
   */
  public static void setLocale(Locale locale) {
    initializeTranslator();
    SupportedLocale sLocale = SupportedLocale.fromLocale(locale);
    // fromLocale returns null for a locale that is not supported, and English is used instead.
    sLocale = sLocale == null ? I18n.DEFAULT_SUPPORTED_LOCALE : sLocale;
    Translator.setThreadLocale(sLocale);
  }

  /**
   * @return retrieves the current locale of the thread
   */
  public static Locale getLocale() {
    initializeTranslator();
    SupportedLocale sLocale = Translator.getThreadLocale();
    // This assumes the translator always has a thread locale set once initialized.
    return sLocale.getLocale();
  }

  /**
   * @return retrieves the current locale language tag of the thread
   */
  public static String getLocaleLanguageTag() {
    initializeTranslator();
    SupportedLocale sLocale = Translator.getThreadLocale();
    return sLocale.getLanguageTag();
  }

  /**
   * @return the system default locale, which is always English.
   */
  public static Locale getDefaultLocale() {
    return DEFAULT_LOCALE;
  }

  /**
   * Setup code for translator. Runs only once.
   */
  public static void initializeTranslator() {
    // The unsynchronized check lets the common path skip the lock; the flag is not volatile, so
    // another thread may see it late and just take the lock.
    if (isTranslatorInitialized) {
      return;
    }
    // Locking on Translator.class serializes this with any other code that locks the same class.
    synchronized (Translator.class) {
      if (isTranslatorInitialized) {
        return;
      }
      List<String> bundlesToLoad = Lists.newArrayList(Translator.getDefaultBundlesToLoad());
      bundlesToLoad.addAll(Arrays.asList(BUNDLES_TO_LOAD));
      // Translator state is cleared first so a repeat run after resetInitialization does not mix
      // old and new bundles.
      Translator.reset();
      Translator.initializeMessages(DEFAULT_SUPPORTED_LOCALE, bundlesToLoad);
      LOG.info("Initialized i18n with default locale " + getDefaultLocale());
      // The flag is set last so a failure during loading leaves the translator to be initialized
      // again on the next call.
      isTranslatorInitialized = true;
    }
  }

  /**
   * Resets the isInitialized flag and calls initializeTranslator.  This is
   * only useful for tests that need to test various cases for translation
   * initialization.  The product code should call initializeTranslator
   * directly!
   */
  public static void resetInitialization() {
    isTranslatorInitialized = false;
    initializeTranslator();
  }

  /**
   * Translates the notification id and substitutes the arguments.
   * If an exception occurs when substituting the arguments, the
   * notification ID is returned with no arguments substituted.
   *
   * @param key message id
   * @return translated message with substitutions
   */
  public static String t(String key) {
    // The cast selects the String varargs overload and passes a null array, meaning no arguments.
    return t(key, (String[])null);
  }

  /**
   * Translates the notification id and substitutes the arguments.
   * If an exception occurs when substituting the arguments, the
   * notification ID is returned with no arguments substituted.
   *
   * It's usually easier and less error prone to call t(key, args) =>
   * t(key, (Object[])args) to ensure that the right overloaded method is called.
   * The main problem happens if no arguments are provided, then the call t(key, null)
   * calls t(String, String[]), which is a bit ambiguous since by convention
   * it should call t(String, Object...) instead.
   *
   * @param key message id
   * @param args message arguments
   * @return translated message with substitutions
   */
  public static String t(String key, String... args) {
    return t(key, (Object[])args);
  }

  /**
   * Translates the already translated result using the passed context
   *
   * @param result the translated already (but not formatted yet) result
   * @return the translated value
   */
  public static String t(HumanizeBase.PreTranslatedResult result) {
    return t(result.key, result.args);
  }

  /**
   * Return true if the translation table has a translation for a key.
   *
   * @param key message id
   * @return true or false
   */
  public static boolean present(String key) {
    // The args and default value are not used by the three-argument form; only the key is checked.
    return present(key, null, key);
  }

  /**
   * Return true if the translation table has a translation for a pre-translated result.
   *
   * @param result the pre-translated result
   * @return true or false
   */
  public static boolean present(HumanizeBase.PreTranslatedResult result) {
    return present(result.key, result.args, result.key);
  }

  /**
   * Translates the notification id. If there is a exception in translating
   * the message, just return the id back.
   *
   * @param key message id
   * @return translated message
   */
  public static String t(I18nKey key) {
    Preconditions.checkArgument(key.getNumArgs() == 0, "Missing message arguments.");
    return t(key.getKey());
  }

  /**
   * Translates the notification id and substitutes the arguments.
   * If there is exception in translating the message, just return the id back.
   *
   * @param key message id
   * @param args message arguments
   * @return translated message
   */
  public static String t(I18nKey key, Object... args) {
    // A null args array throws a NullPointerException here before the count check.
    Preconditions.checkArgument(key.getNumArgs() == args.length, "Mismatched argument count.");
    return t(key.getKey(), args);
  }

  /**
   * Translates a message with arguments.  It's the language translation way of formatting a
   * message.
   */
  public static String t(MessageWithArgs msg) {
    return t(msg.messageId, msg.args);
  }

  /**
   * Translates a message and translatd its arguments.
   */
  public static String t(HumanizeBase.PreTranslatedResultAndArgs resultAndArgs) {
    // Without argument keys the message is translated with no arguments.
    if (resultAndArgs.argKeys == null) {
      return t(resultAndArgs.key);
    }

    String[] translatedArgs = new String[resultAndArgs.argKeys.length];
    for (int i = 0; i < resultAndArgs.argKeys.length; i++) {
      translatedArgs[i] = t(resultAndArgs.argKeys[i]);
    }
    return t(resultAndArgs.key, translatedArgs);
  }

  /**
   * Translates the notification id and substitutes the arguments
   * If there is exception in translating the message, just return
   * the id back.
   * This is actually the only place translation occurs that can't be short-circuited.
   *
   * @param key message id
   * @param args message arguments
   * @return translated message
   */
  public static String t(String key, Object... args) {
    Preconditions.checkNotNull(key);
    initializeTranslator();
    String result = key;
    try {
      result = Translator.t(key, args);

    } catch (IllegalArgumentException e) {
      // On a formatting failure the untranslated key is returned so the page still shows
      // something.
      LOG.error("Could not format message {} with arguments {}", new Object[] {key, args}, e);
    }

    // Pseudo translation applies only when a real translation was found, so missing keys still
    // show as plain keys.
    if (Environment.getPseudoI18nMode() && result != null && !result.equals(key)) {
      return pseudoTranslate(result);
    }

    return result;
  }

  /**
   * Return true if the translation table has a translation for a key.
   *
   * @param key message id
   * @param args message arguments
   * @param defaultValue default value if no match
   * @return true or false
   *
   */
  public static boolean present(String key, Object[] args, String defaultValue) {
    Preconditions.checkNotNull(key);
    initializeTranslator();
    return Translator.present(new HumanizeBase.PreTranslatedResult(key));
  }

  private static final ImmutableMap<String, String> specialChars = ImmutableMap.<String, String>builder()
      .put("A", "\u0100") // replace A with a U+0100
      .put("E", "\u0118") // replace E with a U+0118
      .put("I", "\u012A") // replace I with a U+012A
      .put("O", "\u00D3") // replace O with a U+00D3
      .put("U", "\u0170") // replace U with a U+0170
      .put("a", "\u0101") // replace a with a U+0101
      .put("e", "\u0113") // replace e with a U+0113
      .put("i", "\u012F") // replace i with a U+012F
      .put("o", "\u014D") // replace o with a U+014D
      .put("u", "\u0171") // replace u with a U+0171
      .build();

  /**
   * Put special characters in place of basic ASCII letters. Do not do this
   * inside HTML tags. This will ensure that the page is still readable, but
   * that the reader knows that the translation is occurring (and thus, that
   * the string will get longer later on).
   */
  private static String pseudoTranslate(String s){
    StringBuilder sb = new StringBuilder();
    boolean insideTag = false;

    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);

      if (c == '<') {
        insideTag = true;
        sb.append(c);
      } else if (c == '>') {
        insideTag = false;
        sb.append(c);
      } else if (insideTag) {
        sb.append(c);
      } else {
        String val = specialChars.get("" + c);
        if (val != null) {
          sb.append(val);
        } else {
          sb.append(c);
        }
      }
    }

    return sb.toString();
  }
}

package com.wellerix.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up messages by key and fills in their arguments ({0}, {1}, ...) with
 * {@link MessageFormat}.
 *
 * Messages live in bundles on the class path: the bundle "error" is the file
 * error.properties (English) with one file per further locale
 * (error_de.properties, error_pt_BR.properties, ...). A key that is not found
 * in the thread's locale is looked up in the default locale, then in English;
 * a key not found at all translates to itself.
 */
public class Translator {
  private static final Logger LOG = LoggerFactory.getLogger(Translator.class);

  /** The parts of the bundle that every program loads. */
  private static final List<String> DEFAULT_BUNDLES = ImmutableList.of(
      "activity",
      "alert",
      "common",
      "event",
      "health",
      "impala",
      "system",
      "tsquery",
      "yarn",
      "message.metrics");

  /** Loaded messages, by locale. */
  private static final Map<SupportedLocale, Map<String, String>> MESSAGES =
      new ConcurrentHashMap<SupportedLocale, Map<String, String>>();

  /** Messages added at run time (e.g. by service descriptors), by owner. */
  private static final Map<String, Map<SupportedLocale, Properties>> ADDED =
      new ConcurrentHashMap<String, Map<SupportedLocale, Properties>>();

  private static volatile SupportedLocale defaultLocale = SupportedLocale.ENGLISH;
  private static volatile List<String> loadedBundles = null;

  private static final ThreadLocal<SupportedLocale> THREAD_LOCALE =
      new ThreadLocal<SupportedLocale>();

  private Translator() {
  }

  public static List<String> getDefaultBundlesToLoad() {
    return DEFAULT_BUNDLES;
  }

  /**
   * Loads the default bundles for the given locale, which becomes the
   * default locale.
   */
  public static void initializeMessages(SupportedLocale locale) {
    initializeMessages(locale, getDefaultBundlesToLoad());
  }

  /**
   * Loads the named parts of the bundle in the given locale and in English
   * (the fallback). The given locale becomes the default locale.
   */
  public static synchronized void initializeMessages(SupportedLocale locale,
      List<String> bundles) {
    Preconditions.checkNotNull(locale);
    Preconditions.checkNotNull(bundles);
    List<String> all = Lists.newArrayList();
    if (loadedBundles != null) {
      all.addAll(loadedBundles);
    }
    for (String b : bundles) {
      if (!all.contains(b)) {
        all.add(b);
      }
    }
    load(SupportedLocale.ENGLISH, all);
    if (locale != SupportedLocale.ENGLISH) {
      load(locale, all);
    }
    defaultLocale = locale;
    loadedBundles = ImmutableList.copyOf(all);
  }

  private static void load(SupportedLocale locale, List<String> bundles) {
    Map<String, String> messages = Maps.newHashMap();
    for (String bundle : bundles) {
      String resource = locale == SupportedLocale.ENGLISH
          ? bundle + ".properties"
          : bundle + "_" + locale.getCode() + ".properties";
      Properties props = readBundle(resource);
      if (props == null) {
        LOG.debug("No {} messages for locale {}", bundle, locale);
        continue;
      }
      for (String key : props.stringPropertyNames()) {
        messages.put(key, props.getProperty(key));
      }
    }
    for (Map<SupportedLocale, Properties> added : ADDED.values()) {
      Properties p = added.get(locale);
      if (p != null) {
        for (String key : p.stringPropertyNames()) {
          messages.put(key, p.getProperty(key));
        }
      }
    }
    MESSAGES.put(locale, new ConcurrentHashMap<String, String>(messages));
  }

  /** The properties of a class path resource (UTF-8), or null if there is none. */
  private static Properties readBundle(String resource) {
    InputStream in = Translator.class.getClassLoader().getResourceAsStream(resource);
    if (in == null) {
      return null;
    }
    Properties props = new Properties();
    try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      props.load(r);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read " + resource, e);
    }
    return props;
  }

  /**
   * Drops all loaded messages.
   *
   * @return the bundles that were loaded before, or null if none were.
   */
  public static synchronized List<String> reset() {
    List<String> previous = loadedBundles;
    MESSAGES.clear();
    loadedBundles = null;
    defaultLocale = SupportedLocale.ENGLISH;
    THREAD_LOCALE.remove();
    return previous;
  }

  /**
   * Adds messages that are not in the bundle (those of a service descriptor,
   * for instance) under the name of their owner.
   */
  public static synchronized void addTranslations(String owner,
      Map<SupportedLocale, Properties> translations) {
    ADDED.put(owner, translations);
    for (Map.Entry<SupportedLocale, Properties> e : translations.entrySet()) {
      Map<String, String> messages = MESSAGES.get(e.getKey());
      if (messages == null && loadedBundles != null) {
        load(e.getKey(), loadedBundles);
        continue;
      }
      if (messages == null) {
        messages = new ConcurrentHashMap<String, String>();
        MESSAGES.put(e.getKey(), messages);
      }
      for (String key : e.getValue().stringPropertyNames()) {
        messages.put(key, e.getValue().getProperty(key));
      }
    }
  }

  /** Removes the given keys that an owner added, in every locale. */
  public static synchronized void removeTranslations(String owner,
      Collection<String> keys) {
    ADDED.remove(owner);
    for (Map<String, String> messages : MESSAGES.values()) {
      for (String key : keys) {
        messages.remove(key);
      }
    }
  }

  public static void setThreadLocale(SupportedLocale locale) {
    THREAD_LOCALE.set(locale);
  }

  /** The locale of this thread; the default locale if none was set. */
  public static SupportedLocale getThreadLocale() {
    SupportedLocale l = THREAD_LOCALE.get();
    return l == null ? defaultLocale : l;
  }

  /** Loads the loaded parts of the bundle in a locale that has none yet. */
  private static synchronized Map<String, String> loadLocale(SupportedLocale locale) {
    if (!MESSAGES.containsKey(locale) && loadedBundles != null) {
      load(locale, loadedBundles);
    }
    return MESSAGES.get(locale);
  }

  private static String lookup(String key) {
    if (loadedBundles == null) {
      // Nothing was loaded yet: the default bundles in the default locale.
      initializeMessages(defaultLocale);
    }
    SupportedLocale locale = getThreadLocale();
    Map<String, String> messages = MESSAGES.get(locale);
    if (messages == null) {
      messages = loadLocale(locale);
    }
    String ret = messages == null ? null : messages.get(key);
    if (ret == null && locale != defaultLocale) {
      messages = MESSAGES.get(defaultLocale);
      ret = messages == null ? null : messages.get(key);
    }
    if (ret == null && defaultLocale != SupportedLocale.ENGLISH) {
      messages = MESSAGES.get(SupportedLocale.ENGLISH);
      ret = messages == null ? null : messages.get(key);
    }
    return ret;
  }

  /**
   * Translates the key in the thread's locale and fills in the arguments.
   * Returns the key itself when there is no message for it.
   *
   * @throws IllegalArgumentException if the message is not a valid pattern.
   */
  public static String t(String key, Object... args) {
    Preconditions.checkNotNull(key);
    String pattern = lookup(key);
    if (pattern == null) {
      return key;
    }
    MessageFormat format = new MessageFormat(pattern, getThreadLocale().getLocale());
    return format.format(args == null ? new Object[0] : args);
  }

  public static String t(HumanizeBase.PreTranslatedResult result) {
    return t(result.key, result.args);
  }

  /** Translates the message and then each of its arguments, which are keys too. */
  public static String t(HumanizeBase.PreTranslatedResultAndArgs result) {
    if (result.argKeys == null) {
      return t(result.key);
    }
    Object[] args = new Object[result.argKeys.length];
    for (int i = 0; i < args.length; i++) {
      args[i] = t(result.argKeys[i]);
    }
    return t(result.key, args);
  }

  public static String t(I18nKey key, Object... args) {
    return t(key.getKey(), args);
  }

  public static String t(MessageWithArgs msg) {
    return t(msg.messageId, (Object[]) msg.args);
  }

  /** True if there is a message for the key. */
  public static boolean present(String key) {
    return lookup(key) != null;
  }

  public static boolean present(HumanizeBase.PreTranslatedResult result) {
    return present(result.key);
  }
}

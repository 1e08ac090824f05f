/*
 * Builds Mockito argument matchers over a map from config key to EvaluatedConfig, for verifying
 * calls that receive such a map. hasAllConfigs and noneOfConfigs look only at whether keys are
 * present or absent. The remaining factories wrap a Guava Predicate in ConfigsSatisfyMatcher,
 * which applies it to the config stored under each key. Each matcher's getMismatch collects the
 * offending keys, so matches succeeds exactly when that list is empty, and describeMismatch
 * reports the same list. The ParamSpec overloads convert each spec into its property name for the
 * given Release before delegating to the string versions.
 */
package com.wellerix.test.matchers;

import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.hamcrest.Description;
import org.mockito.ArgumentMatcher;

public class EvaluatedConfigMatchers {

  /**
   * Accepts a config whose concealed flag equals the expected flag; a null config, as handed over
   * for an absent key, is rejected.
   */
  private static class ConcealedPredicate implements Predicate<EvaluatedConfig> {

    private final boolean expectedConcealed;

    public ConcealedPredicate(boolean expectedConcealed) {
      this.expectedConcealed = expectedConcealed;
    }

    @Override
    public boolean apply(@Nullable EvaluatedConfig ec) {
      if (ec == null) {
        return false;
      }
      return ec.isConcealed() == expectedConcealed;
    }

    @Override
    public String toString() {
      // This text becomes the condition shown by ConfigsSatisfyMatcher.describeTo, so it reads as
      // a requirement.
      return "isConcealed()==" + expectedConcealed;
    }

  }

  /**
   * Compares usesCredentialProvider with the required flag; areEncrypted uses true and
   * arePlainText uses false.
   */
  private static class CredProvPredicate implements Predicate<EvaluatedConfig> {

    private final boolean mustUseCredProv;

    public CredProvPredicate(boolean usesCredentialProvider) {
      this.mustUseCredProv = usesCredentialProvider;
    }

    @Override
    public boolean apply(@Nullable EvaluatedConfig ec) {
      if (ec == null) {
        return false;
      }
      return ec.usesCredentialProvider() == mustUseCredProv;
    }

    @Override
    public String toString() {
      return "usesCredentialProvider()==" + mustUseCredProv;
    }
  }

  private static class ConfigEqualsPredicate implements Predicate<EvaluatedConfig> {

    private final String expectedValue;

    public ConfigEqualsPredicate(String expectedValue) {
      this.expectedValue = expectedValue;
    }

    @Override
    public boolean apply(@Nullable EvaluatedConfig ec) {
      if (ec == null) {
        return false;
      }
      // The expected value sits on the left, so a config whose value is null yields false.
      return expectedValue.equals(ec.getValue());
    }

    @Override
    public String toString() {
      return "value==" + expectedValue;
    }

  }

  private static class ConfigMemberOf implements Predicate<EvaluatedConfig> {

    /**
     * Accepts a config whose value is one of the given strings, tested with the collection's own
     * contains.
     */
    private final Collection<String> expectedValue;

    public ConfigMemberOf(Collection<String> expectedValue) {
      this.expectedValue = expectedValue;
    }

    @Override
    public boolean apply(@Nullable EvaluatedConfig ec) {
      if (ec == null) {
        return false;
      }
      return expectedValue.contains(ec.getValue());
    }

    @Override
    public String toString() {
      return "value==" + expectedValue;
    }

  }

  private static class ConfigContainsPredicate implements Predicate<EvaluatedConfig> {

    private final String expectedValue;

    public ConfigContainsPredicate(String expectedValue) {
      this.expectedValue = expectedValue;
    }

    @Override
    public boolean apply(@Nullable EvaluatedConfig ec) {
      if (ec == null) {
        return false;
      }
      // Substring test on the config value, e.g. the value "host:8080" contains ":80".
      return ec.getValue().contains(expectedValue);
    }

    @Override
    public String toString() {
      return "value contains " + expectedValue;
    }

  }

  public static ArgumentMatcher<Map<String, EvaluatedConfig>>
      hasAllConfigs(final String... keys) {

    return new ArgumentMatcher<Map<String, EvaluatedConfig>>() {
      @Override
      public boolean matches(Object argument) {
        @SuppressWarnings("unchecked")
        Map<String, EvaluatedConfig> configs = (Map<String, EvaluatedConfig>) argument;
        // Matches when no requested key is missing; with no keys given it always matches.
        return getMismatch(configs).isEmpty();
      }

      private List<String> getMismatch(Map<String, EvaluatedConfig> configs) {
        List<String> res = Lists.newArrayList();
        for (String k : keys) {
          // containsKey is used, so a key mapped to null still counts as present.
          if (!configs.containsKey(k)) {
            res.add(k);
          }
        }
        return res;
      }

      @Override
      public void describeTo(Description description) {
        description.appendText("all config keys ");
        description.appendValueList("[", ", ", "]", keys);
      }

      @Override
      public void describeMismatch(Object item, Description description) {
        description.appendText("did not find ");
        // Recomputes the missing keys for the message, e.g. keys a and b checked against a map
        // holding only a print did not find ["b"].
        description.appendValueList("[", ", ", "]", getMismatch((Map<String, EvaluatedConfig>) item));
      }
    };
  }

  public static ArgumentMatcher<Map<String, EvaluatedConfig>>
      hasAllConfigs(Release release, ParamSpec ...paramSpecs) {

    // Each ParamSpec yields its key for the release, so both overloads match and report in the
    // same way.
    String[] paramSpecKeys = Arrays.stream(paramSpecs)
      .map(x -> x.getPropertyName(release))
      .toArray(String[]::new);
    return hasAllConfigs(paramSpecKeys);
  }

  public static ArgumentMatcher<Map<String, EvaluatedConfig>>
    noneOfConfigs(final String... keys) {

    return new ArgumentMatcher<Map<String, EvaluatedConfig>>() {
      @Override
      public boolean matches(Object argument) {
        @SuppressWarnings("unchecked")
        Map<String, EvaluatedConfig> configs = (Map<String, EvaluatedConfig>) argument;
        // Same shape as hasAllConfigs, but here getMismatch collects the keys that are present, so
        // any present key fails the match.
        return getMismatch(configs).isEmpty();
      }

      private List<String> getMismatch(Map<String, EvaluatedConfig> configs) {
        List<String> res = Lists.newArrayList();
        for (String k : keys) {
          if (configs.containsKey(k)) {
            res.add(k);
          }
        }
        return res;
      }

      @Override
      public void describeTo(Description description) {
        description.appendText("none of config keys ");
        description.appendValueList("[", ", ", "]", keys);
      }

      @Override
      public void describeMismatch(Object item, Description description) {
        description.appendText("found ");
        description.appendValueList("[", ", ", "]", getMismatch((Map<String, EvaluatedConfig>) item));
      }
    };
  }

  public static ArgumentMatcher<Map<String, EvaluatedConfig>>
  noneOfConfigs(Release release, ParamSpec ...paramSpecs) {

    String[] paramSpecKeys = Arrays.stream(paramSpecs)
      .map(x -> x.getPropertyName(release))
      .toArray(String[]::new);
    return noneOfConfigs(paramSpecKeys);
  }


  /**
   * Applies one predicate to configs.get(key) for each key. An absent key reaches the predicate as
   * null, and every predicate class above returns false for null, so such keys fail.
   */
  static class ConfigsSatisfyMatcher extends ArgumentMatcher<Map<String, EvaluatedConfig>> {

    private final Predicate<EvaluatedConfig> predicate;
    private final String[] keys;

    public ConfigsSatisfyMatcher(Predicate<EvaluatedConfig> predicate, String... keys) {
      this.predicate = predicate;
      this.keys = keys;
    }

    @Override
    public boolean matches(Object argument) {
      @SuppressWarnings("unchecked")
      Map<String, EvaluatedConfig> configs = (Map<String, EvaluatedConfig>) argument;
      return getMismatch(configs).isEmpty();
    }

    private List<String> getMismatch(Map<String, EvaluatedConfig> configs) {
      List<String> res = Lists.newArrayList();
      for (String k : keys) {
        // For a failing key, the second test separates absent from present-but-wrong: value==x
        // against {a=y} reports "a=y", while against {} it reports "Key not found: a".
        if (!predicate.apply(configs.get(k))) {
          if (!configs.containsKey(k)) {
            res.add("Key not found: " + k);
          } else {
            res.add(String.format("%s=%s", k, configs.get(k).getValue()));
          }
        }
      }
      return res;
    }

    @Override
    public void describeTo(Description description) {
      // The predicate's toString names the condition, e.g. "isConcealed()==true for config keys
      // [...]".
      description.appendText(String.format("%s for config keys ", predicate.toString()));
      description.appendValueList("[", ", ", "]", keys);
    }

    @Override
    public void describeMismatch(Object item, Description description) {
      description.appendText("these configs do not satisfy the predicate: ");
      description.appendValueList("[", ", ", "]", getMismatch((Map<String, EvaluatedConfig>) item));
    }

  }

  /**
   * Each factory pairs a predicate with the keys to check; all of the listed keys must satisfy it.
   */
  public static ConfigsSatisfyMatcher areConcealed(String... keys) {
    return new ConfigsSatisfyMatcher(new ConcealedPredicate(true), keys);
  }

  public static ConfigsSatisfyMatcher notConcealed(String... keys) {
    return new ConfigsSatisfyMatcher(new ConcealedPredicate(false), keys);
  }

  public static ConfigsSatisfyMatcher areEncrypted(String... keys) {
    return new ConfigsSatisfyMatcher(new CredProvPredicate(true), keys);
  }

  public static ConfigsSatisfyMatcher arePlainText(String... keys) {
    return new ConfigsSatisfyMatcher(new CredProvPredicate(false), keys);
  }

  /**
   * The value-based factories check a single key.
   */
  public static <T> ConfigsSatisfyMatcher configEquals(String expectedValue, String key) {
    return new ConfigsSatisfyMatcher(new ConfigEqualsPredicate(expectedValue), key);
  }

  public static <T> ConfigsSatisfyMatcher configMemberOf(Collection<String> expectedValues, String key) {
    return new ConfigsSatisfyMatcher(new ConfigMemberOf(expectedValues), key);
  }

  public static <T> ConfigsSatisfyMatcher configContains(String expectedValue, String key) {
    return new ConfigsSatisfyMatcher(new ConfigContainsPredicate(expectedValue), key);
  }

  public static <T> ConfigsSatisfyMatcher peek(String key) {
    // Prints the config's name and value to standard output and always accepts, so for a present
    // key it shows what was passed without affecting the outcome.
    return new ConfigsSatisfyMatcher((ec) -> {
      System.out.println(String.format("[peek EvaluatedConfig] %s=%s", ec.getName(), ec.getValue()));
      return true;
    }, key);
  }
}

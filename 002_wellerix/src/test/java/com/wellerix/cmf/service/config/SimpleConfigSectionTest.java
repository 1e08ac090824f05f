/*
 * Tests SimpleConfigSection as an ordered, name-keyed list of EvaluatedConfig entries. The tests
 * cover value equality, copies that share no list with their source, and the rule that adding a
 * config whose name is already present merges it into the earlier entry with override. They also
 * check that addAll puts safety-valve entries after ordinary ones and that getConfigs cannot be
 * modified by callers.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.server.cmf.NestingStopwatch;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

/**
 * SimpleConfigSection tests.
 */
public class SimpleConfigSectionTest {

  @Test
  public void testEquals() {
    EvaluatedConfig ev = new EvaluatedConfig("key1", "val1");
    SimpleConfigSection section = new SimpleConfigSection("foo");
    section.addConfig(ev);
    EvaluatedConfig identicalEv = new EvaluatedConfig(ev.getName(),
        ev.getValue());
    SimpleConfigSection identicalSection = new SimpleConfigSection(
        section.getName());
    identicalSection.addConfig(identicalEv);
    // Equality is by value, so a separately built section with the same name and equal configs
    // must compare equal.
    assertEquals(section, identicalSection);
  }

  @Test
  public void testCopy() {
    EvaluatedConfig ev = new EvaluatedConfig("key1", "val1");
    SimpleConfigSection section1 = new SimpleConfigSection("foo");
    section1.addConfig(ev);

    // The copy must own its list, so nothing done to section1 afterwards may show up in section2.
    SimpleConfigSection section2 = new SimpleConfigSection(section1);

    assertEquals(section1, section2);

    section1.addConfig(new EvaluatedConfig("boo", "baz"));
    // The result is ignored, but whatever override does to ev itself, section2 must still hold an
    // entry equal to key1=val1.
    ev.override(new EvaluatedConfig("key1", "val2"));

    assertNotEquals(section1, section2);

    assertEquals(1, section2.getConfigs().size());
    assertTrue(section2.getConfigs().contains(
        new EvaluatedConfig("key1","val1")));
  }

  @Test
  public void testOverride() {
    EvaluatedConfig ev1 = new EvaluatedConfig("key1", "val1");
    EvaluatedConfig ev1p = new EvaluatedConfig("key1", "val1 again");
    testOverride(ev1, ev1p);
  }

  @Test
  public void testOverrideWithTrimmedName() {
    // Some config names might be have spaces at the end. We test here that
    // these names are also respected for overrides.
    EvaluatedConfig ev1 = new EvaluatedConfig("key1", "val1");
    // The trailing space makes the two names differ as raw strings, yet the shared check below
    // expects them to match as the same key.
    EvaluatedConfig ev1p = new EvaluatedConfig("key1 ", "val1 again");
    testOverride(ev1, ev1p);
  }

  /**
   * Adding a config whose name is already present keeps two entries: the earlier one is replaced
   * by earlier.override(later), and the later one is kept as given, so ev1 itself is gone.
   */
  private void testOverride(EvaluatedConfig ev1, EvaluatedConfig ev1p) {
    SimpleConfigSection section = new SimpleConfigSection("foo");
    section.addConfig(ev1);
    section.addConfig(ev1p);
    assertEquals(2, section.getConfigs().size());
    assertTrue(section.getConfigs().contains(ev1p));
    assertFalse(section.getConfigs().contains(ev1));
    assertTrue(section.getConfigs().contains(ev1.override(ev1p)));
  }

  /**
   * A test that config insertions are not "quadradic" in the number of config
   * entries.
   */
  @Test
  public void testPerformance() {
    SimpleConfigSection section = new SimpleConfigSection("foo");
    NestingStopwatch watch = new NestingStopwatch("add config performance");
    watch.push("non overrides");
    for (int i = 0; i < 10000; i++) {
      section.addConfig(new EvaluatedConfig(String.valueOf(i), "bar"));
    }
    watch.replace("overrides");
    // Each add after the first reuses the name foo, so this loop runs the override path on a
    // section that already holds 10000 entries.
    for (int i = 0; i < 10000; i++) {
      section.addConfig(new EvaluatedConfig("foo", "bar"));
    }
    // Times are only logged and never asserted, so a quadratic slowdown shows up as a slow run,
    // not as a failure.
    watch.pop();
    watch.logResults();
  }

  @Test
  public void testAddAll() {
    EvaluatedConfig ev1 = new EvaluatedConfig("key1", "val1");
    SimpleConfigSection section1 = new SimpleConfigSection("foo");
    section1.addConfig(ev1);

    EvaluatedConfig ev2 = new EvaluatedConfig("key2", "val2");
    SimpleConfigSection section2 = new SimpleConfigSection("bar");
    section2.addConfig(ev2);

    section1.addAll(section2.getConfigs());

    assertEquals(ImmutableList.of(ev1, ev2), section1.getConfigs());
  }

  @Test
  public void testAddAllRespectOverride() {
    EvaluatedConfig ev1 = new EvaluatedConfig("key1", "val1");
    SimpleConfigSection section1 = new SimpleConfigSection("foo");
    section1.addConfig(ev1);

    EvaluatedConfig ev2 = new EvaluatedConfig("key1", "val2");
    SimpleConfigSection section2 = new SimpleConfigSection("bar");
    section2.addConfig(ev2);

    section1.addAll(section2.getConfigs());

    // A clashing name in addAll follows the addConfig rule: the earlier key1 entry becomes
    // ev1.override(ev2) in place, and ev2 follows it.
    assertEquals(ImmutableList.of(ev1.override(ev2), ev2), section1.getConfigs());
  }

  @Test
  public void testAddAllPutsSafetyValveLast() {
    EvaluatedConfig ev1 = new EvaluatedConfig("key1", "val1");
    EvaluatedConfig sv1 = EvaluatedConfig.builder("sv1", "sv1").safetyValve(true).build();
    SimpleConfigSection section1 = new SimpleConfigSection("foo");
    section1.addConfig(ev1);
    section1.addConfig(sv1);

    EvaluatedConfig ev2 = new EvaluatedConfig("key2", "val2");
    EvaluatedConfig sv2 = EvaluatedConfig.builder("sv2", "sv2").safetyValve(true).build();
    SimpleConfigSection section2 = new SimpleConfigSection("bar");
    section2.addConfig(ev2);
    section2.addConfig(sv2);

    section1.addAll(section2.getConfigs());

    // Ordinary entries come first in insertion order, then safety valves in insertion order, even
    // though sv1 was added before ev2 arrived.
    assertEquals(ImmutableList.of(ev1, ev2, sv1, sv2), section1.getConfigs());
  }

  @Test(expected = UnsupportedOperationException.class)
  public void testMisuse() {
    // Test that the section doesn't leak a modifiable reference to its config list.
    SimpleConfigSection section1 = new SimpleConfigSection("foo");
    EvaluatedConfig ev1 = new EvaluatedConfig("key1", "val1");
    // The add must throw, so callers have to change a section through addConfig or addAll.
    section1.getConfigs().add(ev1);
  }
}

/*
 * Pins down how EnvironmentRedaction rewrites an environment map. Each added pattern is a regular
 * expression checked against keys and values: a key match replaces the whole value, a value match
 * replaces just the matched text, and a null replacement drops the entry. The tests also fix how a
 * repeated pattern and the order of rules are handled.
 */
package com.wellerix.cmf.security.components;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class EnvironmentRedactionTest {

  @Test
  public void testBasic() {
    EnvironmentRedaction er = new EnvironmentRedaction();
    er.add("password", "******");
    // A null replacement removes matches: SUPERPASS goes because of its key and test because of
    // its value "abcd PASS", taking the map from 7 entries to 5. Matching is case-sensitive, since
    // hellopassword survives this rule.
    er.add("PASS", null);
    // $1 keeps the captured property name, so only the text after '=' is masked.
    er.add("((key|trust)StorePassword)=([^ ])*", "$1=******");

    Map<String, String> env = new HashMap<>();
    env.put("hello", "world");
    env.put("happy", "fun ball");
    env.put("SUPERPASS", "123456");
    env.put("hellopassword","banana");
    env.put("test", "abcd PASS");
    env.put("other", "I like passwords");
    env.put("cmdline","words -DkeyStorePassword=foo more words");

    env = er.redact(env);
    assertEquals(5, env.size());
    assertEquals("world", env.get("hello"));
    assertEquals("fun ball", env.get("happy"));
    assertEquals("******", env.get("hellopassword"));
    assertEquals("I like ******s", env.get("other"));
    assertEquals("words -DkeyStorePassword=****** more words",
     env.get("cmdline"));
  }

  @Test
  public void testDup() {
    EnvironmentRedaction er = new EnvironmentRedaction();
    er.add("first", "bhlarg");
    // Re-adding the same pattern makes the later replacement the one used, for both key and value
    // matches.
    er.add("first", "real");

    Map<String, String> env = new HashMap<>();
    env.put("hello", "world");
    env.put("first", "word");
    env.put("argle", "words first words");

    env = er.redact(env);
    assertEquals(3, env.size());
    assertEquals("world", env.get("hello"));
    assertEquals("real", env.get("first"));
    assertEquals("words real words", env.get("argle"));
  }


  @Test
  public void testOrdering() {
    EnvironmentRedaction er = new EnvironmentRedaction();
    er.add("first", "bhlarg");
    er.add("irs", "haha");
    // Value rules chain in insertion order: "stairs first" becomes "stairs bhlarg", then "stahaha
    // bhlarg", then "stahaha bog". The key "first" keeps "bhlarg" even though "irs" matches the
    // key and "hlar" matches the new value, so a key match settles that entry.
    er.add("hlar", "o");

    Map<String, String> env = new HashMap<>();
    env.put("hello", "world");
    env.put("first", "second");
    env.put("yo", "stairs first");

    env = er.redact(env);
    assertEquals(3, env.size());
    assertEquals("world", env.get("hello"));
    assertEquals("bhlarg", env.get("first"));
    assertEquals("stahaha bog", env.get("yo"));
  }
}

/*
 * Checks how HostGroup condenses a list of host names into one summary string. Per the
 * expectations, names that differ only in one number share a bracketed range, different patterns
 * are joined with "; " in sorted order, and names with no matching siblings appear unchanged.
 * setUp rebuilds all six fixture lists before each test, so a test that mixes them cannot affect
 * another.
 */
package com.wellerix.server.web.common;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class HostGroupTest {

  private List<String> group1;
  private List<String> group2;
  private List<String> group3;
  private List<String> group4;
  private List<String> group5;
  private List<String> group6;

  /**
   * Half-open sequence: start is included and end is not, so range(1, 11) yields 1 through 10.
   */
  private List<Integer> range(int start, int end) {
    List<Integer> result = Lists.newArrayList();
    for (int i = start; i < end; ++i) {
      result.add(i);
    }
    return result;
  }

  @Before
  public void setUp() {
    group1 = Lists.newArrayList();
    group2 = Lists.newArrayList();
    group3 = Lists.newArrayList();
    group4 = Lists.newArrayList();
    group5 = Lists.newArrayList();
    group6 = Lists.newArrayList();
    for (int i : range(1, 11)) {
      group1.add("host-1-" + i + ".company.example");
    }
    for (int i : range(1, 11)) {
      group2.add("host-2-" + i + ".company.example");
    }
    for (int i : range(1, 11)) {
      group3.add("10.1.10." + i);
    }
    // Same prefix and suffix as group1 but numbers 21 to 30, leaving a gap after group1's 10.
    for (int i : range(21, 31)) {
      group4.add("host-1-" + i + ".company.example");
    }
    // Two single-host groups: one has no digits at all and one has a number with no neighbours.
    group5.add("host-no-number.company.example");
    group6.add("host-6.company.example");
  }

  @Test
  public void comboTest() {
    List<String> hostNames = Lists.newArrayList();
    hostNames.addAll(group1);
    hostNames.addAll(group2);
    hostNames.addAll(group3);
    hostNames.addAll(group4);
    hostNames.addAll(group5);
    hostNames.addAll(group6);

    HostGroup hostGroup = new HostGroup(hostNames);
    // The two separate host-1 runs are expected to merge into one bracket, "1-10, 21-30", while
    // the single hosts stay as plain names.
    assertEquals(
        "10.1.10.[1-10]; " +
        "host-1-[1-10, 21-30].company.example; " +
        "host-2-[1-10].company.example; " +
        "host-6.company.example; " +
        "host-no-number.company.example",
        hostGroup.toString());
  }

  @Test
  public void simpleTest() {
    HostGroup hostGroup = new HostGroup(group1);
    assertEquals("host-1-[1-10].company.example", hostGroup.toString());
    hostGroup = new HostGroup(group2);
    assertEquals("host-2-[1-10].company.example", hostGroup.toString());
  }

  @Test
  public void emptyTest() {
    HostGroup hostGroup = new HostGroup(Lists.<String>newArrayList());
    // An empty input list is expected to give an empty string.
    assertEquals("", hostGroup.toString());
  }
}

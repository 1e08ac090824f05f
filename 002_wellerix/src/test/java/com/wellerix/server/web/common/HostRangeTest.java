/*
 * Checks HostRange.findHostRanges, which turns host names into a list of ranges whose toString
 * brackets the varying number, such as "host[01-04].example.com". The cases cover gaps in a
 * sequence, differing suffixes, numbers of several lengths, dotted addresses with several numeric
 * parts, and leading zeros. Unlike HostGroup, every run without a gap is expected to be its own
 * HostRange entry.
 */
package com.wellerix.server.web.common;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class HostRangeTest {

  private List<String> group1;
  private List<String> group2;
  private List<String> group3;
  private List<String> group4;

  /**
   * Same half-open helper as in HostGroupTest, with end excluded.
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
    for (int i : range(1, 11)) {
      group1.add("host-1-" + i + ".company.example");
    }
    // Shares group1's pattern but starts at 21, so it must not join group1's run.
    for (int i : range(21, 31)) {
      group2.add("host-1-" + i + ".company.example");
    }
    for (int i : range(1, 11)) {
      group3.add("host-2-" + i + ".company.example");
    }
    for (int i : range(1, 11)) {
      group4.add("10.1.10." + i);
    }
  }

  @Test
  public void basicTest() {
    List<String> hostNames = ImmutableList.of("host01.example.com", "host02.example.com",
        "host03.example.com", "host04.example.com", "host06.example.com",
        "host01.example.org", "host02.example.org");
    List<HostRange> hostRanges =  HostRange.findHostRanges(hostNames);
    // host05 is absent, so host06 stands alone. The .org names form their own range even though
    // their numbers overlap the .com ones.
    assertEquals("[host[01-04].example.com, host06.example.com, host[01-02].example.org]",
        hostRanges.toString());
  }

  @Test
  public void testSomeLongNumber() {
    List<String> hostNames = ImmutableList.of(
        "host10000000000001.example.com",
        "host10000000000002.example.com");
    List<HostRange> hostRanges =  HostRange.findHostRanges(hostNames);
    // 14-digit numbers are still expected to combine into one bracketed range.
    assertEquals("[host[10000000000001-10000000000002].example.com]",
        hostRanges.toString());
  }
  
  @Test
  public void testVeryLongNumber() {
    List<String> hostNames = ImmutableList.of(
        "host100000000000000000000001.example.com",
        "host100000000000000000000002.example.com");
    List<HostRange> hostRanges =  HostRange.findHostRanges(hostNames);
    // With 27-digit numbers the two names are expected to stay separate, each printed in full.
    assertEquals("[host100000000000000000000001.example.com, host100000000000000000000002.example.com]",
        hostRanges.toString());
  }

  @Test
  public void singleHostRangeWithMultipleNumericParts() {
    List<HostRange> hostRanges = HostRange.findHostRanges(group4);
    // Only the last octet varies, so the bracket goes on that part and the earlier numbers stay
    // literal.
    assertEquals("10.1.10.[1-10]", hostRanges.get(0).toString());
  }

  @Test
  public void multipleHostRanges() {
    List<String> hostNames = Lists.newArrayList();
    hostNames.addAll(group1);
    hostNames.addAll(group2);
    hostNames.addAll(group3);
    hostNames.addAll(group4);
    List<HostRange> hostRanges = HostRange.findHostRanges(hostNames);
    // Index 0 is the dotted address. host-1 numbers 1 to 10 and 21 to 30 are expected as two
    // entries because of the gap between them.
    assertEquals("10.1.10.[1-10]", hostRanges.get(0).toString());
    assertEquals("host-1-[1-10].company.example", hostRanges.get(1).toString());
    assertEquals("host-1-[21-30].company.example", hostRanges.get(2).toString());
    assertEquals("host-2-[1-10].company.example", hostRanges.get(3).toString());
  }
  
  @Test
  public void examplesWithLeadingZeros() {
    List<String> hostNames = Lists.newArrayList();
    hostNames.add("st14d01ls-bd11250101");
    hostNames.add("st14d01ls-bd11250301");
    hostNames.add("st14d01ls-bd11250501");
    List<HostRange> hostRanges = HostRange.findHostRanges(hostNames);
    // The trailing numbers 11250101, 11250301 and 11250501 differ by 200, not 1, so each name is
    // expected to become its own entry.
    assertEquals(3, hostRanges.size());
    assertEquals("st14d01ls-bd11250101", hostRanges.get(0).toString());
  }
  
  @Test
  public void examplesWithLeadingZerosAndRange() {
    List<String> hostNames = Lists.newArrayList();
    hostNames.add("st14d01ls-bd0011250101");
    hostNames.add("st14d01ls-bd0011250102");
    hostNames.add("st14d01ls-bd0011250103");
    List<HostRange> hostRanges = HostRange.findHostRanges(hostNames);
    assertEquals(1, hostRanges.size());
    // The leading zeros are kept in both bounds, and the values 0011250101 to 0011250103 are
    // consecutive, so one range is expected.
    assertEquals("st14d01ls-bd[0011250101-0011250103]", hostRanges.get(0).toString());
  }
}

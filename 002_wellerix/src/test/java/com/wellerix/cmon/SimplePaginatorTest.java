/*
 * Exercises SimplePaginator over 100 strings, string0 to string99, using zero-indexed pages. A
 * short last page holds only the leftover elements. A request that covers none of the data throws
 * PageNotFoundException. The second constructor argument places the list at that absolute
 * position, so positions on a page are reduced by the offset before indexing the list.
 */
package com.wellerix.cmon;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class SimplePaginatorTest {

  static final String PREFIX = "string";
  /**
   * Shared by all tests and filled once in setUp; the tests only read it.
   */
  static final List<String> strings = new ArrayList<String>();
  static final int NUM_STRINGS = 100;

  @BeforeClass
  public static void setUp() {
    for (int i = 0; i < NUM_STRINGS; i++) {
      strings.add(PREFIX + i);
    }
  }

  @Test
  public void testBasicPagination() throws Paginator.PageNotFoundException {
    SimplePaginator<String> paginator = new SimplePaginator<String>(strings, 0);

    int count = 0;
    // Ten pages of ten cover all 100 strings. Because count carries on across pages, consecutive
    // pages must join with no gap or overlap.
    for (int j = 0; j < 10; j++) {
      Paginator.Page<String> page = paginator.getPage(j, 10);
      for (String s : page) {
        Assert.assertEquals(PREFIX + count++, s);
      }
    }
  }

  @Test
  public void testLastPageLeftovers() throws Paginator.PageNotFoundException {
    SimplePaginator<String> paginator = new SimplePaginator<String>(strings, 0);
    // Page 3 of size 30 starts at element 90, so only 10 strings remain, and the page reports 10
    // rather than 30.
    Paginator.Page<String> page = paginator.getPage(3, 30);

    Assert.assertEquals(10L, page.getPageSize());
  }

  @Test(expected = Paginator.PageNotFoundException.class)
  public void testPageOutOfRange() throws Paginator.PageNotFoundException {
    SimplePaginator<String> paginator = new SimplePaginator<String>(strings, 0);
    // Page 0 of size 100 already holds all elements, so page 1 would start at 100, past the end.
    paginator.getPage(1, 100);
  }

  @Test(expected = Paginator.PageNotFoundException.class)
  public void testPageOutOfRangeWithOffset() throws Paginator.PageNotFoundException {
    SimplePaginator<String> paginator = new SimplePaginator<String>(strings, 100);
    // With offset 100 the list occupies positions 100 to 199, so page 0 (positions 0 to 99)
    // contains none of it.
    paginator.getPage(0, 100);
  }


  @Test
  public void testPageWithOffset() throws Paginator.PageNotFoundException {
    SimplePaginator<String> paginator = new SimplePaginator<String>(strings, 50);
    // Page 1 of size 50 covers positions 50 to 99; subtracting the offset of 50 gives list indices
    // 0 to 49, so iteration starts at string0.
    Paginator.Page<String> page = paginator.getPage(1, 50);

    int count = 0;
    for (String s : page) {
      Assert.assertEquals(PREFIX + count++, s);
    }
  }

}

/*
 * Checks that BrowsePageModel turns a slash-separated path into breadcrumb links, one for the root
 * and one per segment.
 */
package com.wellerix.server.web.headlamp.hdfs;

import static org.junit.Assert.assertEquals;

import com.wellerix.server.web.common.Link;

import java.util.List;

import org.junit.Test;

public class BrowsePageModelTest {

  @Test
  public void testBreadcrumbLinks() {
    // Each link's URL is ?path= plus the prefix ending at that segment, so /abc/def gives /, /abc
    // and /abc/def.
    String path = "/abc/def";
    List<Link> links = BrowsePageModel.getBreadcrumbLinks(path);
    assertEquals(3, links.size());
    assertEquals("/", links.get(0).getText());
    assertEquals("?path=/", links.get(0).getUrl());
    assertEquals("abc", links.get(1).getText());
    assertEquals("?path=/abc", links.get(1).getUrl());
    assertEquals("def", links.get(2).getText());
    assertEquals("?path=/abc/def", links.get(2).getUrl());
  }
}

/*
 * Builds breadcrumb links for a file-browser path: a root link, then one link per path segment
 * whose target is the path up to and including that segment.
 */
package com.wellerix.server.web.headlamp.hdfs;

import com.wellerix.server.web.common.Link;
import com.google.common.collect.Lists;

import java.util.List;

public class BrowsePageModel
{
  static List<Link> getBreadcrumbLinks(String path)
  {
    List<Link> result = Lists.newLinkedList();

    // A relative path or an empty string yields no links; path must not be null.
    if (!path.startsWith("/"))
    {
      return result;
    }

    Link link = new Link("/", "?path=/");
    result.add(link);

    String[] dirs = path.split("/");
    String[] paths = new String[dirs.length];
    StringBuilder sb = new StringBuilder("/");

    // Example: "/a/b" splits into "", "a", "b". Index 0 is skipped, which gives the links a →
    // ?path=/a and b → ?path=/a/b. A trailing slash adds nothing, because split drops trailing
    // empty strings.
    for (int i = 1; i < dirs.length; i++)
    {
      sb.append(dirs[i]);
      paths[i] = sb.toString();

      sb.append("/");

      link = new Link(dirs[i], "?path=" + paths[i]);

      result.add(link);
    }

    return result;
  }
}

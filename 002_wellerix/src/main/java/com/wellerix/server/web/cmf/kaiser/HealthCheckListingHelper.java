/*
 * Lists the unique names of the health tests that apply to one major version or to the management
 * service, and prints them as a JSON array. getHealthCheckListing maps the version number to a
 * release and walks every test descriptor. It expands each descriptor's release scope into the
 * major releases that scope covers and collects the matching names. dumpHealthCheckListing
 * serializes the resulting set with indentation.
 */
package com.wellerix.server.web.cmf.kaiser;

import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseUtils;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.PrintStream;
import java.util.SortedSet;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class HealthCheckListingHelper {

  public static void dumpHealthCheckListing(long cdhVersion, PrintStream str) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);
    mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
    SortedSet<String> set = getHealthCheckListing(cdhVersion);
    mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    str.println(mapper.writeValueAsString(set));
  }

  public static SortedSet<String> getHealthCheckListing(long cdhVersion) {
    Release release = ReleaseUtils.getReleaseForMajorVersion(cdhVersion);
    // A TreeSet keeps the names sorted and drops duplicates, so the printed array has each name
    // once, in alphabetical order.
    SortedSet<String> checks = Sets.newTreeSet();
    for (HealthTestDescriptor d : AllTestDescriptors.getAll()) {
      // The scope is a range, so it is expanded into its major releases before the membership
      // tests below.
      ImmutableSet<Release> versionScope = ReleaseUtils.getMajorReleasesInRange(d
          .getReleaseScope());
      // Keep only checks scoped to this release or to the management service
      if (versionScope.contains(release) || versionScope.contains(CmReleases.MGMT)) {
        checks.add(d.getUniqueName());
      }
    }
    return checks;
  }

  public static void main(String[] args) throws Exception {
    // main lists the checks for major version 4.
    dumpHealthCheckListing(4L, System.out);
  }

}

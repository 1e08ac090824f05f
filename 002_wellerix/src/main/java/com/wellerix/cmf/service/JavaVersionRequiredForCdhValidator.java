package com.wellerix.cmf.service;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compare CDH version with java version
 * Validations:
 * 1. Wrong if java version installed doesn't support required java versions for CDH version or there is no java
 * installed.
 */
public class JavaVersionRequiredForCdhValidator extends AbstractValidator {


  public JavaVersionRequiredForCdhValidator() {
    super(true, "java_version_required_for_cdh_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    if (context.getLevel() != com.wellerix.cmf.model.Enums.ConfigScope.HOST) {
      return Collections.emptyList();
    }
    Validation v = null;
    long cdhVersion = 0;
    DbHostHeartbeat heartbeat;
    List<ComponentInfo> componentInfoList;
    DbHost host = context.getHost();
    heartbeat = host.getHeartbeat();
    // Without a heartbeat or host status nothing is known about the host yet, so no validation is
    // produced.
    if (heartbeat == null || heartbeat.getHostStatus() == null) {
      return Collections.emptyList();
    } else {
      componentInfoList = host.getHeartbeat().getActiveComponentInfo();
      // component list is empty, probably java versions are not reported yet on agent side.
      if (componentInfoList.isEmpty()) {
        return Collections.emptyList();
      }
      // Version 0 means the host's CDH version is not known, and it would have no entry in the
      // required-version map.
      cdhVersion = heartbeat.getHostCDHVersion().getVersion();
      if (cdhVersion == 0) {
        return Collections.emptyList();
      }
    }
    TreeSet<Double> installedJavaVersions = new TreeSet<>();
    // The copy makes duplicate component entries collapse before versions are collected.
    for (ComponentInfo info : ImmutableSet.copyOf(componentInfoList)) {
      if ("java6".equals(info.getName()) || "java7".equals(info.getName()) || "java8".equals(info.getName())
          || "java11".equals(info.getName())) {
        String javaMajorVersionOnHost = getJavaMajorVersion(info.getComponentVersion());
        // null means the version string could not be parsed.
        if (javaMajorVersionOnHost != null) {
          // The value is "major.minor" as a double, for example "1.8.0_25" becomes 1.8 and
          // "11.0.15" becomes 11.0.
          installedJavaVersions.add(Double.valueOf(javaMajorVersionOnHost));
        }
      }
    }

    if (installedJavaVersions.isEmpty()) {
      return Collections.singleton(Validation.error(context,
          MessageWithArgs.of("message.java.version.not.installed")));
    }
    // The installed span runs from the lowest to the highest version, for example [1.7, 11.0] when
    // 1.7 and 11 are both present.
    Range<Double> installedJaveVersionRange = Range.closed(installedJavaVersions.first(), installedJavaVersions.last());
    // Check whether the installed java versions overlap the range required for the CDH version.
    if (CDHResources.requiredJavaVersionForCdh.get(cdhVersion).isConnected(installedJaveVersionRange)) {
      boolean findOneRequiredVersion = false;
      // The ranges may overlap without any installed version lying inside, so check each version.
      for (Double version : installedJavaVersions) {
        if (CDHResources.requiredJavaVersionForCdh.get(cdhVersion).contains(version)) {
          v = Validation.check(context,
              MessageWithArgs.of("message.java.version.requirement.check",
                  String.valueOf(cdhVersion))
          );
          findOneRequiredVersion = true;
          break;
        }
      }
      if (!findOneRequiredVersion) {
        v = Validation.error(context,
            MessageWithArgs.of("message.all.installed.java.version.violation",
                String.valueOf(cdhVersion))
        );
      }
    } else {
      Double minRequiredJavaVersion = CDHResources.requiredJavaVersionForCdh.get(cdhVersion).lowerEndpoint();
      Double maxRequiredJavaVersion = CDHResources.requiredJavaVersionForCdh.get(cdhVersion).upperEndpoint();
      // When there is no overlap, the newest install is either below the minimum (an error) or all
      // installs are above the maximum (only a warning).
      if (installedJavaVersions.last() < minRequiredJavaVersion) {
        v = Validation.error(context,
            MessageWithArgs.of("message.min.java.version.requirement.violation",
                String.valueOf(cdhVersion), minRequiredJavaVersion.toString())
        );
      } else {
        v = Validation.warning(context,
            MessageWithArgs.of("message.max.java.version.requirement.violation",
                String.valueOf(cdhVersion), maxRequiredJavaVersion.toString())
        );
      }

    }
    return Collections.singleton(v);
  }

  /**
   * Get java version in string type with only major and minor.
   *
   * @param javaComponentInfo java component string
   * @return java version major and minor, or null if the version string does not match.
   */
  private String getJavaMajorVersion(String javaComponentInfo) {
    Matcher versionMatcher = getJavaVersionMatcher(javaComponentInfo);
    String result = null;

    // Following example maybe useful unserstanding get java major version.
    //java version "1.7.0_67"
    //Java(TM) SE Runtime Environment (build 1.7.0_67-b01)
    //Java HotSpot(TM) 64-Bit Server VM (build 24.65-b04, mixed mode)

    // Group 1: 1
    // Group 2: .7
    // Group 3: 7
    // Group 4: .0
    // Group 5: 0
    // Group 6: _67
    // Group 7: 67

    // java version "1.8.0_25"
    // Java(TM) SE Runtime Environment (build 1.8.0_25-b17)
    // Java HotSpot(TM) 64-Bit Server VM (build 25.25-b02, mixed mode)

    // java version "11.0.15" 2022-04-19 LTS
    // Java(TM) SE Runtime Environment 18.9 (build 11.0.15+9-LTS-242)
    // Java HotSpot(TM) 64-Bit Server VM 18.9 (build 11.0.15+9-LTS-242, mixed mode

    // Group 1: 11
    // Group 2: .0
    // Group 3: 0
    // Group 4: .15
    // Group 5: 15
    // Group 6: null
    // Group 7: null

    // java version "17.0.3" 2022-04-19 LTS
    // Java(TM) SE Runtime Environment 22.10 (build 17.0.3+10-LTS-258)
    // Java HotSpot(TM) 64-Bit Server VM 22.10 (build 17.0.3+10-LTS-258, mixed mode, sharing)

    // Group 1: 17
    // Group 2: .0
    // Group 3: 0
    // Group 4: .3
    // Group 5: 3
    // Group 6: null
    // Group 7: null

    String nextGroupStr;
    if (versionMatcher.matches()) {
      // Group 2 is the optional ".minor"; when it is absent the minor version becomes 0, so "11"
      // gives "11.0".
      nextGroupStr = versionMatcher.group(2);
      // A version with only a major number gets minor version 0, so that the minor version is
      // consistently present.
      if (nextGroupStr == null || nextGroupStr.isEmpty()) {
        nextGroupStr = "0";
      } else {
        nextGroupStr = versionMatcher.group(3);
      }

      result = versionMatcher.group(1) + "." + nextGroupStr;
    }
    return result;
  }

  /**
   * Get java version matcher for java version "1.7.0_67". For list of group mapping.
   *
   * @param javaComponentInfo java component version info
   * @return Matcher of java version for 7, 8 and 11.
   */
  private Matcher getJavaVersionMatcher(String javaComponentInfo) {
    // The version must follow a double quote; input with no quote followed by digits does not
    // match and yields null.
    Pattern versionPattern = Pattern.compile("" +
        // Matches double quote
        ".*\"" +
        // java major version.
        "(\\d+)" +
        // java minor version.
        "(\\.(\\d+))?" +
        // java patch version.
        "(\\.(\\d+))?" +
        // java update number.
        "(_(\\d+))?" +
        // Matches anything
        ".*", Pattern.DOTALL);

    return versionPattern.matcher(javaComponentInfo);
  }
}

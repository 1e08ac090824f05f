/*
 * Tests the validation rules of NameserviceInfoBase: isValid as an overall verdict, validate for
 * single rules on the name and mount points, and validateAgainst for name and mount point clashes
 * with other nameservices. Expected errors are built with I18n.t from the same message keys and
 * arguments, so a test passes only if the error list contains exactly that text.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.server.web.common.I18n;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NameserviceInfoBaseTest {

  @Test
  public void testIsValid() {
    NameserviceInfoBase nsi = new NameserviceInfoBase();
    // A hyphen in the name is accepted, together with mount points that start with a slash and do
    // not end with one.
    nsi.setName("abcd-efg");
    nsi.setMountPoints(Arrays.asList("/usr", "/home"));
    assertTrue(nsi.isValid());
  }

  @Test
  public void testNotValid() {
    NameserviceInfoBase nsi = new NameserviceInfoBase();
    // A space in the name is enough to make isValid false.
    nsi.setName("abc invalid");
    nsi.setMountPoints(Arrays.asList("/usr", "/home"));
    assertFalse(nsi.isValid());
  }

  @Test
  public void testInvalidNameNonAlphanumeric() {
    NameserviceInfoBase nsi = new NameserviceInfoBase();
    nsi.setName("abc invalid");
    nsi.setMountPoints(Arrays.asList("/"));

    List<String> errors = nsi.validate();
    String error = I18n.t("message.hdfs.nameservice.invalidName");

    assertTrue(errors.contains(error));
  }

  @Test
  public void testInvalidNameWithUnderscore() {
    NameserviceInfoBase nsi = new NameserviceInfoBase();
    nsi.setName("abc_invalid");
    nsi.setMountPoints(Arrays.asList("/"));

    List<String> errors = nsi.validate();
    // An underscore gets its own message, and the message takes the rejected character as an
    // argument.
    String error =
        I18n.t("message.hdfs.nameservice.charNotAllowed", "_");

    assertTrue(errors.contains(error));
  }

  @Test
  public void testEmptyName() {
    NameserviceInfoBase nsi = new NameserviceInfoBase();
    // An empty name gives the "not specified" error, not the invalid-name error.
    nsi.setName("");
    nsi.setMountPoints(Arrays.asList("/"));

    List<String> errors = nsi.validate();
    String error = I18n.t("message.hdfs.nameservice.nameNotSpecified");

    assertTrue(errors.contains(error));
  }

  @Test
  public void testEmptyMountPoint() {
    NameserviceInfoBase nsi = new NameserviceInfoBase();
    nsi.setName("abc");
    // An empty mount point string counts as a missing mount point.
    nsi.setMountPoints(Arrays.asList(""));

    List<String> errors = nsi.validate();
    String error = I18n.t("message.hdfs.nameservice.mountPointNotSpecified");

    assertTrue(errors.contains(error));
  }

  @Test
  public void testInvalidMountPoints() {
    NameserviceInfoBase nsi = new NameserviceInfoBase();
    nsi.setName("abc");
    // "user" has no leading slash.
    nsi.setMountPoints(Arrays.asList("user"));

    List<String> errors = nsi.validate();
    String error = I18n.t("message.hdfs.nameservice.mountPointMustStartWithSlash");

    assertTrue(errors.contains(error));
  }

  @Test
  public void testInvalidMountPoints2() {
    NameserviceInfoBase nsi = new NameserviceInfoBase();
    nsi.setName("abc");
    // A trailing slash is rejected, even though the path starts with a slash.
    nsi.setMountPoints(Arrays.asList("/user/"));

    List<String> errors = nsi.validate();
    String error = I18n.t("message.hdfs.nameservice.mountPointMustNotEndWithSlash");

    assertTrue(errors.contains(error));
  }

  @Test
  public void testDuplicateName() {
    NameserviceInfoBase nsi = new NameserviceInfoBase();
    nsi.setName("abc");
    nsi.setMountPoints(Arrays.asList("/user"));

    NameserviceInfoBase other = new NameserviceInfoBase();
    other.setName("abc");
    other.setMountPoints(Arrays.asList("/user2"));

    // The names match and the mount points differ, so the error is expected to carry the clashing
    // name.
    List<String> errors = nsi.validateAgainst(Arrays.asList(other));
    String error = I18n.t("message.hdfs.nameservice.nameserviceAlreadyExists", nsi.getName());
    assertTrue(errors.contains(error));
  }

  @Test
  public void testDuplicateMountPoint() {
    NameserviceInfoBase nsi = new NameserviceInfoBase();
    nsi.setName("abc");
    nsi.setMountPoints(Arrays.asList("/user"));

    NameserviceInfoBase other = new NameserviceInfoBase();
    other.setName("abc2");
    other.setMountPoints(Arrays.asList("/user"));

    // The names differ and "/user" is shared, so the error is expected to carry the mount point.
    List<String> errors = nsi.validateAgainst(Arrays.asList(other));
    String error = I18n.t("message.hdfs.nameservice.mountPointAlreadyExists", "/user");
    assertTrue(errors.contains(error));
  }

}

/*
 * Checks how CommandLineOptionsConfiguration parses short options written as "-x=value": the
 * script import, the template directory, the license file and the hard-stop flag. When -l is
 * absent, the license path still ends in license.txt, while the other options stay null unless
 * given.
 */
package com.wellerix.server.cmf;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class CommandLineOptionsConfigurationTest {

  private CommandLineOptionsConfiguration commandOptions;

  @Test(expected=NullPointerException.class)
  public void testConstructionWithNullArgs() throws Exception {
    // A null argument array must throw NullPointerException.
    new CommandLineOptionsConfiguration(null);
  }

  @Test
  public void testParseArgumentsNoLicenseFile() throws Exception {
    String[] args = { "-i=myScript", "-d=jamonDir" };
    commandOptions = new CommandLineOptionsConfiguration(args);

    Assert.assertEquals("myScript", commandOptions.getCliImport());
    Assert.assertEquals("jamonDir", commandOptions.getTemplateSourceDirectory());
    // With no -l given, the license file is still non-null and its path ends with license.txt.
    Assert.assertTrue(commandOptions.getLicenseFile().getPath().endsWith("license.txt"));
  }

  @Test
  public void testParseArgumentsOnlyLicenseFile() throws Exception {
    String[] args = { "-l=myFileName" };
    commandOptions = new CommandLineOptionsConfiguration(args);
    Assert.assertNotNull(commandOptions.getLicenseFile());

    // The -l value is used as the path exactly as given, and the options that were not passed read
    // as null.
    Assert.assertEquals("myFileName", commandOptions.getLicenseFile().getPath());
    Assert.assertNull(commandOptions.getCliImport());
    Assert.assertNull(commandOptions.getTemplateSourceDirectory());
  }

  @Test
  public void testParseArgumentsHardStopCommands() throws Exception {
    // -hsc takes no value, and its presence alone turns the flag on.
    String[] args = { "-hsc" };
    commandOptions = new CommandLineOptionsConfiguration(args);
    Assert.assertTrue(commandOptions.isHardStopCommands());
  }
}

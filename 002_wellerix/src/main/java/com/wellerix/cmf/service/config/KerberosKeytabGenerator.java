package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.csd.components.DependencyExtensionHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;

/**
 * Generates the role specific keytab file for the specified role
 * The appropriate keytab file is pulled from the DB, modified to have only the proper principals, and provided back as a part of the config file
 * The generator may be set up with optional sets of configuration evaluators to limit the set of allowed principals.
 */
public class KerberosKeytabGenerator extends AbstractConfigFileGenerator {

  /**
   * Null means no filtering: the merged keytab is passed through with every principal it holds.
   */
  private final ImmutableList<? extends GenericConfigEvaluator> evaluators;

  public KerberosKeytabGenerator(String fileName) {
    this(fileName, null);
  }

  /**
   * Creates a new KerberosKeytabGenerator with the given set of allowable principals (to strip extraneous ones out).
   */
  public KerberosKeytabGenerator(String fileName, ImmutableList<? extends GenericConfigEvaluator> evaluators) {
    super(fileName);
    this.evaluators = evaluators;
  }

  /**
   * Returns the set of allowed principals evaluated from the configured evaluators,
   * or null if no evaluators were given.
   */
  public ImmutableSet<String> getAllowedPrincipals(ConfigEvaluationContext context) {
    if (this.evaluators == null) {
      return null;
    }

    Set<String> result = new HashSet<String>();

    // Evaluators that yield null or an empty string add nothing, so an empty result set filters
    // out every entry and generation is skipped.
    for (GenericConfigEvaluator evaluator : evaluators) {
      String princ = DependencyExtensionHelper.evaluateInline(evaluator, context);
      if (!StringUtils.isEmpty(princ)) {
        result.add(princ);
      }
    }
    return ImmutableSet.copyOf(result);
  }

  /**
   * Writes the binary keytab content held by the config file to the output stream.
   * @param file ConfigFile holding the evaluated configs.
   * @param os the output stream to write the keytab to.
   * @param skipSensitive not used in this implementation.
   */
  @Override
  public void generate(ConfigFile file, OutputStream os, boolean skipSensitive)
          throws ConfigGenException {

    // The file built by generateConfigFileImpl holds zero or one config, so at most one keytab is
    // written; more would concatenate keytabs into an unreadable stream.
    Preconditions.checkState(file.getConfigs().size() <= 1);

    for (EvaluatedConfig ec : file.getConfigs()) {
      if (ec.isConcealed()) {
        // Concealed properties are not exposed externally.
        continue;
      }

      // There is one binary config, and output it.
      Preconditions.checkState(ec.isBinary());

      try {
        os.write(ec.getBytes());
      } catch (IOException e) {
        throw new ConfigGenException(String.format(
              "Unable to generate config file %s.", getOutputFileName()), e);
      }
    }
  }

  @Override
  protected ConfigFile generateConfigFileImpl(ConfigEvaluationContext context)
    throws ConfigGenException, SkippedConfigGenerationException {
    // Keytabs belong to roles, so only role or role config group scope is accepted.
    Preconditions.checkArgument(
        Enums.ConfigScope.ROLE.equals(context.getScope()) ||
        Enums.ConfigScope.ROLE_CONFIG_GROUP.equals(context.getScope()));
    DbRole role = context.getRole();

    SimpleConfigFile file = new SimpleConfigFile(getOutputFileName());
    byte [] originalKeytabData = role == null ? null : role.getMergedKeytab();
    // With no role or no merged keytab, an empty file is returned instead of skipping generation.
    if (role == null || originalKeytabData == null) {
      return file;
    }

    // We need to modify the contents of the keytab file to only contain relevant princs
    byte [] filteredKeyTab = filterPrincipals(originalKeytabData, getAllowedPrincipals(context));
    // A null result means no allowed principal had a usable key; skipping avoids shipping an empty
    // keytab.
    if (filteredKeyTab == null) {
      throw new SkippedConfigGenerationException("Keytab file without any keytab entries.");
    }

    file.addConfig(new EvaluatedConfig(filteredKeyTab));
    return file;
  }

  /**
   * Removes principals from the given keytab that are not mentioned in allowedPrincipals.
   * Returns the original data if allowedPrincipals is null, and null if no entries remain.
   *
   * TODO: this uses internals of kerby, it would be nice to encapsulate it better somehow
   */
  private byte[] filterPrincipals(byte[] originalKeytabData, ImmutableSet<String> allowedPrincipals) throws ConfigGenException {
    Preconditions.checkNotNull(originalKeytabData);
    // No evaluators means no restriction, so the original bytes are returned unchanged, not a
    // reparsed copy.
    if (allowedPrincipals == null) {
      return originalKeytabData;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ByteArrayInputStream bais = new ByteArrayInputStream(originalKeytabData);

    try {

      Keytab sourceKeytab = new Keytab();
      sourceKeytab.load(bais);
      Keytab destKeytab = new Keytab();

      List<KeytabEntry> entriesNeeded = new ArrayList<KeytabEntry>();


      for (PrincipalName name : sourceKeytab.getPrincipals()) {
        // Only the first name component is compared, so an allowed value must match that component
        // alone, not the whole principal with instance and realm.
        String princName = name.getNameStrings().get(0);
        if (allowedPrincipals.contains(princName)) {
          for (KeytabEntry entry : sourceKeytab.getKeytabEntries(name)) {
            // Entries without key material are dropped; if every entry of every allowed principal
            // lacks a key, the result is null.
            if (entry.getKey() != null) {
              // if key is not null, add to the list of keytabentries that we care abt
              entriesNeeded.add(entry);
            }
          }
        }
      }

      if (entriesNeeded.isEmpty()) {
        // if there were no entries left, we can't really make a keytab file
        return null;
      }

      destKeytab.addKeytabEntries(entriesNeeded);

      destKeytab.store(baos);
      baos.flush();
      return baos.toByteArray();
    } catch (Exception e) {
      throw new ConfigGenException(
            String.format("Failed to filter principals from keytab file. Unable to generate config file %s.", getOutputFileName()), e);
    } finally {
      try {
        bais.close();
        baos.close();
      } catch (IOException e) {
        // Ignore
      }
    }
  }

  /**
   * @return true if the given keytab file is considered empty.
   */
  public static boolean isKeytabEmpty(byte[] data) {
    // A null array throws here, before the try, instead of returning false.
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    try {
      Keytab keytab = new Keytab();
      keytab.load(bais);
      return keytab.getPrincipals().size() == 0;
    } catch (Exception e) {
      // Data that cannot be parsed counts as not empty.
      return false;
    } finally {
      try {
        bais.close();
      } catch (IOException e) {
        // Ignore
      }
    }
  }

  /**
   * @return true if two keytab files contain same content.
   */
  public static boolean isKeytabContentEqual(byte[] keyTabA, byte[] keyTabB) {
    ByteArrayInputStream aStream = new ByteArrayInputStream(keyTabA);
    ByteArrayInputStream bStream = new ByteArrayInputStream(keyTabB);
    try {
      Keytab aKeytab = new Keytab();
      aKeytab.load(aStream);
      Keytab bKeytab = new Keytab();
      bKeytab.load(bStream);
      List<PrincipalName> aPrincipals = aKeytab.getPrincipals();
      List<PrincipalName> bPrincipals = bKeytab.getPrincipals();
      // Same size plus containsAll treats the principals as sets; lists with repeated names could
      // still compare equal when their counts differ.
      if (aPrincipals.size() != bPrincipals.size()) {
        return false;
      }
      if (!aPrincipals.containsAll(bPrincipals)) {
        return false;
      }
      // Entries are compared per principal with the same size and containsAll rule, so entry order
      // does not matter.
      for (PrincipalName princ : aPrincipals) {
        List<KeytabEntry> aKeytabEntries = aKeytab.getKeytabEntries(princ);
        List<KeytabEntry> bKeytabEntries = bKeytab.getKeytabEntries(princ);
        if (aKeytabEntries.size() != bKeytabEntries.size()) {
          return false;
        }
        if (!aKeytabEntries.containsAll(bKeytabEntries)) {
          return false;
        }
      }
      return true;
    } catch (Exception e) {
      // Any parse failure in either keytab makes the pair unequal.
      return false;
    } finally {
      try {
        aStream.close();
        bStream.close();
      } catch (IOException e) {
        // Ignore
      }
    }
  }
}

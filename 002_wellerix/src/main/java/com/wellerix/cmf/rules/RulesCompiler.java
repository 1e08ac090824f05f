/*
 * Rebuilds a serialized Drools knowledge base from the .drl and .drt files under
 * src/main/resources/com/wellerix/cmf/rules, but only when one of them, or that directory itself,
 * is newer than the existing output. The output directory comes from the single command-line
 * argument or from an outputDir property in .settings/<class name>.prefs. Plain rule files are
 * batched as DRL resources, while RoleAssignment.drt is expanded against
 * ClusterAssignments.CLUSTERS and added as generated text. A compile error aborts before anything
 * is written.
 */
package com.wellerix.cmf.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.CompositeKnowledgeBuilder;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderConfiguration;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;
import org.drools.template.ObjectDataCompiler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A command-line application to compile the rules into a serialized
 * KnowledgeBase.
 */
public class RulesCompiler {

  /**
   * File name of the serialized knowledge base inside the package-mirroring output directory.
   */
  public static final String KBASE = "KBASE";

  private static final Logger LOG = LoggerFactory.getLogger(RulesCompiler.class);
  private static final String PACKAGE_NAME =
      RulesCompiler.class.getPackage().getName();

  public static void main(String[] args) throws IOException {
    String dir = null;
    // Only exactly one argument is taken as the directory; zero or several arguments fall back to
    // the preferences file.
    if (args.length == 1) {
      dir = args[0];
      LOG.info("Got output directory on the command line: {}", dir);
    } else {
      // Try to read the output directory from the preferences file
      File propFile = new File(".settings", RulesCompiler.class.getName() + ".prefs");
      // Only FileNotFoundException is caught, so other I/O errors propagate out of main; a file
      // without an outputDir key leaves dir null.
      try {
        InputStreamReader reader = new InputStreamReader(
            new FileInputStream(propFile),
            "UTF-8");
        Properties props = new Properties();
        props.load(reader);
        reader.close();
        dir = props.getProperty("outputDir");
        LOG.info("Got output directory from preferences file: {}", dir);
      } catch (FileNotFoundException e) {
        LOG.info("Preferences file not found: {}", e.getMessage());
      }

      // Reached when neither the argument nor the preferences file supplied a directory; the
      // process exits with status 1.
      if (dir == null) {
        LOG.error("Usage: RulesCompiler [output directory]");
        System.exit(1);
      }
    }

    // The knowledge base is written under the output directory in a subpath mirroring this class's
    // package, e.g. "out" becomes "out/com/wellerix/cmf/rules/KBASE".
    File outputDir = new File(dir, PACKAGE_NAME.replace('.', '/'));
    File output = new File(outputDir, KBASE);

    LOG.info("Looking for existing knowledge base at {}", output);
    // File.lastModified returns 0 for a missing file, so with no existing knowledge base every
    // rules file counts as newer and a rebuild follows.
    long kbaseLastModTime = output.lastModified();

    File parent = new File("src/main/resources/com/wellerix/cmf/rules");
    List<File> drls = Lists.newArrayList(FileUtils.listFiles(parent, new String[] { "drl", "drt" }, true));
    // Sorting by path gives a fixed order in which the DRL resources are added to the batch.
    Collections.sort(drls);
    // Collections.max throws NoSuchElementException if no rules files were found.
    File latest = Collections.max(drls, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
    // Checking the directory's own time as well catches deletions or renames, which change the
    // directory but not any remaining file.
    if (latest.lastModified() <= kbaseLastModTime &&
        parent.lastModified() <= kbaseLastModTime) {
      LOG.info("All rules files are older than knowledge base, nothing to do.");
      System.exit(0);
    }

    LOG.info("Knowledge base is stale, rebuilding.");

    // Registers custom accumulate functions under the names longsum and longmin so the rules can
    // use them in accumulate clauses.
    KnowledgeBuilderConfiguration conf = KnowledgeBuilderFactory.newKnowledgeBuilderConfiguration();
    conf.setProperty("drools.accumulate.function.longsum",
        "com.wellerix.cmf.rules.LongSumAccumulateFunction");
    conf.setProperty("drools.accumulate.function.longmin",
        "com.wellerix.cmf.rules.LongMinAccumulateFunction");
    KnowledgeBuilder kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder(conf);
    File roleAssignmentTemplateFile = null;
    // An explicit iterator allows removing the template during traversal without a
    // ConcurrentModificationException; the template must not reach the DRL batch, which expects
    // plain rules.
    Iterator<File> iter = drls.iterator();
    while (iter.hasNext()) {
      File drl = iter.next();
      LOG.info("Considering file {}", drl.getName());
      if (drl.getName().equals("RoleAssignment.drt")) {
        roleAssignmentTemplateFile = drl;
        iter.remove();
      }
    }
    // Fails with NullPointerException when RoleAssignment.drt is absent, since the template step
    // below needs it.
    Preconditions.checkNotNull(roleAssignmentTemplateFile);
    CompositeKnowledgeBuilder ckb = kbuilder.batch().type(ResourceType.DRL);
    for (File drl : drls) {
      ckb.add(ResourceFactory.newFileResource(drl));
    }

    LOG.info("Compiling templates.");
    ObjectDataCompiler converter = new ObjectDataCompiler();
    // ObjectDataCompiler expands the template once per object in the collection, producing DRL
    // source text.
    String compiledTemplate = converter.compile(ClusterAssignments.CLUSTERS,
        new FileInputStream(roleAssignmentTemplateFile));
    ckb.add(ResourceFactory.newReaderResource(new StringReader(compiledTemplate)));

    LOG.info("Compiling rules.");
    // Compile problems are collected in kbuilder rather than thrown, hence the explicit check.
    ckb.build();
    if (kbuilder.hasErrors()) {
      LOG.error(kbuilder.getErrors().toString());
      throw new RuntimeException("Unable to compile rules.");
    }

    LOG.info("Building knowledge base.");
    KnowledgeBase kbase = KnowledgeBaseFactory.newKnowledgeBase();
    kbase.addKnowledgePackages(kbuilder.getKnowledgePackages());

    LOG.info("Writing serialized knowledge base to {}.", output);
    // The output directory must already exist; otherwise FileOutputStream throws
    // FileNotFoundException.
    ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(output));
    oos.writeObject(kbase);
    oos.close();
  }
}

/*
 * Runs a chosen set of inspections on the local host. It parses the arguments, loads the JSON
 * input, seeds the output from that input, runs each inspection's run step, then prints the output
 * JSON and writes it to the output file. The steps must happen in this order because each one uses
 * fields the previous step set. Failures exit with distinct codes: 1 for bad usage, 2 for an
 * unreadable input file and 3 for an unwritable output file.
 */
package com.wellerix.cmf.inspector;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A program that takes input data through a json file, performs a
 * local inspection, and writes a json file containing information that reports
 * whether the inspected system has a good configuration.
 */
public class Inspector {

  private static final Logger LOG = LoggerFactory.getLogger(Inspector.class);
  private InspectorInput input;
  private InspectorOutput output = new InspectorOutput();
  private File inputFile;
  private File outputFile;
  private Inspection.Inspections inspections;
  private String[] args;

  public Inspector(String[] args) {
    this.args = args;
  }

  public static void main(String[] args) {
    Inspector inspector = new Inspector(args);
    inspector.run();
  }

  private void run() {
    parseArgs();
    readInput(inputFile);
    output.initializeFromInput(input);
    runInspections();
    String out = InspectorSerialization.INSTANCE.toJson(output);
    // The JSON is printed before the write, so it still appears if writing the file fails.
    System.out.println(out);
    try {
      Files.write(out, outputFile, Charsets.UTF_8);
    } catch (IOException e) {
      System.err.println(String.format("Could not write file: %s", outputFile));
      LOG.error("Could not write file: {}", outputFile, e);
      System.exit(3);
    }
  }

  private void runInspections() {
    for (Inspection i : inspections.getInspections()) {
      // The catch for each inspection records the exception text in the output and continues, so
      // one failing inspection does not stop the others.
      try {
        LOG.info("Running inspection: {}", i);
        i.run(input, output);
      } catch (Exception e) {
        output.runExceptions.add(e.toString());
        LOG.error("Error running inspection {}", i, e);
      }
    }
  }

  void readInput(File inputFile) {
    String json;
    try {
      json = Files.toString(inputFile, Charsets.UTF_8);
    } catch (IOException e) {
      System.err.println(String.format("Could not open file: %s", inputFile));
      LOG.error("Could not open file: {}", inputFile, e);
      System.exit(2);
      // Never reached once exit runs, but it lets json count as definitely assigned under Java's
      // rules.
      return;
    }
    this.input = InspectorSerialization.INSTANCE.toInspectorInput(json);
  }

  private void parseArgs() {
    // With two arguments DEFAULT is used. A third argument must exactly match an enum constant
    // name such as "SECURITY"; otherwise valueOf throws IllegalArgumentException and the run
    // stops.
    if (args.length < 2 || args.length > 3) {
      System.err.println(String.format("Usage: %s <input_file> <output_file> [inspection list name]",
          Inspector.class.getCanonicalName()));
      System.exit(1);
    }
    String inputFileName = args[0];
    inputFile = new File(inputFileName);
    String outputFileName = args[1];
    outputFile = new File(outputFileName);
    this.inspections = Inspection.Inspections.DEFAULT;
    if (args.length == 3) {
      this.inspections = Inspection.Inspections.valueOf(args[2]);
    }
  }
}

/*
 * Feeds bytes through a connected pipe into a LineAccumulator, calls accumulate after each write,
 * and checks the completed lines. getLines(n) is expected to return only lines after the first n,
 * while getLines() returns all of them. Lines keep their trailing newline, and a partial line is
 * held back until its newline arrives.
 */
package com.wellerix.server.cmf;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * A test for line accumulation.
 */
public class LineAccumulatorTest {

  @Test
  public void testLineAccumulation() throws IOException {
    PipedInputStream in = new PipedInputStream();
    PipedOutputStream out = new PipedOutputStream();
    LineAccumulator acc = new LineAccumulator();
    // Holds every completed line so far; its size is the offset that makes each getLines call
    // return only the new lines.
    List<String> referenceLines = Lists.newLinkedList();

    // The pipe is connected before the first write, since writing on an unconnected pipe throws
    // IOException.
    in.connect(out);
    acc.setInputStream(in);

    // Test single partial line
    String partOne = "This is a";
    // One thread both writes and reads, which works only because each write fits in the pipe's
    // buffer.
    out.write(partOne.getBytes());
    acc.accumulate();
    List<String> lines = acc.getLines(referenceLines.size());
    // No newline has arrived yet, so no line is complete.
    Assert.assertEquals(0, lines.size());

    // Finish the line
    String partTwo = "test line\n";
    out.write(partTwo.getBytes());
    acc.accumulate();
    lines = acc.getLines(referenceLines.size());
    Assert.assertEquals(1, lines.size());
    // Both reads join into one line: "This is a" + "test line\n".
    Assert.assertEquals(partOne + partTwo, lines.get(0));
    referenceLines.add(partOne + partTwo);

    // Write a whole new line
    String line = "Here is another test line\n";
    out.write(line.getBytes());
    acc.accumulate();
    lines = acc.getLines(referenceLines.size());
    Assert.assertEquals(1, lines.size());
    Assert.assertEquals(line, lines.get(0));
    referenceLines.add(line);

    // Write two new lines in one string
    String twoLines = "Two lines\nOne string\n";
    out.write(twoLines.getBytes());
    acc.accumulate();
    lines = acc.getLines(referenceLines.size());
    Assert.assertEquals(2, lines.size());
    // The byte is widened to its character code, so lineOne is "Two lines\n" and lineTwo is "One
    // string\n".
    String lineOne =
        twoLines.substring(0, twoLines.indexOf((byte) '\n') + 1);
    String lineTwo = twoLines.substring(twoLines.indexOf((byte) '\n') + 1);
    Assert.assertEquals(lineOne, lines.get(0));
    Assert.assertEquals(lineTwo, lines.get(1));
    referenceLines.add(lineOne);
    referenceLines.add(lineTwo);

    // Write empty data and try to get a new line
    String empty = "";
    // Writing zero bytes adds nothing, and accumulate must still return without a line.
    out.write(empty.getBytes());
    acc.accumulate();
    lines = acc.getLines(referenceLines.size());
    Assert.assertEquals(0, lines.size());

    // Write a lone line terminator
    String endline = "\n";
    out.write(endline.getBytes());
    acc.accumulate();
    lines = acc.getLines(referenceLines.size());
    Assert.assertEquals(1, lines.size());
    // A lone newline counts as a line of its own.
    Assert.assertEquals(endline, lines.get(0));
    referenceLines.add(endline);

    lines = acc.getLines();
    // Checking containment both ways compares the two lists as sets, ignoring order and
    // duplicates.
    Assert.assertTrue(lines.containsAll(referenceLines));
    Assert.assertTrue(referenceLines.containsAll(lines));
  }

  @Test
  public void testCharacterSplitBetweenReads() throws IOException {
    PipedInputStream in = new PipedInputStream();
    PipedOutputStream out = new PipedOutputStream(in);
    LineAccumulator acc = new LineAccumulator();
    acc.setInputStream(in);
    // The two bytes of the last letter arrive in separate reads.
    byte[] bytes = "caf\u00e9\n".getBytes("UTF-8");
    // The encoded line is 6 bytes: three for "caf", two for the accented letter and one for the
    // newline. The first write stops after 4, splitting the letter across two reads.
    out.write(bytes, 0, 4);
    acc.accumulate();
    out.write(bytes, 4, bytes.length - 4);
    acc.accumulate();
    // The letter must come out whole, so the first byte cannot be decoded by itself.
    Assert.assertEquals(Lists.newArrayList("caf\u00e9\n"), acc.getLines());
  }
}

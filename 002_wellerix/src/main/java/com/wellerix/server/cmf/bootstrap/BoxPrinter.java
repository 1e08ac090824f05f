package com.wellerix.server.cmf.bootstrap;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

/**
 * Frames lines of text in a box drawn with one character, so that a message that stops the start
 * stands out in the log:
 * <pre>
 * ******************
 * * First line     *
 * * Second line    *
 * ******************
 * </pre>
 * Lines too long for the box are wrapped at spaces.
 */
public class BoxPrinter {
  private final char border;
  private final int width;
  private final List<String> lines = Lists.newArrayList();

  /**
   * @param border the character the box is drawn with
   * @param width the width of the box, borders included
   */
  public BoxPrinter(char border, int width) {
    // Room for the two borders, their spaces and at least one character.
    if (width < 5) {
      throw new IllegalArgumentException("Box width " + width + " is too small");
    }
    this.border = border;
    this.width = width;
  }

  /**
   * Adds a line. Each {} in the format is replaced by the next argument, as in log messages.
   */
  public void addLine(String format, Object... args) {
    String text = MessageFormatter.arrayFormat(format, args).getMessage();
    int room = width - 4;
    while (text.length() > room) {
      int cut = text.lastIndexOf(' ', room);
      if (cut <= 0) {
        cut = room;
      }
      lines.add(text.substring(0, cut));
      text = text.substring(cut).trim();
    }
    lines.add(text);
  }

  /**
   * The box, one string per line, top and bottom border included.
   */
  public List<String> getBox() {
    String edge = Strings.repeat(String.valueOf(border), width);
    List<String> box = Lists.newArrayListWithCapacity(lines.size() + 2);
    box.add(edge);
    for (String line : lines) {
      box.add(border + " " + Strings.padEnd(line, width - 4, ' ') + " " + border);
    }
    box.add(edge);
    return box;
  }

  /**
   * Writes the box to the log as errors, one log line per line of the box.
   */
  public void log(Logger log) {
    for (String line : getBox()) {
      log.error(line);
    }
  }
}

/*
 * Turns bytes polled from an input stream into complete text lines. accumulate decodes whatever
 * bytes are available as UTF-8, keeps any partial character and any unfinished line for the next
 * call, and appends each finished line to a synchronized list that getLines copies ranges from.
 * setInputStream must be called before accumulate.
 */
package com.wellerix.server.cmf;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LineAccumulator {

  private StringBuilder buffer = new StringBuilder();
  private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
      .onMalformedInput(CodingErrorAction.REPLACE)
      .onUnmappableCharacter(CodingErrorAction.REPLACE);
  /** Bytes of a character that is not yet complete, kept for the next call. */
  private ByteBuffer pending = ByteBuffer.allocate(0);
  private List<String> lines = Collections.synchronizedList(new ArrayList<String>());
  private InputStream input;

  public void setInputStream(InputStream is) {
    this.input = is;
  }

  public void accumulate() throws IOException {
    // Checking available() lets the call return at once instead of blocking when no bytes are
    // ready.
    int av = input.available();
    if (av == 0) {
      return;
    }
    byte[] buf = new byte[av];
    int b = input.read(buf, 0, av);
    Preconditions.checkArgument(b == av);
    // Pending bytes go first so that a character split across two reads is rejoined.
    ByteBuffer in = ByteBuffer.allocate(pending.remaining() + av);
    in.put(pending).put(buf, 0, av);
    in.flip();
    CharBuffer out = CharBuffer.allocate(in.remaining());
    // With endOfInput false, the decoder stops before an incomplete trailing sequence and leaves
    // it unread in `in`, which becomes the new pending buffer.
    decoder.decode(in, out, false);
    out.flip();
    pending = in;
    String inputStr = out.toString();
    buffer.append(inputStr);

    // Move each complete line (including its newline) from the buffer into the lines list.
    int newLineIndex;
    while ((newLineIndex = buffer.indexOf("\n")) != -1) {
      String nextLine = buffer.substring(0, newLineIndex + 1);
      buffer.delete(0, newLineIndex + 1);
      lines.add(nextLine);
    }
  }

  public ImmutableList<String> getLines() {
    return getLines(0);
  }

  public ImmutableList<String> getLines(int startIndex) {
    return getLines(startIndex, lines.size());
  }

  public ImmutableList<String> getLines(int startIndex, int endIndex) {
    // Copying the sublist holds the list's own lock, so accumulate cannot add lines during the
    // copy.
    synchronized (lines) {
      return ImmutableList.copyOf(lines.subList(startIndex, endIndex));
    }
  }
}

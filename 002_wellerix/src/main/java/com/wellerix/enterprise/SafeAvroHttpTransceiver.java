package com.wellerix.enterprise;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The framing of Avro messages over HTTP (buffers, each after its 4-byte
 * length, ended by a length of 0), read with limits: a peer cannot make the
 * server allocate more than {@link #MAX_MESSAGE_BYTES} for one message.
 */
public class SafeAvroHttpTransceiver {

  /** The most bytes one message may have. */
  public static final int MAX_MESSAGE_BYTES = 256 * 1024 * 1024;

  private SafeAvroHttpTransceiver() {
  }

  private static int readInt(InputStream in) throws IOException {
    int ret = 0;
    for (int i = 0; i < 4; i++) {
      int b = in.read();
      if (b < 0) {
        throw new EOFException("Message ends early");
      }
      ret = (ret << 8) | b;
    }
    return ret;
  }

  /** Reads the buffers of one message. */
  public static List<ByteBuffer> readBuffers(InputStream in) throws IOException {
    List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
    long total = 0;
    while (true) {
      int length = readInt(in);
      if (length == 0) {
        return buffers;
      }
      total += length;
      if (length < 0 || total > MAX_MESSAGE_BYTES) {
        throw new IOException("Bad message frame length: " + length);
      }
      byte[] bytes = new byte[length];
      int read = 0;
      while (read < length) {
        int n = in.read(bytes, read, length - read);
        if (n < 0) {
          throw new EOFException("Message ends early");
        }
        read += n;
      }
      buffers.add(ByteBuffer.wrap(bytes));
    }
  }

  private static void writeInt(int value, OutputStream out) throws IOException {
    out.write((value >>> 24) & 0xff);
    out.write((value >>> 16) & 0xff);
    out.write((value >>> 8) & 0xff);
    out.write(value & 0xff);
  }

  /** Writes the buffers as one message. */
  public static void writeBuffers(List<ByteBuffer> buffers, OutputStream out) throws IOException {
    for (ByteBuffer buffer : buffers) {
      writeInt(buffer.remaining(), out);
      out.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
    }
    writeInt(0, out);
  }

  /** The number of bytes that {@link #writeBuffers} writes for the buffers. */
  public static int getLength(List<ByteBuffer> buffers) {
    int length = 0;
    for (ByteBuffer buffer : buffers) {
      length += 4 + buffer.remaining();
    }
    return length + 4;
  }
}

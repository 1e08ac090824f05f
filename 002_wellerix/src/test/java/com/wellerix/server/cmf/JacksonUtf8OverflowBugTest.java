/*
 * Writes a 3990-character string and then a one-character NUL string through a Jackson generator
 * into a byte stream. The test has no assertion and passes only if neither write throws.
 */
package com.wellerix.server.cmf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.junit.Test;

/**
 * Test Jackson's behavior writing certain strings.
 */
public class JacksonUtf8OverflowBugTest {

  /**
   * One zero byte decoded as a string gives a single NUL character, which JSON must write escaped.
   */
  private static final String NUL_BYTE = new String(new byte[] {0});

  @Test
  public void testJackson462() throws IOException {
    JsonGenerator generator =
        new JsonFactory().createJsonGenerator(new ByteArrayOutputStream());
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 3990; i++) {
      sb.append("0");
    }
    generator.writeString(sb.toString());
    generator.writeString(NUL_BYTE);
  }
}

/*
 * Tests that GflagConfigFileGenerator turns the name/value pairs returned by its evaluators into
 * flag-file text, one "-name=value" line per pair. Every test stubs a mocked
 * GenericConfigEvaluator to return a fixed list for the shared mocked context, runs generate into
 * an in-memory stream, and compares the bytes with the expected text. The cases cover adding a
 * leading dash, a null value and a concealed entry.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class GflagConfigFileGeneratorTest {
  private static final String FILE_NAME = "flags";

  @Mock private DbService svc;
  @Mock private ConfigEvaluationContext ctx;

  /**
   * Runs before each test and stubs the shared context with role scope, a fixed release and the
   * mocked service, so every generate call gets the same context.
   */
  @Before
  public void before() {
    Release release = CdhReleases.CDH5_1_0;
    when(ctx.getScope()).thenReturn(Enums.ConfigScope.ROLE);
    when(ctx.getRelease()).thenReturn(release);
    when(ctx.getService()).thenReturn(svc);
  }

  @Test
  public void testSimple() throws Exception {
    @SuppressWarnings("unchecked")
    GenericConfigEvaluator eval = mock(GenericConfigEvaluator.class);
    EvaluatedConfig ec1 = new EvaluatedConfig("boo", "baz");
    EvaluatedConfig ec2 = new EvaluatedConfig("-foo", "bar");
    // The stub matches only this exact ctx instance, which is also the one passed to generate
    // below.
    when(eval.evaluateConfig(ctx)).thenReturn(ImmutableList.of(ec1, ec2));
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // A skipped generation throws SkippedConfigGenerationException; catching it and calling fail
    // reports it as an assertion failure carrying the exception text.
    try {
      new GflagConfigFileGenerator(ImmutableList.of(eval), FILE_NAME)
          .generate(ctx, os, false);
    } catch (SkippedConfigGenerationException e) {
      fail(e.toString());
    }
    // "boo" gains a leading dash, while "-foo" already has one and is not doubled; lines keep the
    // evaluator's list order and each ends with a newline.
    assertEquals("-boo=baz\n-foo=bar\n", new String(os.toByteArray()));
  }

  @Test
  public void testNullValued() throws Exception {
    @SuppressWarnings("unchecked")
    GenericConfigEvaluator eval = mock(GenericConfigEvaluator.class);
    EvaluatedConfig ec1 = new EvaluatedConfig("foo", null);
    when(eval.evaluateConfig(ctx)).thenReturn(ImmutableList.of(ec1));
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      new GflagConfigFileGenerator(ImmutableList.of(eval), FILE_NAME)
          .generate(ctx, os, false);
    } catch (SkippedConfigGenerationException e) {
      fail(e.toString());
    }
    // A null value writes the flag name alone, with no "=" after it.
    assertEquals("-foo\n", new String(os.toByteArray()));
  }

  @Test
  public void testConcealed() throws Exception {
    @SuppressWarnings("unchecked")
    GenericConfigEvaluator eval = mock(GenericConfigEvaluator.class);
    EvaluatedConfig ec1 = EvaluatedConfig.builder("boo", "baz")
        .concealed(true)
        .build();
    EvaluatedConfig ec2 = new EvaluatedConfig("-foo", "bar");
    when(eval.evaluateConfig(ctx)).thenReturn(ImmutableList.of(ec1, ec2));
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      new GflagConfigFileGenerator(ImmutableList.of(eval), FILE_NAME)
          .generate(ctx, os, false);
    } catch (SkippedConfigGenerationException e) {
      fail(e.toString());
    }
    // The concealed "boo" entry is left out entirely, so only the second pair is written.
    assertEquals("-foo=bar\n", new String(os.toByteArray()));
  }
}

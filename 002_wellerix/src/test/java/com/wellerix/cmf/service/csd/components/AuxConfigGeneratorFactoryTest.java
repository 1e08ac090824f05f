/*
 * Checks that AuxConfigGeneratorFactory.buildAuxConfigGenerator throws IllegalArgumentException
 * when the bundle cannot supply the generator's source file. The generator and bundle data are
 * Mockito mocks injected by the runner, and the factory is created fresh before the test.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.csd.BundleData;
import com.wellerix.csd.descriptors.generators.AuxConfigGenerator;

import java.io.FileNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Test for AuxConfigGeneratorFactory
 */
@RunWith(MockitoJUnitRunner.class)
public class AuxConfigGeneratorFactoryTest {
  private AuxConfigGeneratorFactory factory;
  @Mock
  private AuxConfigGenerator generator;
  @Mock
  private BundleData bundleData;

  @Before
  public void setup() {
    factory = new AuxConfigGeneratorFactory();
  }

  @Test(expected = IllegalArgumentException.class)
  public void testBuildWithExcpion() throws Exception {
    // The context carries only the mocked bundle data, whose getDataFile throws
    // FileNotFoundException for any name, so the source "auxPath" can never be read.
    ConfigFileCtx ctx = new ConfigFileCtx();
    ctx.bundleData = bundleData;
    Mockito.when(generator.getFilename()).thenReturn("config.txt");
    Mockito.when(generator.getSourceFilename()).thenReturn("auxPath");
    Mockito.when(bundleData.getDataFile(Mockito.anyString())).thenThrow(
        new FileNotFoundException("file"));
    factory.buildAuxConfigGenerator(generator, ctx);
  }
}

/*
 * Exercises I18nMessageInterpolator. translate strips the surrounding braces from javax.validation
 * and org.hibernate.validator message keys and returns an unbraced custom key unchanged.
 * interpolate translates the key first, then hands the result, with the caller's context and
 * locale, to the injected delegate and returns whatever the delegate produces.
 */
package com.wellerix.csd.validation;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.util.Locale;

import javax.validation.MessageInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Unit test for {@code I18nMessageInterpolator}
 */
@RunWith(MockitoJUnitRunner.class)
public class I18nMessageInterpolatorTest {

  private Locale locale = Locale.getDefault();

  @Mock
  private MessageInterpolator delegate;

  @Mock
  private MessageInterpolator.Context context;

  @InjectMocks
  @Spy
  private I18nMessageInterpolator interpolator;

  @Test
  public void testTranslateJavaxKey() {
    String key = "{javax.validation.constraint.myconstraint.message}";
    String output = interpolator.translate(key);
    assertEquals("javax.validation.constraint.myconstraint.message", output);
  }

  @Test
  public void testTranslateHibernateKey() {
    String key = "{org.hibernate.validator.constraint.Hibconstraint.message}";
    String output = interpolator.translate(key);
    assertEquals("org.hibernate.validator.constraint.Hibconstraint.message", output);
  }

  @Test
  public void testTranslateCustomKey() {
    String key = "message.csd.validation.customconstraint.message";
    String output = interpolator.translate(key);
    assertEquals(key, output);
  }

  @Test
  public void testInterpolate() {
    // doReturn is needed on a spy, because when(interpolator.translate(...)) would run the real
    // translate during stubbing.
    doReturn("translatedKey").when(interpolator).translate("myKey");
    when(delegate.interpolate("translatedKey", context, locale)).thenReturn("newKey");

    String output = interpolator.interpolate("myKey", context, locale);
    assertEquals("newKey", output);
    verify(delegate).interpolate("translatedKey", context, locale);
  }
}

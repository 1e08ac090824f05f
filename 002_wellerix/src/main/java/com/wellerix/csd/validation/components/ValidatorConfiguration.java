package com.wellerix.csd.validation.components;

import com.wellerix.config.DefaultValidatorConfiguration;
import com.wellerix.csd.validation.I18nMessageInterpolator;

import javax.validation.MessageInterpolator;

import org.springframework.context.annotation.Configuration;

/**
 * This class configures the validator factory and overrides the default message interpolator.
 */
@Configuration
public class ValidatorConfiguration extends DefaultValidatorConfiguration {

  public MessageInterpolator messageInterpolator() {
    // Wraps the template interpolator from the base configuration, so validation messages are
    // resolved through I18nMessageInterpolator.
    return new I18nMessageInterpolator(templateMessageInterpolator());
  }
}

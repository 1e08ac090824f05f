/*
 * Finds the one bean name registered for a type, requires that bean to be prototype-scoped, and
 * asks the Spring bean factory for a fresh instance, passing constructor arguments when given.
 */
package com.wellerix.spring.components;

import com.google.common.collect.Iterators;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * <p>Bean factory that creates prototype-scoped objects.</p>
 *
 * @param <T> Type to create.
 */
@Component
public class PrototypeFactory<T> {

  private final ConfigurableListableBeanFactory beanFactory;

  @Autowired
  public PrototypeFactory(ConfigurableListableBeanFactory beanFactory) {
    this.beanFactory = beanFactory;
  }

  public T create(Class<T> beanType) {
    // Passes null as the varargs array itself, so the overload takes its no-argument getBean path.
    return create(beanType, null);
  }

  public T create(Class<T> beanType, Object... args) {
    final String[] beanNames = beanFactory.getBeanNamesForType(beanType);
    // getOnlyElement throws when no bean or several beans match the type.
    final String beanName = Iterators
        .getOnlyElement(Iterators.forArray(beanNames));
    final BeanDefinition def = beanFactory.getBeanDefinition(beanName);
    // Rejects singleton and other non-prototype scopes.
    if (!def.getScope().equals("prototype")) {
      throw new IllegalArgumentException(
          "Bean " + beanName + " is not of prototype scope.");
    }
    if (args != null) {
      return beanType.cast(beanFactory.getBean(beanName, args));
    }
    return beanType.cast(beanFactory.getBean(beanName));
  }
}

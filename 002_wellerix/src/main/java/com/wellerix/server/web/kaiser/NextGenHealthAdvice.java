/*
 * Builds advice for a health test that must be next-gen, adding configuration parameters and
 * commands found by name to what the base advice holds. One constructor copies an existing advice
 * and adds only the test's enable parameter. The other takes its message key, parameter names and
 * command names from an advice descriptor, looking commands up in an optional command container.
 * Any name that does not resolve is logged as a warning and skipped. The two getters return the
 * base entries followed by these extra ones.
 */
package com.wellerix.server.web.kaiser;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.service.CommandContainer;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.csd.descriptors.health.HealthTestAdviceDescriptor;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around a HealthAdvice for nextgen health tests
 */
public class NextGenHealthAdvice extends HealthAdvice {
  private final static Logger LOG = LoggerFactory.getLogger(NextGenHealthAdvice.class);
  private final HealthTestDescriptor test;
  private final ConfigSpec cs;
  private final List<ParamSpec<?>> additionalParams;
  private final List<CommandInfo> additionalCommands = Lists.newArrayList();

  public NextGenHealthAdvice(HealthAdvice delegate, HealthTestDescriptor test, ConfigSpec cs) {
    super(delegate);
    // The check can only run after the super call, which Java requires first; a test that is not
    // next-gen makes it throw IllegalArgumentException.
    Preconditions.checkArgument(test.isNextGen());
    this.test = test;
    this.cs = cs;
    // An empty name list means only the test's enable parameter is looked up, since the copied
    // advice already carries its own options.
    this.additionalParams = findAdditionalParams(ImmutableList.<String>of());
  }

  public NextGenHealthAdvice(HealthTestDescriptor test, ConfigSpec cs,
      HealthTestAdviceDescriptor adviceDesc, CommandContainer<? extends CommandHandler> cc) {
    // No title key and no configuration options are given here, so every parameter of this advice
    // comes from additionalParams.
    super(adviceDesc.getMessage(), null, ImmutableList.<CommandInfo>of(),
        ImmutableList.<ActionItem>of());
    Preconditions.checkArgument(test.isNextGen());
    this.test = test;
    this.cs = cs;
    this.additionalParams = findAdditionalParams(adviceDesc.getParameters());
    // Without a container no command can be resolved, so additionalCommands stays empty.
    if (cc != null) {
      this.additionalCommands.addAll(findAdditionalCommands(adviceDesc.getCommands(), cc));
    }
  }

  private ImmutableList<ParamSpec<?>> findAdditionalParams(List<String> params) {
    // Copied into a mutable list because the caller's list may be immutable, as ImmutableList.of()
    // is, and the enable parameter name is appended to it.
    List<String> allParamNames = Lists.newCopyOnWriteArrayList(params);
    allParamNames.add(test.getEnableParamName());
    ImmutableList.Builder<ParamSpec<?>> b = ImmutableList.builder();
    for (String paramName : allParamNames) {
      // For descriptor parameters "a" and "b", lookups run for "a", "b" and then the enable name;
      // any missing one is left out, so the result can be shorter.
      ParamSpec<?> ps = cs.getParam(paramName);
      if (ps == null) {
        LOG.warn("No advice ParamSpec found for health test {} param {}",
            test.getUniqueName(), paramName);
        continue;
      }
      b.add(ps);
    }
    return b.build();
  }

  private Collection<CommandInfo> findAdditionalCommands(List<String> commands,
      CommandContainer<? extends CommandHandler> cc) {
    List<String> commandNames =  Lists.newCopyOnWriteArrayList(commands);
    ImmutableList.Builder<CommandInfo> b = ImmutableList.builder();
    for (String command : commandNames) {
      CommandHandler cmd = cc.getCommand(command);
      if (cmd == null) {
        LOG.warn("No handler found for health test {} command {}",
            test.getUniqueName(), command);
        continue;
      }
      b.add(new CommandInfo(command, cmd.getDisplayName()));
    }
    return b.build();
  }

  @Override
  public ImmutableList<ParamSpec<?>> getConfigurationOptions() {
    // Builds a new list on each call. The base getAdviceArguments reads its own private field, so
    // these extra parameters do not reach the advice text.
    return ImmutableList.copyOf(Iterables.concat(super.getConfigurationOptions(),
        additionalParams));
  }

  @Override
  public ImmutableList<CommandInfo> getRelatedCommandsNames() {
    return ImmutableList.copyOf(Iterables.concat(super.getRelatedCommandsNames(),
        additionalCommands));
  }
}

package com.wellerix.server.web.kaiser;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.HumanizeBase.PreTranslatedResult;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

/**
 * This class is used to display advice on what to do when there is a problem.
 *
 * <p> If a HealthAdvice has parameters passed to the constructor, then those parameters will
 * be added to the I18n.t() call that retrieves the advice.
 *
 * <p> If the advice uses parameters, it is important that they are Humanized. Since
 * HealthAdvice is included in messages, often in HTML pages, it is important that any parameters
 * in HealthAdvice be escaped.
 */
public class HealthAdvice {

  /**
   * Only the key text is held here; nothing in this class translates it.
   */
  public static final String PIPELINE = "advice.pipeline";

  // The default advice to use when a better advice doesn't exist.
  public static final HealthAdvice DEFAULT = new HealthAdvice("advice.default", null);

  protected final String key;
  protected final PreTranslatedResult titleKey;

  // The list of config options to include in the advice.
  private final ImmutableList<ParamSpec<?>> configurationOptions;

  private final ImmutableList<ActionItem> actionItems;

  private final ImmutableList<CommandInfo> relatedCommandsNames;

  /**
   * Pairs a command name with the i18n key for its display name; neither may be null.
   */
  public static class CommandInfo {
    public final String commandName;
    public final String commandDisplayNameKey;

    public CommandInfo(String commandName, String commandDisplayNameKey) {
      checkNotNull(commandName);
      checkNotNull(commandDisplayNameKey);

      this.commandName = commandName;
      this.commandDisplayNameKey = commandDisplayNameKey;
    }
  }

  /**
   * A null varargs array reaches ImmutableList.copyOf, and the null check in the private
   * constructor runs only after that, on the copied list.
   */
  public HealthAdvice(String key, PreTranslatedResult titleKey,
      ParamSpec<?>... configurationOptions) {
    this(key, titleKey, ImmutableList.<CommandInfo>of(), ImmutableList.<ActionItem>of(),
        configurationOptions);
  }

  /**
   * Copies every field of the given advice, so a subclass can wrap it and add its own behaviour on
   * top.
   */
  protected HealthAdvice(HealthAdvice copy) {
    this(copy.key, copy.titleKey, copy.relatedCommandsNames, copy.actionItems,
      copy.configurationOptions);
  }

  public HealthAdvice(String key, PreTranslatedResult titleKey, ImmutableList<CommandInfo>
      relatedCommandsNames, ImmutableList<ActionItem> actionItems,
      ParamSpec<?>... configurationOptions) {
    this(key, titleKey, relatedCommandsNames, actionItems,
        ImmutableList.copyOf(configurationOptions));
  }

  /**
   * All constructors funnel here. The key and the command list must be non-null, while titleKey
   * may be null, as DEFAULT shows. Lists are copied, so later changes to the caller's lists do not
   * reach this object.
   */
  private HealthAdvice(String key, PreTranslatedResult titleKey,
      ImmutableList<CommandInfo> relatedCommandsNames, ImmutableList<ActionItem> actionItems,
      ImmutableList<ParamSpec<?>> configurationOptions) {
    checkNotNull(key);
    checkNotNull(relatedCommandsNames);
    this.key = key;
    this.titleKey = titleKey;
    this.configurationOptions = checkNotNull(configurationOptions);
    this.actionItems = ImmutableList.copyOf(actionItems);
    this.relatedCommandsNames = ImmutableList.copyOf(relatedCommandsNames);
  }

  /**
  * Get the advice that should be displayed for the monitor.
  */
  public String getAdvice() {
    return I18n.t(key, getAdviceArguments());
  }

  /**
   * Get the config options that should be included in the advice.
   */
  public ImmutableList<ParamSpec<?>> getConfigurationOptions() {
    return configurationOptions;
  }

  /**
   * Get the action items that should be included in the advice.
   */
  public ImmutableList<ActionItem> getActionItems() {
    return actionItems;
  }

  /**
   * Return the arguments that should be used when retrieving the advice.
   */
  protected final String[] getAdviceArguments(String... initialArguments) {
    // A null or empty initialArguments counts as no leading arguments; only the configuration
    // option display names are then passed.
    int initialArgumentsSize = initialArguments == null ? 0 : initialArguments.length;
    if (initialArgumentsSize == 0 && configurationOptions.size() == 0) {
      // If no configuration options and we have no advice arguments, then just
      // give a null array of arguments to I18n.t().
      return null;
    }
    // Leading arguments come first, then one display name per configuration option, so message
    // placeholders are numbered in that order. For example, two leading arguments and one option
    // give a three-element array with the option name at index 2.
    String[] arguments = new String[initialArgumentsSize + configurationOptions.size()];
    for (int i = 0; i < initialArgumentsSize; i++) {
      arguments[i] = initialArguments[i];
    }
    for (int i = 0; i < configurationOptions.size(); i++) {
      arguments[i + initialArgumentsSize] = configurationOptions.get(i).getDisplayName();
    }
    return arguments;
  }

  /**
   * With a null titleKey, the result depends on how I18n.t treats a null argument.
   */
  public String getTitle() {
    return I18n.t(titleKey);
  }

  public ImmutableList<CommandInfo> getRelatedCommandsNames() {
    return relatedCommandsNames;
  }
}

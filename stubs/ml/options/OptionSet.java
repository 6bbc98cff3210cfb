// Stand-in for ml.options.OptionSet (no registry serves it), written from
// Timekeeper.getCommandLineOptions, its only caller.
package ml.options;

import java.util.LinkedHashMap;
import java.util.Map;

/** The options of one named set, filled in by Options.check. */
public class OptionSet {
  final int data;
  final Map<String, OptionData> options = new LinkedHashMap<>();

  OptionSet(int data) {
    this.data = data;
  }

  /** An option without a value that must occur exactly once. */
  public OptionSet addOption(String key) {
    return addOption(key, null, Options.Multiplicity.ONCE);
  }

  public OptionSet addOption(String key, Options.Separator separator, Options.Multiplicity multiplicity) {
    options.put(key, new OptionData(separator, multiplicity));
    return this;
  }

  public OptionData getOption(String key) {
    return options.get(key);
  }

  /** True if the option occurred in the last check of this set. */
  public boolean isSet(String key) {
    return options.get(key).count > 0;
  }
}

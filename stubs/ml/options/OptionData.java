// Stand-in for ml.options.OptionData (no registry serves it), written from
// Timekeeper.getCommandLineOptions, its only caller.
package ml.options;

import java.util.ArrayList;
import java.util.List;

/** One option of a set: how often it occurred in the last check and the values that followed it. */
public class OptionData {
  final Options.Separator separator;
  final Options.Multiplicity multiplicity;
  int count;
  final List<String> values = new ArrayList<>();

  OptionData(Options.Separator separator, Options.Multiplicity multiplicity) {
    this.separator = separator;
    this.multiplicity = multiplicity;
  }

  /** The index-th value as given; IllegalArgumentException if there is none (option absent). */
  public String getResultValue(int index) {
    if (index >= values.size()) {
      throw new IllegalArgumentException("No value " + index);
    }
    return values.get(index);
  }
}

// Stand-in for ml.options.Options (no registry serves it), written from
// Timekeeper.getCommandLineOptions, its only caller.
package ml.options;

import java.util.LinkedHashMap;
import java.util.Map;

/** Command line checked against named option sets; options are "-name", exact case. */
public class Options {
  /** How a value follows its option: BLANK = the next argument. */
  public enum Separator {
    BLANK
  }

  /** How often an option may occur in a matching command line. */
  public enum Multiplicity {
    ONCE, ZERO_OR_ONE
  }

  private final String[] args;
  private final Map<String, OptionSet> sets = new LinkedHashMap<>();

  /** The int is the default number of data arguments of a set; every caller's set gives its own. */
  public Options(String[] args, int defaultData) {
    this.args = args;
  }

  /** A set that matches only with exactly <code>data</code> arguments that are neither options nor values. */
  public OptionSet addSet(String name, int data) {
    OptionSet set = new OptionSet(data);
    sets.put(name, set);
    return set;
  }

  public OptionSet getSet(String name) {
    return sets.get(name);
  }

  /** Adds an option without a value to every set added so far. */
  public void addOptionAllSets(String key, Multiplicity multiplicity) {
    for (OptionSet set : sets.values()) {
      set.addOption(key, null, multiplicity);
    }
  }

  /**
   * True iff every "-x" argument is an option of the set, each option occurs as its multiplicity
   * allows and the count of data arguments is the set's. Records counts and values in the set's
   * options. The two flags (ignore unmatched, data last) are false at the only call site and unused.
   */
  public boolean check(String setName, boolean ignoreUnmatched, boolean requireDataLast) {
    OptionSet set = sets.get(setName);
    for (OptionData o : set.options.values()) {
      o.count = 0;
      o.values.clear();
    }
    int data = 0;
    for (int i = 0; i < args.length; i++) {
      if (!args[i].startsWith("-")) {
        data++;
        continue;
      }
      OptionData o = set.options.get(args[i].substring(1));
      if (o == null) {
        return false;
      }
      o.count++;
      if (o.separator == Separator.BLANK && i + 1 < args.length && !args[i + 1].startsWith("-")) {
        o.values.add(args[++i]);
      }
    }
    if (data != set.data) {
      return false;
    }
    for (OptionData o : set.options.values()) {
      if (o.count > 1 || (o.multiplicity == Multiplicity.ONCE && o.count == 0)) {
        return false;
      }
    }
    return true;
  }
}

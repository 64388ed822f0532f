/*
 * Rewrites a .properties file using environment variables. The file is loaded through a
 * PropertiesConfigurationLayout, so comments and ordering are kept when it is saved. Each existing
 * key is mapped to an environment name by getEnvKey and overridden when that name is present. With
 * a -p prefix, every other variable starting with prefix_ is decoded back into a property key by
 * getKey and added. The result is written both to standard output and to the -o file, and the
 * three-argument run takes the environment as a map rather than reading it directly.
 */
package com.brilabex.docker.templateprocessor;

import com.typesafe.config.Config;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;

/**
 * Command for processing a .properties input file and overriding values based on environment variables.
 */
@SuppressFBWarnings(value = "DM_EXIT", justification = "We're a command line utility, it's ok")
public enum ProcessPropertiesCommand implements Command {

  INSTANCE;

  @Override
  public void run(final Config config, final TemplateBindings templateBindings, final String[] args)
      throws Exception {
    // Delegates with the real process environment; other callers can supply any map through the
    // three-argument run.
    run(config, args, System.getenv());
  }

  /**
   * templateBindings is not used on this path, and config is accepted but never read.
   */
  public void run(final Config config /* Ignored, no defaults to configure */, final String[] args, final Map<String, String> env) throws Exception {
    final Options options = new Options();

    final Option inputFileOption = new Option(OPT_INPUT_FILE, "input", true, "Properties file to read");
    inputFileOption.setRequired(true);
    options.addOption(inputFileOption);

    final Option outputFileOption = new Option(OPT_OUTPUT_FILE, "output", true, "Properties file to write");
    outputFileOption.setRequired(true);
    options.addOption(outputFileOption);

    // Optional; without it, lookups get no prefix and the step that adds new properties is
    // skipped.
    final Option envPrefixOption = new Option(OPT_ENV_PREFIX, "prefix", true, "Prefix to add when looking up properties in the environment");
    envPrefixOption.setRequired(false);
    options.addOption(envPrefixOption);

    final HelpFormatter formatter = new HelpFormatter();
    final CommandLineParser parser = new DefaultParser();

    CommandLine cmdline = null;
    try {
      cmdline = parser.parse( options, args);
    }
    catch( final ParseException exp ) {
      System.err.println(exp.getMessage());
      formatter.printHelp("docker-helper process-properties <options>", options);
      // Exiting keeps cmdline non-null below.
      System.exit(1);
    }

    final String inputFile = cmdline.getParsedOptionValue(OPT_INPUT_FILE);
    final String outputFile = cmdline.getParsedOptionValue(OPT_OUTPUT_FILE);
    // Null when -p is absent.
    final String envPrefix = cmdline.getParsedOptionValue(OPT_ENV_PREFIX);

    final PropertiesConfiguration propertiesConfig = new PropertiesConfiguration();
    // Autosave is off, so setProperty and addProperty only change memory and the file is written
    // once at the end.
    propertiesConfig.setAutoSave(false);
    final PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout(propertiesConfig);

    // Loading through the layout fills propertiesConfig and also records comments and blank lines,
    // so save can reproduce them.
    try (final FileInputStream fis = new FileInputStream(inputFile); final InputStreamReader reader = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
      layout.load(reader);
    }

    // Lookup the existing properties in the environment
    final Set<String> handledKeys = new HashSet<>();
    // Each key in the loaded file is checked once. The environment name comes from getEnvKey, so
    // with prefix APP the key db.host is read from APP_db_host, with case kept as it is.
    for (String key : layout.getKeys()) {
      final String envKey = getEnvKey(envPrefix, key);
      if (env.containsKey(envKey)) {
        final String newValue = env.get(envKey);
        System.err.println("Replacing " + key + " value. Old: " + propertiesConfig.getString(key) + " New: " + newValue);
        propertiesConfig.setProperty(key, newValue);
        // Recording the environment name, not the property key, lets the second loop skip it by
        // the variable name it iterates over.
        handledKeys.add(envKey);
      }
    }

    // Pick up any additional environment properties with the prefix as well and add those too

    if (envPrefix != null) {
      // The underscore is part of the match, so with -p APP, variables named APPX or APP itself
      // are ignored.
      final String prefix = envPrefix + "_";
      for (final Map.Entry<String, String> entry : env.entrySet()) {
        final String envKey = entry.getKey();
        if (!envKey.startsWith(prefix)) {
          System.err.println("Ignoring environment variable " + envKey + ". It doesn't have prefix: " + prefix);
        } else if (handledKeys.contains(envKey)) {
          System.err.println("Environment variable " + envKey + " already handled.");
        } else {
          // Variables not tied to an existing key are decoded by getKey and added as new
          // properties.
          final String key = getKey(prefix, envKey);
          final String value = entry.getValue();
          System.err.println("Adding " + key + " value. New: " + value);
          propertiesConfig.addProperty(key, value);
        }
      }
    }

    // The output file is opened, and truncated, before saving; the same layout is saved first to
    // standard output and then to the file.
    try (final FileOutputStream fos = new FileOutputStream(outputFile); final OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
      layout.save(new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
      layout.save(writer);
      writer.flush();
    }
  }

  /**
   * Reverses getEnvKey on the part after prefix: "__" becomes "_", "_H_" becomes "-", and any
   * other "_" becomes ".". Scanning left to right, "a_b__c_H_d" turns into "a.b_c-d"; after each
   * replacement the loop moves past the new character, so a freshly written "_" is not decoded
   * again.
   */
  private static String getKey(final String prefix, final String envKey) {
    // Need to unreplace the underscores
    StringBuilder buf = new StringBuilder(envKey.substring(prefix.length()));
    for (int i = 0; i < buf.length(); i++) {
      if (buf.charAt(i) == '_') {
        if (i < buf.length() - 1 && buf.charAt(i + 1) == '_') {
          buf.setCharAt(i, '_');
          buf.deleteCharAt(i + 1);
        } else if (i < buf.length() - 2 && buf.charAt(i + 1) == 'H' && buf.charAt(i + 2) == '_') {
          buf.setCharAt(i, '-');
          buf.deleteCharAt(i + 1);
          buf.deleteCharAt(i + 1);
        } else {
          buf.setCharAt(i, '.');
        }
      }
    }
    return buf.toString();
  }

  /**
   * Encodes a property key as an environment name. Underscores are doubled first so they stay
   * distinct from the dots that become single underscores, and then each "-" becomes "_H_". With
   * prefix APP, "a.b_c-d" becomes "APP_a_b__c_H_d"; a null prefix adds nothing in front.
   */
  private static final String getEnvKey(final String prefix, final String key) {
    final StringBuilder buf = new StringBuilder();
    if (prefix != null) {
      buf.append(prefix);
      buf.append("_");
    }
    buf.append(key.replace("_", "__").replace('.', '_').replace("-", "_H_"));
    return buf.toString();
  }

  /**
   * Option letters used both to define the options and to read them back.
   */
  private static String OPT_INPUT_FILE = "i";
  private static String OPT_OUTPUT_FILE = "o";
  private static String OPT_ENV_PREFIX = "p";
}

/*
 * Applies the same environment overrides to a .properties file as ProcessPropertiesCommand, but
 * takes the input file, output file and prefix from the config keys input-file, output-file and
 * env-prefix instead of command-line options. Existing keys are looked up by encoded name and
 * replaced, unmatched prefixed variables are decoded and added, and the layout is saved to
 * standard output and to the output file.
 */
package com.brilabex.docker.templateprocessor;

import com.typesafe.config.Config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;

public enum ProcessPropertiesCommandV2 implements Command {

  INSTANCE;

  @Override
  public void run(final Config config, final TemplateBindings templateBindings, final String[] args)
      throws Exception {
    // Passes the real process environment; the three-argument run ignores args.
    run(config, args, System.getenv());
  }

  public void run(final Config config, final String[] args, final Map<String, String> env) throws Exception {

    // All three paths must exist in config, because Typesafe Config's getString throws instead of
    // returning null when a path is missing.
    final String inputFile = config.getString("input-file");
    final String outputFile = config.getString("output-file");
    final String envPrefix = config.getString("env-prefix");

    final PropertiesConfiguration propertiesConfig = new PropertiesConfiguration();
    // Changes stay in memory until the single save at the end.
    propertiesConfig.setAutoSave(false);
    final PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout(propertiesConfig);

    try (
      final FileInputStream fis = new FileInputStream(inputFile);
      final InputStreamReader reader = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
      layout.load(reader);
    }

    // Lookup the existing properties in the environment
    final Set<String> handledKeys = new HashSet<>();
    // Each loaded key is looked up under its encoded environment name: with env-prefix APP, the
    // key server.port is read from APP_server_port and replaced when present.
    for (String key : layout.getKeys()) {
      final String envKey = getEnvKey(envPrefix, key);
      if (env.containsKey(envKey)) {
        final String newValue = env.get(envKey);
        System.err.println("Replacing " + key + " value. Old: " + propertiesConfig.getString(key) + " New: " + newValue);
        propertiesConfig.setProperty(key, newValue);
        // Stored by environment name so the next loop, which walks environment names, can skip
        // variables already applied.
        handledKeys.add(envKey);
      }
    }

    // Pick up any additional environment properties with the prefix as well and add those too

    if (envPrefix != null) {
      // Only names starting with the prefix plus an underscore are added, each decoded by getKey.
      final String prefix = envPrefix + "_";
      for (final Map.Entry<String, String> entry : env.entrySet()) {
        final String envKey = entry.getKey();
        if (!envKey.startsWith(prefix)) {
          System.err.println("Ignoring environment variable " + envKey + ". It doesn't have prefix: " + prefix);
        } else if (handledKeys.contains(envKey)) {
          System.err.println("Environment variable " + envKey + " already handled.");
        } else {
          final String key = getKey(prefix, envKey);
          final String value = entry.getValue();
          System.err.println("Adding " + key + " value. New: " + value);
          propertiesConfig.addProperty(key, value);
        }
      }
    }

    try (
      final FileOutputStream fos = new FileOutputStream(outputFile);
      final OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
      // Saved twice from the same layout, once to standard output and once to the output file,
      // which is truncated when opened.
      layout.save(new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
      layout.save(writer);
      writer.flush();
    }
  }

  /**
   * Inverse of getEnvKey: "__" becomes "_", "_H_" becomes "-", and any other "_" becomes "."; with
   * prefix "APP_", "APP_a_b__c_H_d" decodes to "a.b_c-d".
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
   * Doubles underscores before turning dots into underscores so getKey can tell them apart; a null
   * prefix adds nothing in front.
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
}

/*
 * Renders one template file with Jinjava. It parses the -i and -o options, checks the input file,
 * then runs each command listed under sources.scripts in order and collects key/value pairs from
 * their standard output into one map. That map is merged into the supplied TemplateBindings, and
 * the result of getBindings, given the sources sub-config, becomes the render context. Three
 * static JinjaFunctions methods are registered as template functions before rendering. The output
 * goes to the -o file, or to standard output when that value is blank, while progress, script
 * output and every binding are logged to standard error.
 */
package com.brilabex.docker.templateprocessor;

import com.google.common.io.Files;
import com.hubspot.jinjava.Jinjava;
import com.hubspot.jinjava.lib.fn.ELFunctionDefinition;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command for rendering a template file, using values output from CLI scripts
 * listed under 'sources.scripts' in the configuration.
 *
 * The CLI scripts should output lines of the form
 * "key:<key> value:<value>"
 */
@SuppressFBWarnings(value = "DM_EXIT", justification = "We're a command line utility, it's ok")
public enum ProcessCLICommand implements Command {
  /**
   * Enum singleton; its fields are static constants, so the one instance serves every call.
   */
  INSTANCE;

  private static final String SOURCES_PATH = "sources";
  private static final String SCRIPTS_PATH = "scripts";
  /**
   * Used when the config has no sources.scripts list, so that no scripts run.
   */
  private static final List<String> DEFAULT_SCRIPTS_LIST = Collections.emptyList();

  @Override
  public void run(Config config, TemplateBindings templateBindings, String[] args)
      throws Exception {

    final Options options = new Options();

    final Option inputFileOption = new Option(
      OPT_INPUT_FILE, "input", true, "Template file to read");
    // Marking both options required makes the parser reject a call missing either one, which lands
    // in the ParseException branch below.
    inputFileOption.setRequired(true);
    options.addOption(inputFileOption);

    final Option outputFileOption = new Option(
      OPT_OUTPUT_FILE, "output", true, "Template file to write");
    outputFileOption.setRequired(true);
    options.addOption(outputFileOption);

    final HelpFormatter formatter = new HelpFormatter();
    final CommandLineParser parser = new DefaultParser();

    CommandLine cmdline = null;
    try {
      cmdline = parser.parse( options, args);
    }
    catch( final ParseException exp ) {
      System.err.println(exp.getMessage());
      formatter.printHelp("docker-helper process-properties <options>", options);
      // Exiting here is what keeps cmdline from being null on the lines that follow.
      System.exit(1);
    }

    final String templateFileName = cmdline.getParsedOptionValue(OPT_INPUT_FILE);
    final File templateFile = new File(templateFileName);
    // These three checks fail fast with IllegalArgumentException, before any script runs or any
    // output file is touched.
    if (!templateFile.exists()) {
      throw new IllegalArgumentException("Input template file "
                                         + templateFileName
                                         + " does not exist. Exiting.");
    }
    if (!templateFile.isFile()) {
      throw new IllegalArgumentException("Input template file "
                                         + templateFileName
                                         + " is not a standard file. Exiting.");
    }
    if (!templateFile.canRead()) {
      throw new IllegalArgumentException("Input template file "
                                         + templateFileName
                                         + " is not readable. Exiting.");
    }

    // Use this to customize how a template is rendered
    Map<String, Object> sourcesTemplateBindings = new HashMap<>();

    // run any CLI commands
    Config sourcesConfig = config.hasPath(SOURCES_PATH)
                           ? config.getConfig(SOURCES_PATH)
                           : ConfigFactory.empty("Default sources config");
    // A missing sources block has already become an empty config, so this falls back to the empty
    // default list; when present, sources.scripts must be a list of strings.
    List<String> scripts = sourcesConfig.hasPath(SCRIPTS_PATH)
                           ? sourcesConfig.getStringList(SCRIPTS_PATH)
                           : DEFAULT_SCRIPTS_LIST;

    // Scripts run one after another in list order and all write into the same map, so a key
    // emitted by a later script overwrites the same key from an earlier one.
    for (String script : scripts) {
      getScriptValues(script, sourcesTemplateBindings);
    }

    // Add bindings from the CLI scripts
    templateBindings.addBindings(sourcesTemplateBindings);

    // The sources sub-config is passed so an implementation can derive more bindings from it;
    // ExtraBindings ignores it and returns its own map.
    Map<String, Object> renderedTemplateBindings = templateBindings.getBindings(sourcesConfig);
    // Logs every binding, values included, to standard error before rendering.
    renderedTemplateBindings.forEach((key, value) -> System.err.println("Template Key: " + key + "=" + value));

    // Render the template with the bindings
    Jinjava jinjava = new Jinjava();

    // Registered with an empty namespace, so templates call env_var(name, default), which maps to
    // JinjaFunctions.envLookup; the method name and parameter types must match a static method
    // there.
    jinjava.getGlobalContext().registerFunction(new ELFunctionDefinition(
            "",
            "env_var",
            JinjaFunctions.class,
            "envLookup",
            String.class,
            String.class
    ));

    jinjava.getGlobalContext().registerFunction(new ELFunctionDefinition(
            "",
            "env_defined",
            JinjaFunctions.class,
            "envDefined",
            String.class
    ));

    // Exposed under the same name as the Java method, so templates call stringToList(text,
    // separator).
    jinjava.getGlobalContext().registerFunction(new ELFunctionDefinition(
            "",
            "stringToList",
            JinjaFunctions.class,
            "stringToList",
            String.class,
            String.class
    ));

    // The whole template is read into memory as UTF-8.
    String template = Files.toString(templateFile, StandardCharsets.UTF_8);
    String renderedTemplate = jinjava.render(template, renderedTemplateBindings);

    final String outputFileName = cmdline.getParsedOptionValue(OPT_OUTPUT_FILE);
    // A blank or whitespace-only -o value sends the rendered text to standard output, followed by
    // a newline from println; otherwise the named file is created or overwritten.
    if (outputFileName == null || "".equals(outputFileName.trim())) {
      System.out.println(renderedTemplate);
    }
    else {
      Files.write(renderedTemplate, new File(outputFileName), StandardCharsets.UTF_8);
    }


  }

  /**
   * Runs one script and adds each well-formed key/value line of its standard output to
   * templateBindings; lines that do not match are only logged.
   */
  private void getScriptValues(final String cmdPath, final Map<String, Object> templateBindings)
    throws Exception {

    final String keyCaptureGroup = "key";
    final String valueCaptureGroup = "value";
    final String bindingRegex = "key:(?<key>.*)\\p{Space}value:(?<value>.*)";

    System.err.println("Running " + cmdPath);
    // Split on whitespace like Runtime.exec and run without a shell. The script's stderr goes
    // straight to ours, so it cannot fill a pipe and block the script.
    Process proc = new ProcessBuilder(cmdPath.trim().split("\\s+"))
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();

    final BufferedReader reader = new BufferedReader(new InputStreamReader(
        proc.getInputStream(), StandardCharsets.UTF_8));

    String line;
    // Compiled once per script call and reused for every output line.
    Pattern pattern = Pattern.compile(bindingRegex);

    try {
      while ((line = reader.readLine()) != null) {
        System.err.println("Script output: " + line);
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
          String key = matcher.group(keyCaptureGroup).trim();
          // A key that is empty after trimming, such as one from "key: value:x", is dropped; an
          // empty value is kept.
          if (key.length() > 0) {
            String value = matcher.group(valueCaptureGroup).trim();
            templateBindings.put(key, value);
          }
        }
      }
    }
    finally {
      // Closing in finally releases the stream even if reading throws.
      reader.close();
    }

    // Waits for exit only after stdout is fully read, so the script cannot block on a full output
    // pipe; the exit status is not checked.
    proc.waitFor();
  }

  /**
   * Short option letters shared by the option definitions and the getParsedOptionValue lookups.
   */
  private static String OPT_INPUT_FILE = "i";
  private static String OPT_OUTPUT_FILE = "o";
}

/*
 * Renders a Jinja template into a file, or to stdout when the output path is blank. The template
 * path comes from config, else from the IMAGE_APP_NAME environment variable, else from the first
 * readable "*.conf.j2" found in /opt, and the output path is picked in a similar order. Before
 * rendering, each command in sources.scripts runs in list order and its "key:... value:..." output
 * lines become bindings. Those bindings are added to the shared TemplateBindings before
 * getBindings builds the final map handed to Jinjava, which also gets three extra functions
 * registered.
 */
package com.brilabex.docker.templateprocessor;

import com.hubspot.jinjava.Jinjava;
import com.hubspot.jinjava.lib.fn.ELFunctionDefinition;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

@SuppressFBWarnings(value = "DMI_HARDCODED_ABSOLUTE_FILENAME" ,justification = "We're a command line utility, it's ok")
public enum ProcessTemplateCommand implements Command {
	INSTANCE;
	
	private static final String SOURCES_PATH = "sources";
	private static final String SCRIPTS_PATH = "scripts";
	private static final List<String> DEFAULT_SCRIPTS_LIST = Collections.emptyList();
	
	@Override
	public void run(final Config config, final TemplateBindings templateBindings, final String[] args) throws Exception {

		// When set, this variable decides both the template and the output path, unless config
		// gives them explicitly.
		String appName = System.getenv("IMAGE_APP_NAME");

		String templateFileName = null;
		if (config.hasPath("template-file"))
		{
			templateFileName = config.getString("template-file");
		} else if (appName != null) {
			templateFileName = "/opt/" + appName + ".conf.j2";
		} else {
			Optional<File> result;
			try (Stream<Path> listing = Files.list(Paths.get("/opt"))) {
				// Files.list gives no ordering guarantee, so if several files match, which one is
				// taken is unspecified.
				result = listing.filter(path -> path.getFileName().toString().endsWith(".conf.j2"))
						.map(path -> path.toFile())
						.filter(file -> file.isFile())
						.filter(file -> file.canRead())
						.findFirst();
			}
			if (result.isPresent()) {
				templateFileName = result.get().getAbsolutePath();
			} else {
				throw new IllegalArgumentException("No template file configured. template-processor.template-file not defined and APP_NAME not set");

			}
		}

		String outputFileName = null;
		if (config.hasPath("output-file"))
		{
			outputFileName = config.getString("output-file");
		} else if (appName != null) {
			outputFileName = "/opt/" + appName + ".conf";
		} else if (templateFileName.endsWith(".j2")) {
			// Strip the ".j2" suffix to derive the output file name
			outputFileName = templateFileName.substring(0, templateFileName.length() - 3);
			System.out.println("No output file name provided. Detected .j2 template. Using " + outputFileName + " as output");
		} else {
			throw new IllegalArgumentException("No output file configured. template-processor.output-file not defined and APP_NAME not set");
		}

		// These checks matter most for configured or env-derived paths; a file found by the /opt
		// scan already passed isFile and canRead.
		File templateFile = new File(templateFileName);
		if (!templateFile.exists()) {
			throw new IllegalArgumentException("Input template file " + templateFileName + " does not exist. Exiting.");
		} else if (!templateFile.isFile()) {
			throw new IllegalArgumentException("Input template file " + templateFileName + " is not a standard file. Exiting.");
		} else if (!templateFile.canRead()) {
			throw new IllegalArgumentException("Input template file " + templateFileName + " is not readable. Exiting.");
		}

		
		Map<String,Object> sourcesTemplateBindings = new HashMap<>();

		Config sourcesConfig = config.hasPath(SOURCES_PATH) ? 
				config.getConfig(SOURCES_PATH) : ConfigFactory.empty("Default sources config");

		// With no sources or scripts entry, the list is empty and no process is started.
		List<String> scripts = sourcesConfig.hasPath(SCRIPTS_PATH) ? 
				sourcesConfig.getStringList(SCRIPTS_PATH) : DEFAULT_SCRIPTS_LIST;

		// Every script writes into the same map, so a key emitted by a later script replaces the
		// value from an earlier one.
		for (String script : scripts) {
			getScriptValues(script, sourcesTemplateBindings);
		}

		// The script values must be added before getBindings runs so they are part of the map used
		// to render.
		templateBindings.addBindings(sourcesTemplateBindings);

		Map<String,Object> renderedTemplateBindings = templateBindings.getBindings(sourcesConfig);
		
		// Every binding, values included, is echoed to stderr.
		renderedTemplateBindings.forEach((key, value) -> System.err.println("Template Key: " + key + "=" + value));

		Jinjava jinjava = new Jinjava();
		
		// The empty prefix lets templates call env_var(...) without a namespace, bound to
		// JinjaFunctions.envLookup with two String parameters.
		jinjava.getGlobalContext().registerFunction(new ELFunctionDefinition(
			    "",
			    "env_var",
			    JinjaFunctions.class,
			    "envLookup",
			    String.class, String.class
			));
		
		jinjava.getGlobalContext().registerFunction(new ELFunctionDefinition(
			    "",
			    "env_defined",
			    JinjaFunctions.class,
			    "envDefined",
			    String.class
			));

		jinjava.getGlobalContext().registerFunction(new ELFunctionDefinition(
			    "",
			    "stringToList",
			    JinjaFunctions.class,
			    "stringToList",
			    String.class, String.class
			));

		String template = com.google.common.io.Files.toString(templateFile, StandardCharsets.UTF_8);

		String renderedTemplate = jinjava.render(template, renderedTemplateBindings);
		
		// A configured output-file that is empty or only spaces sends the rendered text to stdout
		// instead of a file.
		if (outputFileName != null && !"".equals(outputFileName.trim())) {

			com.google.common.io.Files.write(renderedTemplate, new File(outputFileName), StandardCharsets.UTF_8);
		} else {
			System.out.println(renderedTemplate);
		}

	}
	
	/**
	 * Runs one script, reads its stdout line by line, and puts each matching key/value pair into
	 * the given map; lines that don't match are only logged.
	 */
	private void getScriptValues(String cmdPath, Map<String,Object> templateBindings) throws Exception {
		
		final String keyCaptureGroup = "key";
		final String valueCaptureGroup = "value";
		// Scripts emit bindings as lines of the form "key:<name> value:<value>"
		final String bindingRegex = "key:(?<" + keyCaptureGroup + ">.*)\\p{Space}value:(?<" + valueCaptureGroup + ">.*)";
		
		System.err.println("Running " + cmdPath);
		
		// Split on whitespace like Runtime.exec. The script's stderr goes straight to ours, so it
		// cannot fill a pipe and block the script.
		Process proc = new ProcessBuilder(cmdPath.trim().split("\\s+"))
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8));

		// Because the key group is greedy, it runs up to the last whitespace before "value:". For
		// example, "key:a value:b value:c" gives key "a value:b" and value "c".
		Pattern pattern = Pattern.compile(bindingRegex);
		
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				System.err.println("Script output: " + line);
				
				Matcher matcher = pattern.matcher(line);
				
				// matches() needs the whole line to fit the pattern, so text before "key:" makes
				// the line be ignored.
				if (matcher.matches()) {
					
					String key = matcher.group(keyCaptureGroup).trim();
					
					// Lines whose key is blank after trimming are skipped; values may be empty.
					if (key.length() > 0) {
						String value = matcher.group(valueCaptureGroup).trim();
						templateBindings.put(key, value);
					}
				}
			}
		} finally {
			reader.close();
		}
		
		// Stdout is read to the end before waiting, so the script never blocks on a full output
		// pipe while this thread waits.
		proc.waitFor();
	}
}

/*
 * Command-line entry point. main reads /opt/template-processor.conf, if present, over the
 * classpath reference config and passes the "template-processor" section to run. run then
 * dispatches to a named command or, with no arguments, to run-commands. The first argument selects
 * the command and the remaining arguments are passed on. Note that "process-properties" here maps
 * to ProcessPropertiesCommand, while inside run-commands the same name maps to
 * ProcessPropertiesCommandV2.
 */
package com.brilabex.docker.templateprocessor;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@SuppressFBWarnings(value = "DMI_HARDCODED_ABSOLUTE_FILENAME" ,justification = "We're a command line utility, it's ok")
public class TemplateProcessor
{
	private static final Map<String,Command> commands = new HashMap<>();
	
	static {
		commands.put("run-commands", RunCommandsCommand.INSTANCE);
		commands.put("process-template", ProcessTemplateCommand.INSTANCE);
		commands.put("process-properties", ProcessPropertiesCommand.INSTANCE);
		commands.put("cli", ProcessCLICommand.INSTANCE);
	}

	public void run(final Config config, final TemplateBindings templateBindings, final String[] args) throws Exception {
		
		Command command = null;
		String[] commandArgs = null;
		
		// With no arguments, commandArgs stays null and that null is what the command receives.
		if (args.length == 0)
		{
			command = RunCommandsCommand.INSTANCE;
		} else {
			String commandName = args[0];
			command = commands.get(commandName);
			
			if (command == null) {
				throw new IllegalArgumentException("Unknown command " + commandName);
			}
			
			// For example, ["cli", "-x", "y"] selects cli and passes ["-x", "y"].
			commandArgs = new String[args.length - 1];
			
			System.arraycopy(args, 1, commandArgs, 0, args.length - 1);
		}
		
		// The template command reads its settings from its own sub-section
		if (command == ProcessTemplateCommand.INSTANCE) {
			Config commandConfig = config.getConfig("template-processor");
			
			command.run(commandConfig, templateBindings, commandArgs);
		} else {
			command.run(config, templateBindings, commandArgs);
		}
		
	}

	public static void main(String[] args) throws Exception
	{
		Config referenceConfig = ConfigFactory.defaultReference();
		
		File file = new File("/opt/template-processor.conf");
		
		// Values from the file win, and anything it lacks falls back to the reference config.
		Config rootConfig = file.exists() ? 
				ConfigFactory.parseFile(file).withFallback(referenceConfig) : referenceConfig;
		
		TemplateProcessor templateProcessor = new TemplateProcessor();

		Config config = rootConfig.getConfig("template-processor");

		ExtraBindings templateBindings = new ExtraBindings();

		templateProcessor.run(config, templateBindings, args);
	}
}

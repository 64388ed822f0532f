/*
 * Runs, in order, each entry of the "commands" config list. It looks up the entry's "type" in a
 * fixed map and passes that entry's own config, the shared TemplateBindings and the caller's args.
 * An unknown type throws, which stops the remaining entries after the earlier ones have already
 * run.
 */
package com.brilabex.docker.templateprocessor;

import com.typesafe.config.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum RunCommandsCommand implements Command {
	INSTANCE;
	
	private final Map<String,Command> commands;
	
	private RunCommandsCommand() {
		commands = new HashMap<>();
		commands.put("process-template", ProcessTemplateCommand.INSTANCE);
		commands.put("process-properties", ProcessPropertiesCommandV2.INSTANCE);
	}

	@Override
	public void run(Config config, TemplateBindings templateBindings, String[] args) throws Exception {
		List<? extends Config> commandConfigs = config.getConfigList("commands");
		
		for (Config commandConfig : commandConfigs) {
			
			String type = commandConfig.getString("type");
			
			Command command = commands.get(type);
			
			if (command == null) {
				throw new IllegalArgumentException("Unknown command " + type);
			}
			
			System.out.println("Running command with config:");
			System.out.println(commandConfig);

			// The same TemplateBindings instance goes to every command in turn.
			command.run(commandConfig, templateBindings, args);
			
		}
	}

}

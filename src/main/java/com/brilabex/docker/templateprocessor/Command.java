/*
 * Single entry point that each command implements, receiving configuration, bindings and
 * arguments.
 */
package com.brilabex.docker.templateprocessor;

import com.typesafe.config.Config;

public interface Command {
  void run(Config config, TemplateBindings templateBindings, String[] args) throws Exception;
}

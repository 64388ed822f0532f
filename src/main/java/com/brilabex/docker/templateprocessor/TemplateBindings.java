/*
 * Supplies template bindings: callers add maps of values, then ask for the combined map for a
 * sources config.
 */
package com.brilabex.docker.templateprocessor;

import com.typesafe.config.Config;

import java.util.Map;

public interface TemplateBindings {
	
	void addBindings(Map<String,Object> bindings) throws Exception;
	
	Map<String,Object> getBindings(final Config sourcesConfig) throws Exception;
}

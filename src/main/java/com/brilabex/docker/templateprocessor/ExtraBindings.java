/*
 * Keeps template bindings in one mutable map: addBindings merges into it, with a repeated key
 * taking the newer value, and getBindings ignores its config and returns that same map.
 */
package com.brilabex.docker.templateprocessor;

import com.typesafe.config.Config;

import java.util.HashMap;
import java.util.Map;

public class ExtraBindings implements TemplateBindings {

  private final Map<String, Object> templateBindings = new HashMap<>();

  @Override
  public Map<String, Object> getBindings(Config sourcesConfig) {
    return templateBindings;
  }

  @Override
  public void addBindings(Map<String, Object> moreBindings) {
    templateBindings.putAll(moreBindings);
  }
}

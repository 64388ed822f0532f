/*
 * Exercises the template processor end to end through its run entry point: commands given as CLI
 * arguments or as config entries, script sources whose "key:... value:..." output lines become
 * template bindings, the template functions, and property-file rewriting from prefixed variables.
 * Each test writes its inputs into a JUnit temporary directory and checks the files written back
 * there.
 */
package com.brilabex.docker.templateprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class TemplateProcessorTest {

  @TempDir
  Path dir;

  /**
   * Writes the text as the file's whole content and returns its path, so it can go straight into
   * -i flags or config strings.
   */
  private Path write(final String name, final String text) throws Exception {
    return Files.writeString(dir.resolve(name), text);
  }

  /**
   * Parses the config text fresh and passes a new ExtraBindings on each call, so script bindings
   * from one run never carry into another.
   */
  private void run(final String conf, final String... args) throws Exception {
    new TemplateProcessor().run(ConfigFactory.parseString(conf), new ExtraBindings(), args);
  }

  @Test
  void processPropertiesOverridesAddsAndKeepsComments() throws Exception {
    final Path in = write("in.properties", "# kept\ndb-host_name=localhost\nport=1\n");
    final Path out = dir.resolve("out.properties");
    // Only names with the TWX prefix are applied. After the prefix, "_H_" becomes "-", "__"
    // becomes "_" and a single "_" becomes ".", so TWX_db_H_host__name overrides db-host_name.
    ProcessPropertiesCommand.INSTANCE.run(ConfigFactory.empty(),
        new String[] {"-i", in.toString(), "-o", out.toString(), "-p", "TWX"},
        Map.of("TWX_db_H_host__name", "db1", "TWX_new_x_H_", "v", "OTHER", "x"));
    final String text = Files.readString(out);
    assertTrue(text.contains("# kept"), text);
    assertTrue(text.contains("db-host_name=db1"), text);
    assertTrue(text.contains("port=1"), text);
    // A key absent from the input is added in "key = value" form, while matched lines keep their
    // original spacing.
    assertTrue(text.contains("new.x- = v"), text);
    assertTrue(!text.contains("OTHER"), text);
  }

  @Test
  void cliRendersScriptBindingsAndFunctions() throws Exception {
    final Path template = write("t.j2",
        "{{ host }} {{ env_var('TP_TEST_UNSET', 'dflt') }}"
        + "{% for i in stringToList('a , b,c', ',') %}[{{ i }}]{% endfor %}");
    final Path out = dir.resolve("out.txt");
    // The echo script prints one binding line, giving host=db1. The unset variable falls back to
    // 'dflt', and stringToList trims each item, so 'a , b,c' yields a, b, c.
    run("sources.scripts = [\"echo key:host value:db1\"]", "cli", "-i", template.toString(), "-o", out.toString());
    assertEquals("db1 dflt[a][b][c]", Files.readString(out));
    assertThrows(IllegalArgumentException.class,
        () -> run("", "cli", "-i", dir.resolve("missing.j2").toString(), "-o", out.toString()));
  }

  /**
   * The separate-thread timeout lets the test fail instead of hanging if reading the script's
   * output stalls.
   */
  @Test
  @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void scriptLinesFollowTheKeyValueFormat() throws Exception {
    // More output than a pipe holds, on stdout or stderr, must not block the script.
    final Path script = write("bind.sh", "i=0; while [ $i -lt 3000 ]; do echo \"key:k$i value:filler line $i\"; echo \"noise line $i from the script on its error output\" >&2; i=$((i+1)); done\n"
        + "echo 'no binding here'\necho 'key:a value:b value:c'\necho 'key:  value:x'\necho 'key:e value:'\n");
    final Path template = write("t.j2", "{{ k2999 }}");
    final ExtraBindings bindings = new ExtraBindings();
    new TemplateProcessor().run(ConfigFactory.parseString("sources.scripts = [\"sh " + script + "\"]"), bindings,
        new String[] {"cli", "-i", template.toString(), "-o", dir.resolve("out.txt").toString()});
    assertEquals("filler line 2999", Files.readString(dir.resolve("out.txt")));
    final Map<String, Object> values = bindings.getBindings(null);
    // The count is the 3000 loop keys plus "a" and "e". The line without "key:" and the line with
    // a blank key add nothing.
    assertEquals(3002, values.size());
    // The key runs up to the last " value:", so the earlier " value:b" stays part of the key.
    assertEquals("c", values.get("a value:b"));
    assertEquals("", values.get("e"));
  }

  @Test
  void processTemplateReadsItsSectionAndDropsJ2() throws Exception {
    final Path template = write("app.conf.j2", "name={{ name }}");
    // process-template takes its settings from the template-processor section. With no output file
    // set, it writes next to the template with the .j2 suffix removed.
    run("template-processor { template-file = \"" + template + "\", sources.scripts = [\"echo key:name value:app\"] }",
        "process-template");
    assertEquals("name=app", Files.readString(dir.resolve("app.conf")));
  }

  @Test
  void runCommandsRunsEachEntryAndRejectsUnknownNames() throws Exception {
    final Path template = write("a.j2", "v={{ v }}");
    final Path in = write("in.properties", "k=1\n");
    run("commands = [ { type = process-template, template-file = \"" + template + "\", output-file = \""
        + dir.resolve("a.out") + "\", sources.scripts = [\"echo key:v value:2\"] },"
        + " { type = process-properties, input-file = \"" + in + "\", output-file = \""
        + dir.resolve("out.properties") + "\", env-prefix = TP_TEST_NONE } ]");
    assertEquals("v=2", Files.readString(dir.resolve("a.out")));
    // No variable carries the TP_TEST_NONE prefix, so the properties pass through unchanged.
    assertEquals("k=1\n", Files.readString(dir.resolve("out.properties")));
    assertThrows(IllegalArgumentException.class, () -> run("commands = [ { type = nope } ]"));
    // An unknown top-level command name also fails with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> run("", "nope"));
  }

  @Test
  void bundledDefaultsRunCliAndNoArgumentRun() throws Exception {
    // The bundled reference config's template-processor section serves as the defaults for both
    // runs below.
    final Config defaults = ConfigFactory.defaultReference().getConfig("template-processor");
    final Path template = write("t.j2", "x={{ env_defined('TP_TEST_UNSET') }}");
    final Path out = dir.resolve("out.txt");
    new TemplateProcessor().run(defaults, new ExtraBindings(), new String[] {"cli", "-i", template.toString(), "-o", out.toString()});
    assertEquals("x=false", Files.readString(out));
    // With no arguments the run must complete without throwing; its output is not checked.
    new TemplateProcessor().run(defaults, new ExtraBindings(), new String[0]);
  }
}

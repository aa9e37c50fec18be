/*
 * Runs the extractor end to end on small Maven projects written into a temporary directory, then
 * reads back the JSON it writes and checks the run commands and a few summary fields. Each test
 * writes a pom.xml and sources under dir/project and calls TestExtractor.main with output set to
 * dir/out. It then reads a file named from the module's pom name or, when there is none, its
 * artifactId. Expected commands use Maven's -Dtest=package.Class#method form, and nested classes
 * are joined with $ and quoted. The last test drives the same work through the Maven goal.
 */
package io.nordanix.testextractor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestExtractorTest {

  /**
   * JUnit gives each test its own fresh directory, so the fixed project and out paths never clash
   * between tests.
   */
  @TempDir
  Path dir;

  /**
   * Creates parent directories first, since Files.writeString fails when they are missing; an
   * existing file is overwritten.
   */
  static void write(Path root, String relative, String content) throws IOException {
    Path file = root.resolve(relative);
    Files.createDirectories(file.getParent());
    Files.writeString(file, content);
  }

  /**
   * Parses a file from dir/out; throws IOException if the extractor wrote no file of that name.
   */
  JsonNode read(String fileName) throws IOException {
    return new ObjectMapper().readTree(dir.resolve("out").resolve(fileName).toFile());
  }

  /**
   * Collects the command field of each element of the tests array into a set, so the order of
   * tests in the file is never checked.
   */
  static Set<String> commands(JsonNode json) {
    Set<String> commands = new HashSet<>();
    json.get("tests").forEach(test -> commands.add(test.get("command").asText()));
    return commands;
  }

  /**
   * Builds a one-module project whose pom name Demo gives Demo_tests.json. CalcTest yields five
   * tests: adds, off (disabled), param (parameterized), Inner.deep (nested) and inherited from the
   * abstract BaseTest. The unannotated helper must not appear.
   */
  Path junit5Project() throws IOException {
    Path project = dir.resolve("project");
    write(project, "pom.xml", "<project><artifactId>demo</artifactId><name>Demo</name></project>");
    write(project, "src/test/java/com/ex/BaseTest.java", "package com.ex;\n"
        + "import org.junit.jupiter.api.Test;\n"
        + "public abstract class BaseTest { @Test void inherited() {} }\n");
    write(project, "src/test/java/com/ex/CalcTest.java", "package com.ex;\n"
        + "import org.junit.jupiter.api.Disabled;\n"
        + "import org.junit.jupiter.api.Nested;\n"
        + "import org.junit.jupiter.api.Test;\n"
        + "import org.junit.jupiter.params.ParameterizedTest;\n"
        + "class CalcTest extends BaseTest {\n"
        + "  @Test void adds() {}\n"
        + "  @Disabled @Test void off() {}\n"
        + "  @ParameterizedTest void param(int x) {}\n"
        + "  void helper() {}\n"
        + "  @Nested class Inner { @Test void deep() {} }\n"
        + "}\n");
    return project;
  }

  /**
   * Appends extra flags after the fixed input, output and framework pairs; for example, one extra
   * flag gives seven entries with the flag last.
   */
  String[] args(Path project, String framework, String... more) {
    String[] base = {"-input", project.toString(), "-output", dir.resolve("out").toString(), "-framework",
        framework};
    String[] all = new String[base.length + more.length];
    System.arraycopy(base, 0, all, 0, base.length);
    System.arraycopy(more, 0, all, base.length, more.length);
    return all;
  }

  @Test
  void writesOneCommandPerJUnit5Test() throws IOException {
    TestExtractor.main(args(junit5Project(), "junit5"));

    JsonNode json = read("Demo_tests.json");
    // The set must match exactly: the disabled test is still listed by default, and the inherited
    // method appears only under CalcTest, with no command for the abstract BaseTest.
    assertEquals(Set.of("mvn test -Dtest=com.ex.CalcTest#adds", "mvn test -Dtest=com.ex.CalcTest#inherited",
        "mvn test -Dtest='com.ex.CalcTest$Inner#deep'", "mvn test -Dtest=com.ex.CalcTest#off",
        "mvn test -Dtest=com.ex.CalcTest#param"), commands(json));
    assertEquals(5, json.get("total_tests").asInt());
    assertEquals("maven", json.get("build_tool").asText());
  }

  @Test
  void leavesOutDisabledJUnit5TestsOnRequest() throws IOException {
    TestExtractor.main(args(junit5Project(), "junit5", "-remove_disabled_tests"));

    Set<String> commands = commands(read("Demo_tests.json"));
    // With the flag only off drops out, leaving four of the five.
    assertEquals(4, commands.size());
    assertFalse(commands.contains("mvn test -Dtest=com.ex.CalcTest#off"));
  }

  @Test
  void findsEveryTestWhateverItsImportsOrClassNames() throws IOException {
    // Base has no Test suffix and y.FooTest imports no Test annotation, yet the nested classes
    // inherited from Base are expected under each subclass in both packages, and the wildcard
    // import in x.FooTest still counts.
    Path project = dir.resolve("project");
    write(project, "pom.xml", "<project><artifactId>scan</artifactId></project>");
    write(project, "src/test/java/x/Base.java", "package x;\n"
        + "import org.junit.jupiter.api.Nested;\n"
        + "import org.junit.jupiter.api.Test;\n"
        + "public abstract class Base {\n"
        + "  @Nested class WhenEmpty { @Test void size() {} }\n"
        + "  @Nested class WhenFull { @Test void size() {} }\n"
        + "}\n");
    write(project, "src/test/java/x/FooTest.java", "package x;\n"
        + "import org.junit.jupiter.api.*;\n"
        + "class FooTest extends Base { @Test void size() {} @Nested class Inner { @Test void a() {} } }\n");
    write(project, "src/test/java/x/BarTest.java", "package x;\n"
        + "import org.junit.jupiter.api.Nested;\n"
        + "import org.junit.jupiter.api.Test;\n"
        + "class BarTest { @Nested class Inner { @Test void b() {} } }\n");
    write(project, "src/test/java/y/FooTest.java", "package y;\n"
        + "import org.junit.jupiter.params.ParameterizedTest;\n"
        + "import x.Base;\n"
        + "class FooTest extends Base { @ParameterizedTest void param(int x) {} }\n");

    TestExtractor.main(args(project, "junit5"));

    Set<String> commands = commands(read("scan_tests.json"));
    // containsAll lets extra commands pass; the set is printed as the failure message.
    assertTrue(commands.containsAll(Set.of("mvn test -Dtest=x.FooTest#size", "mvn test -Dtest=y.FooTest#param",
        "mvn test -Dtest='x.FooTest$WhenEmpty#size'", "mvn test -Dtest='x.FooTest$WhenFull#size'",
        "mvn test -Dtest='y.FooTest$WhenEmpty#size'", "mvn test -Dtest='y.FooTest$WhenFull#size'",
        "mvn test -Dtest='x.FooTest$Inner#a'", "mvn test -Dtest='x.BarTest$Inner#b'")), commands.toString());
  }

  @Test
  void leavesOutDisabledTestNGTestsOnRequest() throws IOException {
    Path project = dir.resolve("project");
    // The organization name is expected not to name the file; ng_tests.json comes from the
    // artifactId.
    write(project, "pom.xml", "<project><artifactId>ng</artifactId>"
        + "<organization><name>Acme</name></organization></project>");
    write(project, "src/test/java/ng/NgTest.java", "package ng;\n"
        + "import org.testng.annotations.Test;\n"
        + "public class NgTest {\n"
        + "  @Test public void on() {}\n"
        + "  @Test(enabled = false) public void off() {}\n"
        + "}\n");

    // enabled = false marks a TestNG test as disabled, so only on remains.
    TestExtractor.main(args(project, "testng", "-remove_disabled_tests"));

    assertEquals(Set.of("mvn test -Dtest=ng.NgTest#on"), commands(read("ng_tests.json")));
  }

  @Test
  void writesOneFilePerModuleNamedFromTheModule() throws IOException {
    Path project = dir.resolve("project");
    // alpha has a name and beta only an artifactId, so the files are expected to be
    // Alpha_tests.json and beta_tests.json; no file is expected for the root, which has no tests.
    write(project, "pom.xml", "<project><artifactId>root</artifactId><name>Root</name>"
        + "<modules><module>alpha</module><module>beta</module></modules></project>");
    write(project, "alpha/pom.xml", "<project><parent><artifactId>root</artifactId></parent>"
        + "<artifactId>alpha</artifactId><name>Alpha</name></project>");
    // ${project.build.directory} is expected to resolve to beta/target, so
    // surefire_outputDirectory reads beta/target/custom-reports.
    write(project, "beta/pom.xml", "<project><parent><artifactId>root</artifactId></parent>"
        + "<artifactId>beta</artifactId><build><plugins><plugin><artifactId>maven-surefire-plugin</artifactId>"
        + "<configuration><reportsDirectory>${project.build.directory}/custom-reports</reportsDirectory></configuration>"
        + "</plugin></plugins></build></project>");
    String test = "package m;\nimport org.junit.jupiter.api.Test;\nclass %s { @Test void t() {} }\n";
    write(project, "alpha/src/test/java/m/ATest.java", String.format(test, "ATest"));
    write(project, "beta/src/test/java/m/BTest.java", String.format(test, "BTest"));

    TestExtractor.main(args(project, "junit5"));

    // Files.list holds the directory open until the stream is closed, hence try-with-resources.
    try (var files = Files.list(dir.resolve("out"))) {
      assertEquals(Set.of("Alpha_tests.json", "beta_tests.json"),
          files.map(file -> file.getFileName().toString()).collect(Collectors.toSet()));
    }
    assertEquals(Set.of("mvn test -Dtest=m.ATest#t"), commands(read("Alpha_tests.json")));
    assertEquals(project.resolve("beta/target/custom-reports").toString(),
        read("beta_tests.json").get("surefire_outputDirectory").asText());
  }

  @Test
  void mavenGoalWritesTheJson() throws Exception {
    // Only input and output are set and framework is left unset, yet five tests are expected, the
    // same as with junit5.
    TestExtractorMojo mojo = new TestExtractorMojo();
    set(mojo, "input", junit5Project().toString());
    set(mojo, "output", dir.resolve("out").toString());

    mojo.execute();

    assertEquals(5, read("Demo_tests.json").get("total_tests").asInt());

    TestExtractorMojo badInput = new TestExtractorMojo();
    set(badInput, "input", dir.resolve("missing").toString());
    set(badInput, "output", dir.resolve("out").toString());
    // A missing input directory is expected to surface as MojoExecutionException rather than any
    // other exception.
    assertThrows(MojoExecutionException.class, badInput::execute);
  }

  static void set(Object target, String fieldName, Object value) throws ReflectiveOperationException {
    // getDeclaredField looks only at the object's own class, not its superclasses; setAccessible
    // lets private fields be written.
    Field field = target.getClass().getDeclaredField(fieldName);
    field.setAccessible(true);
    field.set(target, value);
  }
}

package io.nordanix.testextractor.constants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TestExtractorConstants {

  /**
   * Maps a build tool name to the file names that mark a project as using that tool. It is filled
   * in the static block below and stays mutable.
   */
  public static final Map<String, Set<String>> BUILD_TOOL_IDENTIFIERS =
      new HashMap<String, Set<String>>();

  /**
   * The template for the name of the JSON file the extractor will create on a successful run.
   */
  public static final String JSON_OUTPUT_FILE_TEMPLATE = "{name}_tests.json";

  /**
   * The default surefire reports directory for maven.
   */
  public static final String DEFAULT_SUREFIRE_REPORTS_DIR = "target/surefire-reports";

  /**
   * The tags to search for in a pom file to get the surefire reports directory.
   */
  public static final String[] SUREFIRE_REPORT_TAGS =
      new String[] {"outputDirectory", "reportsDirectory"};

  public static final String POM_XML_FILE = "pom.xml";

  public static final String MAVEN_NAME_TAG = "name";

  public static final String MAVEN_ARTIFACT_ID_TAG = "artifactId";

  public static final String MAVEN_MODULES_TAG = "modules";

  public static final String MAVEN_MODULE_TAG = "module";

  public static final String MAVEN_PARENT_TAG = "parent";

  static {
    // This block runs after BUILD_TOOL_IDENTIFIERS is assigned only because it comes later in the
    // source. If the field were moved below the block, the puts would hit null.
    Set<String> mavenIdentifiers = new HashSet<>(Arrays.asList(POM_XML_FILE));
    BUILD_TOOL_IDENTIFIERS.put("maven", mavenIdentifiers);

    Set<String> gradleIdentifiers = new HashSet<>(Arrays.asList("build.gradle", "build.gradle.kts"));
    BUILD_TOOL_IDENTIFIERS.put("gradle", gradleIdentifiers);

    Set<String> antIdentifiers = new HashSet<>(Arrays.asList("build.xml"));
    BUILD_TOOL_IDENTIFIERS.put("ant", antIdentifiers);
  }

}

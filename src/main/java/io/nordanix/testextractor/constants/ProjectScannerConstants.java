package io.nordanix.testextractor.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the fixed strings used while scanning projects and building test commands. The private
 * constructor keeps the class from being instantiated.
 */
public class ProjectScannerConstants {

  private ProjectScannerConstants() {}

  /**
   * The java extension.
   */
  public static final String JAVA_EXTENSION = ".java";

  /**
   * The unknown class name.
   */
  public static final String UNKNOWN_CLASS = "Unknown";

  /**
   * The maven command prefix.
   */
  public static final String MAVEN_CMD_PREFIX = "mvn test -Dtest=";


  /**
   * The mvn test command.
   */
  public static final String MVN_TEST_CMD = "mvn test";

  /**
   * The test argument prefix used in a maven command.
   */
  public static final String TEST_ARG_PREFIX = "-Dtest=";

  /**
   * The test method separator used in a maven command.
   */
  public static final String TEST_METHOD_SEPARATOR = "#";

  /**
   * Separator for nested classes.
   */
  public static final String NESTED_CLASS_SEPARATOR = "$";

  /**
   * A single quote.
   */
  public static final String SINGLE_QUOTE = "'";

  /**
   * The JUnit 5 annotation that marks a test as disabled and its FQN.
   */
  public static final Map<String, String> JUNIT5_DISABLED_ANNOTATION_MAP = new HashMap<>();
  static {
    // Maps the simple annotation name to its fully qualified name. The map is a plain HashMap, so
    // any put elsewhere changes it for every reader.
    JUNIT5_DISABLED_ANNOTATION_MAP.put("Disabled", "org.junit.jupiter.api.Disabled");
  }

  /**
   * The nested test class annotation.
   */
  public static final String NESTED_ANNOTATION = "Nested";

  /**
   * The TestNG annotation attribute that marks a test as disabled.
   */
  public static final String TESTNG_ENABLED_ATTRIBUTE = "enabled";
}

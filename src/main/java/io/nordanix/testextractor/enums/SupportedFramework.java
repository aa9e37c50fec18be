/*
 * Lists each supported test framework with a lowercase name and an unmodifiable map from short
 * test annotation names to fully qualified names, which callers query by short name or as a whole.
 */
package io.nordanix.testextractor.enums;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum SupportedFramework {

  JUNIT5("junit5", createMap("Test", "org.junit.jupiter.api.Test", "ParameterizedTest",
      "org.junit.jupiter.params.ParameterizedTest", "RepeatedTest",
      "org.junit.jupiter.api.RepeatedTest", "TestFactory", "org.junit.jupiter.api.TestFactory")),

  TESTNG("testng",
      createMap("Test", "org.testng.annotations.Test"));

  private final String name;
  private final Map<String, String> annotationsToFQNs;

  SupportedFramework(String name, Map<String, String> annotationsToFQNs) {
    this.name = name;
    this.annotationsToFQNs = annotationsToFQNs;
  }

  /**
   * Reads arguments as alternating key and value, e.g. ("Test", "org.testng.annotations.Test")
   * gives one entry; an odd count throws during enum initialization, so the class fails to load.
   */
  private static Map<String, String> createMap(String... values) {
    if (values.length % 2 != 0) {
      throw new IllegalArgumentException("Odd number of arguments");
    }

    Map<String, String> result = new HashMap<>();
    for (int i = 0; i < values.length; i += 2) {
      result.put(values[i], values[i + 1]);
    }
    return Collections.unmodifiableMap(result);
  }

  public String getName() {
    return this.name;
  }

  public Set<String> getShortAnnotations() {
    return this.annotationsToFQNs.keySet();
  }

  public Map<String, String> getAnnotationsToFQNs() {
    return this.annotationsToFQNs;
  }

  /**
   * Returns null for a short name the framework does not map.
   */
  public String getFQNForAnnotation(String annotation) {
    return this.annotationsToFQNs.get(annotation);
  }
}

/*
 * Holds the single shared set of run settings: the parser fills it once through setArguments, and
 * the entry point and scanner read it back through the getters.
 */
package io.nordanix.testextractor.core;

import io.nordanix.testextractor.enums.SupportedFramework;

public class CommandLineArguments {

  private static CommandLineArguments instance;
  private String inputDir;
  private String outputDir;
  private SupportedFramework framework;
  private boolean removeDisabledTests;

  private CommandLineArguments() {}

  /**
   * Creates the instance on first call, so every caller gets the same object, including static
   * fields set before parsing, and they see values stored later.
   */
  public static CommandLineArguments getInstance() {
    if (instance == null) {
      instance = new CommandLineArguments();
    }
    return instance;
  }

  public void setArguments(String inputDir, String outputDir, SupportedFramework framework,
      boolean removeDisabledTests) {
    this.inputDir = inputDir;
    this.outputDir = outputDir;
    this.framework = framework;
    this.removeDisabledTests = removeDisabledTests;
  }

  public String getInputDir() {
    return inputDir;
  }

  public String getOutputDir() {
    return outputDir;
  }

  public SupportedFramework getFramework() {
    return framework;
  }

  public boolean shouldRemoveDisabledTests() {
    return removeDisabledTests;
  }
}

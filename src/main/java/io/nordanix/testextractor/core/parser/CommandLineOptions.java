/*
 * Declares the accepted options: three required ones that take a value, a help switch, and a
 * value-less switch for removing disabled tests, all written with a single dash such as -input.
 */
package io.nordanix.testextractor.core.parser;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class CommandLineOptions extends Options {

  public static final String INPUT_DIR = "input";
  public static final String OUTPUT_DIR = "output";
  public static final String FRAMEWORK = "framework";
  public static final String REMOVE_DISABLED_TESTS = "remove_disabled_tests";

  public CommandLineOptions() {
    // Help is optional so "-h" alone is valid; the parser looks for it before the required options
    // are enforced.
    addOption(Option.builder("h").desc("Show this help").build());

    addOption(Option.builder(INPUT_DIR).desc("Input directory").required()
        .hasArg().argName("input_directory").build());

    addOption(Option.builder(OUTPUT_DIR).desc("Output directory").required()
        .hasArg().argName("output_directory").build());

    addOption(Option.builder(FRAMEWORK).desc("Test framework").required()
        .hasArg().argName("test_framework").build());

    addOption(Option.builder(REMOVE_DISABLED_TESTS).desc("Remove disabled tests").build());

  }
}

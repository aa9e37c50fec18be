/*
 * Validates command-line input with Apache Commons CLI and stores it in the shared settings
 * singleton. A call either returns false after printing help, sets all four settings, or throws;
 * settings are written only after every check passes, so a failed call leaves earlier values in
 * place.
 */
package io.nordanix.testextractor.core.parser;

import io.nordanix.testextractor.core.CommandLineArguments;
import io.nordanix.testextractor.enums.SupportedFramework;
import io.nordanix.testextractor.utils.FileUtility;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;

@Log4j2
public class CommandLineArgumentsParser {

  private static CommandLineArguments cmdArgs = CommandLineArguments.getInstance();

  /**
   * Parses the command-line arguments and sets them in the CommandLineArguments instance.
   *
   * @param args the command-line arguments to parse.
   * @return {@code true} if the arguments were successfully parsed and set, {@code false} otherwise.
   * @throws ParseException if there is an error parsing the command line.
   */
  public boolean parseAndSet(String[] args) throws ParseException {
    CommandLineOptions options = new CommandLineOptions();
    // Help is looked for by hand before parsing, because the other options are required and
    // parsing without them would throw a missing-option error instead of showing usage.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-h")) {
        printUsage(options);
        return false;
      }
    }

    CommandLineParser parser = new DefaultParser();
    CommandLine arguments = parser.parse(options, args);
    setArgumentsIfValid(arguments);
    return true;
  }

  /**
   * Checks run in the order input, output, framework, and the first failure throws
   * IllegalArgumentException, which the entry point's catch reports as an error.
   */
  private void setArgumentsIfValid(CommandLine parsedArgs) {
    String inputDir = parsedArgs.getOptionValue(CommandLineOptions.INPUT_DIR);
    if (!FileUtility.isValidDirectory(inputDir)) {
      throw new IllegalArgumentException("Invalid input directory: " + inputDir);
    }

    String outputDir = parsedArgs.getOptionValue(CommandLineOptions.OUTPUT_DIR);
    if (!FileUtility.canUseAsOutputDirectory(outputDir)) {
      throw new IllegalArgumentException(
          "Output path exists but is not a directory or it cannot be created: " + outputDir);
    }

    String frameworkName = parsedArgs.getOptionValue(CommandLineOptions.FRAMEWORK);
    SupportedFramework framework;
    try {
      // Matching is on the upper-cased enum constant name, e.g. "junit5" becomes JUNIT5; an
      // unknown name such as "spock" makes valueOf throw, and it is rethrown with the name as the
      // user gave it.
      framework = SupportedFramework.valueOf(frameworkName.toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Unsupported framework: " + frameworkName);
    }

    // When the flag is absent, disabled tests are kept.
    boolean removeDisabledTests = parsedArgs.hasOption(CommandLineOptions.REMOVE_DISABLED_TESTS);

    cmdArgs.setArguments(inputDir, outputDir, framework, removeDisabledTests);
    printArguments();
  }


  private void printUsage(CommandLineOptions options) {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp("java -jar TestExtractor-jar-with-dependencies.jar", options, true);
    System.out.println();
    System.out
        .println("example: java -jar TestExtractor-jar-with-dependencies.jar -input ./tests "
            + "-output ./results -framework JUNIT5 -remove_disabled_tests");
    System.out.println();
  }


  private void printArguments() {
    // The guard skips all five log calls when info level is off.
    if (log.isInfoEnabled()) {
      log.info("Started analyzing the directory: {}", cmdArgs.getInputDir());
      log.info("Using test framework: {}", cmdArgs.getFramework());
      log.info("Output will be saved to: {}", cmdArgs.getOutputDir());

      if (cmdArgs.shouldRemoveDisabledTests()) {
        log.info("The remove-disabled-tests flag is set. Disabled tests will be removed.");
      } else {
        log.info("The remove-disabled-tests flag is not set. Disabled tests will be included.");
      }
    }
  }

}

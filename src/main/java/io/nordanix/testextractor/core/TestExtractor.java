/*
 * Parses the arguments, checks whether the input is a multi-module project, and scans each module,
 * or the single project, for tests, exporting results under the project name. Arguments must be
 * parsed first, because every later step reads the input directory from the shared settings.
 * Errors other than per-module I/O failures reach one handler, which either ends the JVM or
 * rethrows, depending on exitOnError.
 */
package io.nordanix.testextractor.core;

import io.nordanix.testextractor.core.parser.CommandLineArgumentsParser;
import io.nordanix.testextractor.metadata.TestExport;
import io.nordanix.testextractor.scanner.ProjectTestsScanner;
import io.nordanix.testextractor.utils.BuildToolUtility;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class TestExtractor {

  private static CommandLineArguments cmdArgs = CommandLineArguments.getInstance();

  /** Cleared by the Maven goal, so that an error fails the goal instead of ending Maven's JVM. */
  static boolean exitOnError = true;

  public static void main(String[] args) {
    try {
      initializeCmdArgs(args);
      Optional<List<String>> optMultiModulePaths =
          BuildToolUtility.checkMultiModuleProject(cmdArgs.getInputDir());

      if (optMultiModulePaths.isPresent()) {
        log.info("Scanning a multi-module project.");
        // Each module name is appended to the input path, e.g. input "proj" and module "core" give
        // "proj/core"; a non-I/O exception in one module stops the remaining ones.
        optMultiModulePaths.get().forEach(module -> handleModuleOrProject(cmdArgs.getInputDir() + "/" + module));
      } else {
        log.info("Scanning a single-module project.");
        handleModuleOrProject(cmdArgs.getInputDir());
      }
    } catch (Exception e) {
      logErrorAndExit(e);
    }
  }

  private static void initializeCmdArgs(String[] args) throws Exception {
    CommandLineArgumentsParser parser = new CommandLineArgumentsParser();
    // A false result means "-h" was given and usage was printed; throwing here sends that case
    // down the error path, so asking for help also exits with status 1 when exitOnError is set.
    if (!parser.parseAndSet(args)) {
      throw new Exception("Failed to parse command-line arguments.");
    }
  }

  private static void handleModuleOrProject(String inputDir) {
    try {
      log.info("Starting scan for module or project at {}", inputDir);
      ProjectTestsScanner scanner = new ProjectTestsScanner(cmdArgs);
      TestExport testExport = scanner.analyzeProjectForTestsAndMetadata(inputDir);
      if (testExport.getTests().isEmpty()) {
        log.info("No tests were found in {}", inputDir);
        return;
      }

      // The name is read from the module's pom; without it, the found tests are not exported and
      // only a warning is logged.
      Optional<String> projectName = BuildToolUtility.getProjectNameFromPom(inputDir);
      if (projectName.isPresent()) {
        log.info("Project Name: {}", projectName.get());
        scanner.exportResults(testExport, projectName.get());
      } else {
        log.warn("Failed to export the results: Project Name not found.");
      }
    } catch (IOException e) {
      log.error("Failed to handle module or project at {}", inputDir, e);
    }
  }

  private static void logErrorAndExit(Exception e) {
    log.error("Error: {}", e.getMessage(), e);
    if (!exitOnError) {
      throw new IllegalStateException(e.getMessage(), e);
    }
    System.exit(1);
  }

}

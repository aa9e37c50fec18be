/*
 * Checks that the command-line parser rejects a missing input directory and an unknown framework
 * with IllegalArgumentException.
 */
package io.nordanix.testextractor.core.parser;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineArgumentsParserTest {

  @TempDir
  Path dir;

  @Test
  void refusesBadInputAndStopsOnHelp() throws Exception {
    CommandLineArgumentsParser parser = new CommandLineArgumentsParser();
    String output = dir.resolve("out").toString();

    assertThrows(IllegalArgumentException.class, () -> parser.parseAndSet(new String[] {
        "-input", dir.resolve("missing").toString(), "-output", output, "-framework", "junit5"}));
    assertThrows(IllegalArgumentException.class, () -> parser.parseAndSet(new String[] {
        "-input", dir.toString(), "-output", output, "-framework", "spock"}));
    // -h alone, without the input, output and framework that the other calls pass, returns false
    // rather than throwing.
    assertFalse(parser.parseAndSet(new String[] {"-h"}));
  }
}

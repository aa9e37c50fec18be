/*
 * Maven goal "extract" that rebuilds the command-line argument array from plugin parameters and
 * runs the same entry point inside Maven's JVM.
 */
package io.nordanix.testextractor.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "extract")
public class TestExtractorMojo extends AbstractMojo {

  @Parameter(property = "input", required = true)
  private String input;

  @Parameter(property = "output", required = true)
  private String output;

  @Parameter(property = "framework", required = false)
  private String framework = "junit5";

  @Parameter(property = "removeDisabledTests", required = false)
  private boolean removeDisabledTests = false;

  @Override
  public void execute() throws MojoExecutionException, MojoFailureException {
    List<String> args = new ArrayList<>();

    args.add("-input");
    args.add(input);

    args.add("-output");
    args.add(output);

    args.add("-framework");
    args.add(framework);

    // The flag takes no value; its presence alone turns removal on.
    if (removeDisabledTests) {
      args.add("-remove_disabled_tests");
    }

    // Clearing the flag makes errors arrive as IllegalStateException instead of System.exit; its
    // cause is the original exception, which is handed on in the MojoExecutionException.
    TestExtractor.exitOnError = false;
    try {
      TestExtractor.main(args.toArray(new String[] {}));
    } catch (IllegalStateException e) {
      throw new MojoExecutionException(e.getMessage(), e.getCause());
    }

  }
}

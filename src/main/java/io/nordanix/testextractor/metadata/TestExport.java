/*
 * Holds one test export for JSON, with a test count, a surefire output directory, a build tool
 * name and a set of test methods; Lombok generates the accessors, both constructors and toString.
 */
package io.nordanix.testextractor.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.nordanix.testextractor.testmodels.TestMethod;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class TestExport {

	/**
	 * This count is set on its own, and nothing in this class keeps it equal to the size of the
	 * tests set.
	 */
	@JsonProperty("total_tests")
	private int totalTests;
	@JsonProperty("surefire_outputDirectory")
	private String surefireOutputDirectory;
	@JsonProperty("build_tool")
	private String buildTool;
	/**
	 * Being a Set, this holds no duplicates, judged by TestMethod's own equality.
	 */
	@JsonProperty("tests")
	private Set<TestMethod> tests;
}

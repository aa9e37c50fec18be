package io.nordanix.testextractor.scanner;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.utils.Pair;

import io.nordanix.testextractor.constants.ProjectScannerConstants;
import io.nordanix.testextractor.core.CommandLineArguments;
import io.nordanix.testextractor.enums.SupportedFramework;
import io.nordanix.testextractor.metadata.TestExport;
import io.nordanix.testextractor.testmodels.TestClass;
import io.nordanix.testextractor.testmodels.TestMethod;
import io.nordanix.testextractor.utils.BuildToolUtility;
import io.nordanix.testextractor.utils.FileUtility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class ProjectTestsScanner {

	/**
	 * None of this state is cleared, so a second scan on the same instance starts from the first
	 * scan's classes, files and processed set.
	 */
	private final CommandLineArguments cmdArgs;
	private final LinkedHashSet<TestClass> extractedTestClasses;
	private List<Path> javaFiles = new ArrayList<>();
	private Set<String> duplicatedClassNames = new HashSet<>();
	Set<TestClass> processedClasses = new HashSet<>();

	// Constructor
	public ProjectTestsScanner(CommandLineArguments cmdArgs) {
		this.cmdArgs = cmdArgs;
		this.extractedTestClasses = new LinkedHashSet<>();
	}

	/**
	 * Runs the scan, then merges all methods into one set ordered and deduplicated by command
	 * text; methods yielding the same command count once in total_tests.
	 */
	public TestExport analyzeProjectForTestsAndMetadata(String inputDir) throws IOException {
		try {
			extractTestsBasedOnFramework(inputDir);
			String surefireOutputDirectory = BuildToolUtility.findSurefireOutputDirectory(inputDir);
			String buildTool = BuildToolUtility.detectBuildTool(inputDir);

			// Flatten all TestMethods from TestClasses into a single set
			TreeSet<TestMethod> allTestMethods = extractedTestClasses.stream()
					.flatMap(testClass -> testClass.getMethods().stream())
					.collect(Collectors.toCollection(
							() -> new TreeSet<>(Comparator.comparing(TestMethod::getCommand))));

			// Create and return the TestExport metadata object
			return new TestExport(allTestMethods.size(), surefireOutputDirectory, buildTool, allTestMethods);
		} catch (IOException e) {
			log.error("Failed to analyze project for tests and metadata at path: {}", inputDir, e);
			throw e;
		}
	}

	private void extractTestsBasedOnFramework(String inputDir) throws IOException {
		try {
			SupportedFramework framework = cmdArgs.getFramework();
			// Get the testFramework annotations map
			Optional<Map<String, String>> annotations = Optional.ofNullable(framework.getAnnotationsToFQNs());
			if (annotations.isEmpty()) {
				throw new IllegalArgumentException("Framework not supported: " + framework);
			}
			// Collect all Java source files under the input directory
			try {
				// Kept in a field because superclass lookup later searches this same list, so it
				// must be filled before any class is processed.
				javaFiles = Files.walk(Paths.get(inputDir))
						.filter(path -> Files.isRegularFile(path)
								&& path.toString().endsWith(ProjectScannerConstants.JAVA_EXTENSION))
						.collect(Collectors.toList());
			} catch (IOException e) {
				throw new IOException("Error walking through files in " + inputDir, e);
			}

			if (SupportedFramework.TESTNG.equals(framework)) {
				// Get all the TestNG javaFiles and filter the method declarations with the valid annotations
				for (Path javaFile : javaFiles) {
					processJavaFileForTestNG(javaFile, annotations.get());
				}

			} else if (SupportedFramework.JUNIT5.equals(framework)) {
				// Get all the JUnit5 javaFiles and filter the method declarations with the valid annotations
				for (Path javaFile : javaFiles) {
					processJavaFileForJUnit5(javaFile, annotations.get());
				}
			} else {
				throw new IllegalArgumentException("Unknown framework: " + framework);
			}
		} catch (IOException e) {
			log.error("Failed to extract tests based on framework at path: {}", inputDir, e);
			throw e;
		}
	}

	private void processJavaFileForTestNG(Path path, Map<String, String> annotations) {
		// TestNG does not inherit nested classes of superclasses
		boolean inheritNestedClasses = false;
		processJavaFile(path, annotations, inheritNestedClasses);
	}

	private void processJavaFileForJUnit5(Path path, Map<String, String> annotations) {
		// JUnit5 inherits nested classes of superclasses
		boolean inheritNestedClasses = true;
		processJavaFile(path, annotations, inheritNestedClasses);
	}

	private void processJavaFile(Path path, Map<String, String> annotations, boolean inheritNestedClasses) {
		try {
			// Parse file into CompilationUnit and filter Classes
			JavaParser javaParser = new JavaParser();
			ParseResult<CompilationUnit> parseResult = javaParser.parse(path);
			// Files that fail to parse are skipped without a log entry; their tests, and any
			// superclass they declare, are then missing from the scan.
			if (!parseResult.isSuccessful()) {
				return;
			}
			// Parse the Java file
			CompilationUnit cu = parseResult.getResult().orElseThrow();


			// Extract the package declaration
			String packageName = cu.getPackageDeclaration()
					.map(pd -> pd.getName().asString())
					.orElse(""); // Default to empty if no package declaration
			// findAll also returns nested declarations, in pre-order. An outer class registers its
			// members first, so a nested class met here matches by name and package and is skipped
			// as already processed.
			cu.findAll(ClassOrInterfaceDeclaration.class)
					.forEach(classOrInterface -> processJavaClass(classOrInterface, annotations, null, packageName,
							false, inheritNestedClasses));
		} catch (IOException e) {
			log.error("Failed to process Java file at path: {}", path, e);
		}
	}

	/**
	 * Registers one class, its test methods, its direct nested classes (deeper levels come through
	 * the recursion) and, for concrete classes, the tests inherited from superclasses.
	 */
	private void processJavaClass(ClassOrInterfaceDeclaration classOrInterface, Map<String, String> annotations,
			TestClass parentTestClass, String packageName, boolean isNestedClass, boolean inheritNestedClasses) {
		String currentClassName = classOrInterface.getNameAsString();

		// A top-level name seen before, in any package, is recorded as a duplicate; the first
		// class registered under it, if top-level, has its commands rebuilt, except those
		// containing the nested separator.
		if (!isNestedClass && extractedTestClasses.stream().anyMatch(tc -> tc.getName().equals(currentClassName))) {
			duplicatedClassNames.add(currentClassName);
			//loop in the methods of existingTestClass and update their command if the testClass is not an inner class
			TestClass existingTestClass = extractedTestClasses.stream()
					.filter(tc -> tc.getName().equals(currentClassName))
					.findFirst()
					.orElse(null);

			if (existingTestClass != null && existingTestClass.getParent() == null) {
				for (TestMethod existingMethod : existingTestClass.getMethods()) {
					if (existingMethod.getCommand().contains(ProjectScannerConstants.NESTED_CLASS_SEPARATOR)) {
						continue; // inherited from a nested class of a superclass: its command keeps that class
					}
					// Update the command to reflect the new full class name
					String updatedCmd = buildTestCommand(getFullClassName(existingTestClass), existingMethod.getName(),
							existingTestClass.getPackageName());
					existingMethod.setCommand(updatedCmd);
				}
			}
		}

		// Check if the class is already in the set
		TestClass testClass = extractedTestClasses.stream()
				.filter(tc -> tc.getName().equals(currentClassName) && tc.getPackageName().equals(packageName)
						&& (!isNestedClass || tc.getParent() == parentTestClass))
				.findFirst()
				.orElseGet(() -> {
					// If not, create a new TestClass
					TestClass newTestClass = new TestClass(currentClassName);
					newTestClass.setPackageName(packageName);
					extractedTestClasses.add(newTestClass);
					return newTestClass;
				});

		/*Avoid duplicate processing of the same class and its methods.*/
		if (processedClasses.contains(testClass)) {
			return; // Skip further processing for this class
		}
		// The lookup above returns the same TestClass for the same name and package (and, if
		// nested, the same parent object), so a class reached again adds no methods twice.
		processedClasses.add(testClass);

		// Set the parent if provided (for inner/nested classes)
		Optional.ofNullable(parentTestClass).ifPresent(testClass::setParent); // Set the parent relationship

		// Process methods annotated with one of the 'annotations'
		if (!classOrInterface.isAbstract()) {
			// Abstract classes add no tests of their own and walk no superclasses; their test
			// methods only appear through concrete subclasses.
			classOrInterface.getMethods()
					.forEach(method -> processTestMethod(method, annotations, testClass, null));
		}
		// Recursively process the methods of inner/nested classes
		classOrInterface.findAll(ClassOrInterfaceDeclaration.class, n -> n.getParentNode().get() == classOrInterface)
				.forEach(nestedClass -> processJavaClass(nestedClass, annotations, testClass, packageName, true,
						inheritNestedClasses)); // Handle as nested

		// Check for inheritance (parent classes)
		if (!classOrInterface.isAbstract()) {
			// Inherited tests are attached to this class, so their commands name the subclass
			// rather than the declaring superclass.
			classOrInterface.getExtendedTypes()
					.forEach(extendedType -> {
						String superClassName = extendedType.getNameAsString();
						processSuperClassesRecursively(superClassName, annotations, testClass, inheritNestedClasses);
					});
		}
	}

	/**
	 * Superclasses are resolved by simple name only. Nearer superclasses are handled before
	 * farther ones, so with the name check in processSuperClassMethods the nearest declaration of
	 * a method name wins.
	 */
	private void processSuperClassesRecursively(String superClassName, Map<String, String> annotations,
			TestClass testClass, boolean inheritNestedClasses) {
		// Look for the compilation unit of the superclass
		Optional<CompilationUnit> superClassCU = findCompilationUnitByClassName(superClassName);

		if (superClassCU.isPresent()) {
			superClassCU.get().findAll(ClassOrInterfaceDeclaration.class).forEach(superClass -> {
				if (superClass.getNameAsString().equals(superClassName)) {
					// Process methods of the superclass
					processSuperClassMethods(superClass, annotations, testClass);
					// JUNIT5 supports inner class inheritance
					if (inheritNestedClasses) {
						// Process nested classes of the superclass
						processSuperNestedClasses(superClass, annotations, testClass);
					}

					// Recursively process the superclass of the found superclass
					superClass.getExtendedTypes().forEach(extendedType -> {
						String extendedSuperClassName = extendedType.getNameAsString();
						// Call the recursive method to process the next level of superclasses
						processSuperClassesRecursively(extendedSuperClassName, annotations, testClass,
								inheritNestedClasses);
					});
				}
			});
		}
	}

	private void processSuperClassMethods(ClassOrInterfaceDeclaration superClass, Map<String, String> annotations,
			TestClass testClass) {
		// Process methods of the superclass
		superClass.getMethods().forEach(method -> {
			// Check if the method is not already processed in the child class
			String methodName = method.getNameAsString();
			// A method name already on the class, from the subclass itself or a nearer superclass,
			// is not added again; this also skips overloads of that name.
			if (!testClass.getMethods().stream().anyMatch(testMethod -> testMethod.getName().equals(methodName))) {
				processTestMethod(method, annotations, testClass, null); // Process the superclass method
			}
		});
	}

	private void processSuperNestedClasses(ClassOrInterfaceDeclaration superClass, Map<String, String> annotations,
			TestClass testClass) {
		// Process nested classes of the superclass
		superClass.findAll(ClassOrInterfaceDeclaration.class, n -> n.getParentNode().get() == superClass)
				.forEach(nestedClass -> processSuperNestedClassMethods(nestedClass, annotations, testClass));
	}

	private void processSuperNestedClassMethods(ClassOrInterfaceDeclaration nestedClass,
			Map<String, String> annotations, TestClass testClass) {
		// Process methods within the nested class
		nestedClass.getMethods().forEach(method -> {
			// Check if the method is not already processed in the child class, within this nested class
			String nestedMethod = ProjectScannerConstants.NESTED_CLASS_SEPARATOR + nestedClass.getNameAsString()
					+ ProjectScannerConstants.TEST_METHOD_SEPARATOR + method.getNameAsString()
					+ ProjectScannerConstants.SINGLE_QUOTE;
			// Matches the tail buildTestCommand writes for nested classes (separator, nested name,
			// method separator, method, closing quote), so both must change together.
			if (!testClass.getMethods().stream().anyMatch(testMethod -> testMethod.getCommand().endsWith(nestedMethod))) {
				processTestMethod(method, annotations, testClass, nestedClass); // Process nested class method
			}
		});
	}

	/**
	 * Reparses every collected file on each call. Only top-level types are matched, and with one
	 * simple name in several packages the first file in walk order wins.
	 */
	private Optional<CompilationUnit> findCompilationUnitByClassName(String className) {
		// Search through the collected Java files for the one declaring the given type

		JavaParser javaParser = new JavaParser();
		for (Path javaFile : javaFiles) {
			try {
				// Parse the file
				ParseResult<CompilationUnit> parseResult = javaParser.parse(javaFile);
				if (!parseResult.isSuccessful()) {
					continue;
				}
				Optional<CompilationUnit> cu = parseResult.getResult();
				if (cu.isPresent() && cu.get().getTypes().stream()
						.anyMatch(type -> type.getNameAsString().equals(className))) {
					return cu;
				}
			} catch (IOException e) {
				log.error("Failed to find CompilationUnit for class name: {}", className, e);
			}
		}
		return Optional.empty();
	}


	private void processTestMethod(MethodDeclaration method, Map<String, String> annotations, TestClass testClass,
			ClassOrInterfaceDeclaration nestedClass) {
		if (hasAnnotation(method, annotations)) {
			if (cmdArgs.shouldRemoveDisabledTests()) {
				SupportedFramework framework = cmdArgs.getFramework();

				if (SupportedFramework.JUNIT5.equals(framework) && hasAnnotation(method,
						ProjectScannerConstants.JUNIT5_DISABLED_ANNOTATION_MAP)) {
					return; // skip it entirely
				}
				if (SupportedFramework.TESTNG.equals(framework)) {
					if (isTestNGTestDisabled(method)) {
						return; // skip the disabled method entirely
					}
				}
			}
			String packageName = testClass.getPackageName();
			String fullClassName = getFullClassName(testClass);

			// Check if this is a nested class
			if (nestedClass != null) {
				// Use the $ notation to indicate a nested class
				fullClassName = fullClassName + ProjectScannerConstants.NESTED_CLASS_SEPARATOR
						+ nestedClass.getNameAsString();
			}

			// Build the test command including the package name
			String testCmd = buildTestCommand(fullClassName, method.getNameAsString(), packageName);
			TestMethod testMethod = new TestMethod(method.getNameAsString(), testCmd);
			testClass.addMethod(testMethod);
		}
	}
	/**
	 * Only the literal source text counts: enabled = false means disabled, enabled = true or no
	 * enabled attribute means enabled, and a constant such as enabled = FLAG parses as false and
	 * counts as disabled.
	 */
	private boolean isTestNGTestDisabled(MethodDeclaration method) {
		Map<String, Object> testNGAttributes = getAnnotationAttributes(method, "@Test");

		if (testNGAttributes.containsKey(ProjectScannerConstants.TESTNG_ENABLED_ATTRIBUTE)) {
			Object enabledValue = testNGAttributes.get(ProjectScannerConstants.TESTNG_ENABLED_ATTRIBUTE);

			// The attribute value is kept as its source text (e.g., "false")
			if (enabledValue instanceof String enabledText) {
				// Parse as a boolean
				return !Boolean.parseBoolean(enabledText);
			}
		}
		return false;
	}

	/**
	 * Example: package com.acme, fullClassName OuterTest$Inner and method runs give the command
	 * constant, a space, the argument prefix, then 'com.acme.OuterTest$Inner#runs' quoted; a null
	 * or empty package adds no leading dot.
	 */
	private String buildTestCommand(String fullClassName, String methodName, String packageName) {
		// Print variables for debugging
		System.out.println(
				"fullClassName=" + fullClassName + ", methodName=" + methodName + ", packageName=" + packageName);

		boolean isNested = fullClassName.contains(ProjectScannerConstants.NESTED_CLASS_SEPARATOR);
		String prefix = (packageName != null && !packageName.isEmpty()) ? packageName + "." : "";

		// Build the command with the necessary format; nested class names are quoted because of the '$'
		String formatString = isNested ? "%s %s'%s#%s'" : "%s %s%s#%s";
		return String.format(formatString,
				ProjectScannerConstants.MVN_TEST_CMD,
				ProjectScannerConstants.TEST_ARG_PREFIX, prefix + fullClassName, methodName);
	}


	/**
	 * Builds the name from the outermost class inward: Inner whose parent is Outer gives Outer,
	 * the nested separator, then Inner. No package is included.
	 */
	private String getFullClassName(TestClass testClass) {
		if (testClass.getParent() == null) {
			return testClass.getName(); // No parent, use simple name
		}
		return getFullClassName(testClass.getParent()) + ProjectScannerConstants.NESTED_CLASS_SEPARATOR
				+ testClass.getName(); // Append parent and use $ for nested
	}

	private boolean hasAnnotation(Node node, Map<String, String> annotations) {
		return Optional.of(node)
				.filter(MethodDeclaration.class::isInstance)
				.map(MethodDeclaration.class::cast)
				.map(this::getMethodAndImports)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.map(pair -> checkAnnotations(pair.a, pair.b, annotations))
				.orElse(false);
	}

	private Optional<Pair<MethodDeclaration, Set<String>>> getMethodAndImports(MethodDeclaration method) {
		return method.findAncestor(CompilationUnit.class)
				.map(this::getImportDeclarations)
				.map(imports -> new Pair<>(method, imports));
	}

	private boolean checkAnnotations(MethodDeclaration method, Set<String> imports,
			Map<String, String> annotations) {
		return method.getAnnotations().stream()
				.anyMatch(annotation -> {
					String annotationName = annotation.getNameAsString();
					String fqn = annotations.get(annotationName);
					// Matches when the simple name is a key whose FQN, or that FQN's package plus
					// .*, is imported, or when written fully qualified as one of the values.
					// Example: @Test with import org.junit.jupiter.api.* matches key Test mapped
					// to org.junit.jupiter.api.Test.
					return (annotations.containsKey(annotationName) && (imports.contains(fqn)
							|| imports.contains(fqn.substring(0, fqn.lastIndexOf('.')) + ".*"))) ||
							(annotations.containsValue(annotationName));
				});
	}

	private Set<String> getImportDeclarations(CompilationUnit cu) {
		return cu.getImports().stream()
				.map(imp -> imp.isAsterisk() ? imp.getNameAsString() + ".*" : imp.getNameAsString())
				.collect(Collectors.toSet());
	}

	// Extract the value of a specific annotation attribute
	private Map<String, Object> getAnnotationAttributes(MethodDeclaration method, String annotationName) {
		Map<String, Object> attributes = new HashMap<>();
		// Loop through the annotations on the method
		for (AnnotationExpr annotation : method.getAnnotations()) {
			String fullAnnotationString = annotation.toString();
			// The name is the text before '(' including '@', so only @Test written this way
			// matches; a fully qualified @org.testng.annotations.Test does not.
			String extractedAnnotationName = fullAnnotationString.split("\\(", 2)[0].trim();
			if (extractedAnnotationName.equals(annotationName)) {
				// Check for "normal" annotations (with named attributes)
				if (annotation instanceof NormalAnnotationExpr normalAnnotation) {
					// Loop through the name-value pairs and store all of them
					for (MemberValuePair pair : normalAnnotation.getPairs()) {
						// Values are kept as source text, so enabled = false is stored as the
						// string false and a constant as its name.
						attributes.put(pair.getNameAsString(), pair.getValue().toString());
					}
				} else if (annotation instanceof SingleMemberAnnotationExpr singleMemberAnnotation) {
					// Store the value directly under a default key "value"
					attributes.put("value", singleMemberAnnotation.getMemberValue().toString());
				}
			}
		}
		return attributes;
	}

	public void exportResults(TestExport testExport, String projectName) throws IOException {
		Optional<String> optOutputPath = FileUtility.exportToJSONFile(testExport, cmdArgs.getOutputDir(), projectName);
		if (log.isInfoEnabled() && optOutputPath.isPresent()) {
			log.info("Output file generated successfully: {}", optOutputPath.get());
		}
	}
}

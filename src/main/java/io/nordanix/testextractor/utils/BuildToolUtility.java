package io.nordanix.testextractor.utils;

import io.nordanix.testextractor.constants.TestExtractorConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Static helpers that read pom.xml as plain text with regular expressions, so comments, CDATA and
 * profile content are matched like any other text.
 */
public class BuildToolUtility {
    private BuildToolUtility() {
    }

    /**
     * Checks whether the project at the specified directory is a multi-module Maven project.
     * It looks for a `pom.xml` file in the root of the project directory and checks if
     * it contains the `<modules>` tag, which is a hallmark of a multi-module project.
     *
     * @param projectDir The directory of the project to check. This should be the root directory of the project.
     * @return An Optional containing a list of module names if the project is a multi-module project,
     * or an empty Optional if the project is not a multi-module project.
     * @throws IOException If an I/O error occurs reading from the file or a directory does not exist.
     */
    public static Optional<List<String>> checkMultiModuleProject(String projectDir) throws IOException {
        Path pomPath = Paths.get(projectDir, TestExtractorConstants.POM_XML_FILE);
        return Files.exists(pomPath) ?
                Optional.ofNullable(Files.readString(pomPath, StandardCharsets.UTF_8))
                        .flatMap(BuildToolUtility::getModuleNamesFromXmlContent) :
                Optional.empty();
    }

    /**
     * Extracts module names from the given XML content of a pom.xml file.
     *
     * @param xmlContent The XML content of the pom.xml file.
     * @return An Optional containing a list of module names if there are modules listed in the pom.xml file, or an empty Optional otherwise.
     */
    private static Optional<List<String>> getModuleNamesFromXmlContent(String xmlContent) {
        // With greedy true the inner pattern is reluctant ".*?" and stops at the first closing
        // tag; an empty <modules></modules> still yields Optional.of(empty list), not an empty
        // Optional.
        Matcher modulesMatcher = getMatcherForTag(TestExtractorConstants.MAVEN_MODULES_TAG, xmlContent, true);
        if (modulesMatcher.find()) {
            String modulesBlock = modulesMatcher.group(1).trim(); // Contents inside <modules></modules>
            Matcher moduleMatcher = getMatcherForTag(TestExtractorConstants.MAVEN_MODULE_TAG, modulesBlock, true);
            List<String> moduleNames = moduleMatcher.results()
                    .map(matchResult -> matchResult.group(1).trim())
                    .collect(Collectors.toList());
            return Optional.of(moduleNames);
        }
        return Optional.empty();
    }

    /**
     * Retrieves the name of the project from the pom.xml file located in the specified directory.
     *
     * @param projectDir The directory containing the pom.xml file.
     * @return An Optional containing the name of the project, or an empty Optional if the pom.xml file does not exist or does not contain the project name.
     * @throws IOException If an I/O error occurs while reading the pom.xml file.
     */
    public static Optional<String> getProjectNameFromPom(String projectDir) throws IOException {
        Path pomPath = Paths.get(projectDir, TestExtractorConstants.POM_XML_FILE);
        // Only the first <name> left after stripping is used, with <artifactId> as a fallback; a
        // missing pom gives an empty Optional rather than an exception.
        return Files.exists(pomPath) ?
                Optional.ofNullable(Files.readString(pomPath, StandardCharsets.UTF_8))
                        // Remove <parent> and the other sections that hold names (which usually span several lines)
                        // to avoid capturing the name of the parent project, a developer, an organization and so on
                        .map(xmlContent -> xmlContent.replaceAll("(?s)<(" + TestExtractorConstants.MAVEN_PARENT_TAG
                                + "|organization|developers|contributors|licenses|mailingLists|repositories|"
                                + "pluginRepositories|distributionManagement|build|reporting|profiles)>.*?</\\1>", ""))
                        .flatMap(cleanedXmlContent -> getTagNameValue(TestExtractorConstants.MAVEN_NAME_TAG, cleanedXmlContent)
                                .or(() -> getTagNameValue(TestExtractorConstants.MAVEN_ARTIFACT_ID_TAG, cleanedXmlContent))) :
                Optional.empty();
    }

    /**
     * Retrieves the value associated with a specific tag from the given XML content.
     *
     * @param tagName    The name of the tag to extract the value from.
     * @param xmlContent The XML content to search within.
     * @return An Optional containing the value associated with the tag, if found; otherwise, an empty Optional.
     */
    private static Optional<String> getTagNameValue(String tagName, String xmlContent) {
        // The "[^<]*" body cannot contain '<', so a tag holding child elements is skipped and find
        // moves on to the next occurrence.
        Matcher matcher = getMatcherForTag(tagName, xmlContent, false);
        return matcher.find() ? Optional.of(matcher.group(1).trim()) : Optional.empty();
    }

    /**
     * Generates a Matcher object for extracting the value within specific XML-like tags in a string.
     *
     * @param tagName    The name of the tag to search for within the XML-like content.
     * @param xmlContent The XML-like content to search within.
     * @param greedy     A boolean indicating whether the matcher should be greedy or non-greedy.
     * @return A Matcher object configured to extract the value within the specified tags.
     */
    private static Matcher getMatcherForTag(String tagName, String xmlContent, boolean greedy) {
        String innerMatch = greedy ? ".*?" : "[^<]*";
        // tagName is inserted unescaped, so tag names must not contain regex metacharacters.
        String regex = String.format("<%s>(%s)</%s>", tagName, innerMatch, tagName);
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL); // Enable DOTALL if content might cross lines
        return pattern.matcher(xmlContent);
    }

    /**
     * Finds the output directory for surefire reports in a project.
     *
     * @param inputDir The input directory (project directory) to search within.
     * @return The path of the surefire reports output directory, resolved against the project directory.
     * @throws IOException If an I/O error occurs while reading from the pom.xml file.
     */
    public static String findSurefireOutputDirectory(String inputDir) throws IOException {
        Path projectDir = Paths.get(inputDir);
        String surefireDir = readCustomSurefireDirFromPom(projectDir);
        if (surefireDir == null) {
            // Default path if no custom reports directory is specified in pom.xml
            surefireDir = TestExtractorConstants.DEFAULT_SUREFIRE_REPORTS_DIR;
        }
        // For example, "${project.build.directory}/surefire-reports" in /p resolves to
        // /p/target/surefire-reports.
        return Path.of(projectDir.toString(), surefireDir).toString();
    }

    /**
     * Reads the custom surefire directory path from the pom.xml file located in the specified project directory.
     *
     * @param projectDir The project directory to read the pom.xml file from.
     * @return The custom surefire directory path if found in the pom.xml file, null otherwise.
     * @throws IOException If an I/O error occurs while reading the pom.xml file.
     */
    private static String readCustomSurefireDirFromPom(Path projectDir) throws IOException {
        Path pomPath = projectDir.resolve(TestExtractorConstants.POM_XML_FILE);
        if (Files.exists(pomPath)) {
            try {
                String xmlContent = new String(Files.readAllBytes(pomPath), StandardCharsets.UTF_8);

                // Iterate over the known tags for surefire report directories to find the first match
                for (String tag : TestExtractorConstants.SUREFIRE_REPORT_TAGS) {
                    String regex = "<" + tag + ">(.*?)</" + tag + ">";
                    Pattern pattern = Pattern.compile(regex, Pattern.DOTALL); // DOTALL to match across multiple lines
                    Matcher matcher = pattern.matcher(xmlContent);

                    // If a match is found for any tag, extract the surefire directory
                    if (matcher.find()) {
                        String directoryPath = matcher.group(1).trim();
                        // Resolve the build and project directory properties, relative to the project directory
                        directoryPath = directoryPath.replace("${project.build.directory}", "target")
                                .replaceAll("\\$\\{(project\\.)?basedir}", "");
                        // Continuing the example, "/reports/" becomes "reports". A leading slash
                        // is always dropped, so every result is read relative to the project
                        // directory.
                        directoryPath = directoryPath.replaceAll("^/+", "").replaceAll("/+$", ""); // Remove leading and trailing slashes
                        return directoryPath;
                    }
                }
            } catch (IOException e) {
                throw new IOException("Failed to read or parse " + pomPath.toString(), e);
            }
        }
        // null tells findSurefireOutputDirectory to fall back to the default directory.
        return null; // Return null if pom.xml is not found or no surefire directory is specified
    }

    /**
     * Detects the build tool used in a project directory.
     *
     * @param inputDir The input directory (project directory) to search within.
     * @return The name of the build tool used or "unknown" if no build tool is detected.
     * @throws IOException If an I/O error occurs while walking through the file system.
     */
    public static String detectBuildTool(String inputDir) throws IOException {
        // Each identifier set walks the whole tree again; the first map entry whose file is found
        // wins, so entry order decides between projects holding several build files.
        Path dir = Paths.get(inputDir);
        try {
            return TestExtractorConstants.BUILD_TOOL_IDENTIFIERS.entrySet().stream()
                    .filter(entry -> {
                        try {
                            return containsBuildToolFile(dir, entry.getValue());
                        } catch (IOException e) {
                            // The filter lambda cannot throw a checked exception, so the
                            // IOException is wrapped here and unwrapped below.
                            throw new RuntimeException(e);
                        }
                    })
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse("unknown");
        } catch (RuntimeException e) {
            // Unwrap the IOException
            if (e.getCause() instanceof IOException) {
                throw new IOException("Error walking through files in " + dir.toString(), e.getCause());
            } else {
                throw e; // If it's not caused by an IOException, rethrow the original RuntimeException
            }
        }
    }

    /**
     * Checks if a directory contains files associated with a specific build tool.
     *
     * @param dir         The directory to search within.
     * @param identifiers The identifiers of the build tool files to search for.
     * @return True if the directory contains files associated with the build tool, false otherwise.
     * @throws IOException If an I/O error occurs while walking through the directory.
     */
    private static boolean containsBuildToolFile(Path dir, Set<String> identifiers) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            // Matches exact file names anywhere below dir, including dir itself; anyMatch stops
            // walking at the first hit.
            return paths.anyMatch(path -> identifiers.contains(path.getFileName().toString()));
        }
    }


}

package io.nordanix.testextractor.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.nordanix.testextractor.constants.TestExtractorConstants;
import io.nordanix.testextractor.metadata.TestExport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public class FileUtility {
    private FileUtility() {
    }

    /**
     * Creates a directory if it does not exist.
     *
     * @param outputDir The directory path to create.
     * @throws IOException If an I/O error occurs.
     */
    public static void createDirectoryIfNotExists(String outputDir) throws IOException {
        Path path = Paths.get(outputDir);
        try {
            // An existing directory is accepted silently; an existing file at the path raises an
            // IOException.
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new IOException("An error occurred while creating the directory " + path.toString(), e);
        }
    }

    /**
     * Checks if the given directory path is a valid directory that exists.
     *
     * @param directoryPath The directory path to check.
     * @return True if the directory path is a valid directory that exists, false otherwise.
     */
    public static boolean isValidDirectory(String directoryPath) {
        File dirFile = new File(directoryPath);
        return dirFile.exists() && dirFile.isDirectory();
    }

    /**
     * Checks if the specified directory path is usable as an output directory.
     *
     * @param directoryPath The directory path to check.
     * @return True if the directory is usable as an output directory, false otherwise.
     */
    public static boolean canUseAsOutputDirectory(String directoryPath) {
        File dirFile = new File(directoryPath);
        // Calling this creates a missing directory as a side effect; an existing regular file
        // returns false.
        return dirFile.isDirectory() || (!dirFile.exists() && dirFile.mkdirs());
    }

    /**
     * Exports a TestExport object to a JSON file.
     *
     * @param testExport The TestExport object to export.
     * @param outputDir  The directory where the JSON file will be saved.
     * @param fileName   The name of the file to save the JSON.
     * @return An Optional containing the path to the exported JSON file if successful, or an empty Optional
     * if an I/O error occurs.
     */
    public static Optional<String> exportToJSONFile(TestExport testExport, String outputDir, String fileName) throws IOException {
        try {
            FileUtility.createDirectoryIfNotExists(outputDir);
            // Every "{name}" in the template is replaced; a fileName with separators points into
            // subdirectories that are not created.
            Path outputPath = Paths.get(outputDir, TestExtractorConstants.JSON_OUTPUT_FILE_TEMPLATE.replace("{name}", fileName));
            ObjectMapper mapper = new ObjectMapper();
            // The file is created or truncated before serialization, so a serialization failure
            // leaves an empty file behind.
            try (BufferedWriter writer = Files.newBufferedWriter(outputPath, StandardCharsets.UTF_8)) {
                String jsonString = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(testExport);
                writer.write(jsonString);
                writer.newLine();
            }
            return Optional.of(outputPath.toString());
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}

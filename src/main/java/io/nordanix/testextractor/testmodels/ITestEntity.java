package io.nordanix.testextractor.testmodels;

import java.util.Map;

/**
 * Interface representing a test entity.
 */
public interface ITestEntity {

    /**
     * Retrieves the name of the test entity.
     *
     * @return The name of the test entity.
     */
    String getName();

    /**
     * Adds metadata to the test entity.
     *
     * @param key   The key of the metadata.
     * @param value The value of the metadata.
     */
    void addMetadata(String key, String value);

    /**
     * Retrieves the metadata of the test entity.
     *
     * @return A map containing the metadata key-value pairs.
     */
    Map<String, String> getMetadata();
}

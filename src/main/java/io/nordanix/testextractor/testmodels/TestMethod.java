/*
 * Holds one test method's name, the command that runs it, and string metadata. The command can be
 * replaced later, and a later put with the same key replaces the earlier value.
 */
package io.nordanix.testextractor.testmodels;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * A test method and the command that runs it.
 */
@Getter
@AllArgsConstructor
public class TestMethod implements ITestEntity {

    private final String name;
    @Setter
    private String command;
    private final Map<String, String> metadata = new HashMap<>();

    @Override
    public void addMetadata(String key, String value) {
        metadata.put(key, value);
    }
}

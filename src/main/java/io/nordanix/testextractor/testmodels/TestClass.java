package io.nordanix.testextractor.testmodels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * A test class with its package, its enclosing class when it is nested, and its test methods.
 */
@Getter
@Setter
@RequiredArgsConstructor
public class TestClass implements ITestEntity {

    private final String name;
    private String packageName;
    /**
     * Stays null for a top-level class; a nested test class points at its enclosing class.
     */
    private TestClass parent;
    private final List<TestMethod> methods = new ArrayList<>();
    private final Map<String, String> metadata = new HashMap<>();

    public void addMethod(TestMethod method) {
        methods.add(method);
    }

    @Override
    public void addMetadata(String key, String value) {
        // A repeated key replaces the earlier value.
        metadata.put(key, value);
    }
}

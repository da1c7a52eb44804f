/*
 * Stand-in for the maker's test-tools library, which no registry serves: called members only.
 */
package com.calnelor.ultraman.test.tools.core.common;

import java.util.Properties;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.testcontainers.containers.GenericContainer;

/**
 * Starts the container of {@link #getName()} once for the whole run; the root store stops it when the run ends.
 * Before-each covers the annotation on a method, for which JUnit calls no before-all callback.
 */
public abstract class AbstractContainerExtension implements BeforeAllCallback, BeforeEachCallback {

    protected abstract String getName();

    protected abstract GenericContainer setupContainer(Properties properties);

    @Override
    public void beforeAll(ExtensionContext context) {
        start(context);
    }

    @Override
    public void beforeEach(ExtensionContext context) {
        start(context);
    }

    private void start(ExtensionContext context) {
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
                .getOrComputeIfAbsent(getName(), name -> setupContainer(System.getProperties()));
    }
}

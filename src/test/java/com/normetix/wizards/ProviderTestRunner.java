package com.normetix.wizards;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import provider.ProviderServer;

/**
 * Runs the tests with the provider's stand-in up, and with the legacy Apache HTTP client taken
 * from httpclient rather than from android-all's stubs.
 */
public class ProviderTestRunner extends RobolectricTestRunner {
    // The stand-in runs in a JVM of its own: Robolectric's crypto providers would break its TLS.
    static {
        try {
            Process server = new ProcessBuilder(
                    Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", "target/classes", ProviderServer.class.getName())
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Its first line tells that it listens.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public ProviderTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}

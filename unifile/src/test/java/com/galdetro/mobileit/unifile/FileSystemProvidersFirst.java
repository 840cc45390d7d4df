package com.galdetro.mobileit.unifile;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.nio.file.spi.FileSystemProvider;

/**
 * Surefire listener (see the pom): lists the JVM's file-system providers once, before any test.
 * Robolectric's first native load opens a jar file system inside its sandbox; were the providers
 * listed there first, sshd-sftp's provider would be built with the sandbox's class loader and fail.
 */
public class FileSystemProvidersFirst extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        FileSystemProvider.installedProviders();
    }
}

/*
 * Test support: Maven runs each test class in its own JVM (reuseForks=false); this listener gives
 * that JVM its own new user.home before any test class loads, so settings, report folders, the
 * signed-in lawyer and the database never carry over from one test class to the next.
 */
package com.example.demo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

public class FreshHomePerJvm implements LauncherSessionListener {

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            Path base = Path.of(System.getProperty("user.home"));
            Files.createDirectories(base);
            System.setProperty("user.home", Files.createTempDirectory(base, "home").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

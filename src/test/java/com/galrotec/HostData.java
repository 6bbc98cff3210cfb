package com.galrotec;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Stream;

import com.galrotec.db.DatabaseBroker;
import com.galrotec.timekeeper.Timekeeper;

/**
 * Test helper: a fresh copy of the sample host data (stubs/hostdata) in a temporary folder, and the
 * broker set to direct mode on it, as a -direct start leaves it.
 */
public class HostData {

  /** Copies stubs/hostdata and returns the copy's path, ending in the system's separator. */
  public static String copy() throws IOException {
    Path from = Paths.get("stubs", "hostdata");
    Path to = Files.createTempDirectory("hostdata");
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        Path target = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(target);
        } else {
          Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    return to.toString() + File.separator;
  }

  /** A free port on this machine, for a server that a test starts. */
  public static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /**
   * Runs a class of the test classpath in a JVM of its own ("-Dname=value" options first, then the
   * class and its arguments); checks that it exits with 0 and returns what it printed.
   */
  public static String runJava(String... args) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin"
        + File.separator + "java", "-cp", System.getProperty("java.class.path")));
    command.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  /** Copies the sample data and connects the broker to it in direct mode; returns the path. */
  public static String direct() throws Exception {
    String path = copy();
    DatabaseBroker.initJvkioSupport();
    DatabaseBroker broker = DatabaseBroker.getBroker();
    broker.setDirectConnection(path, "", "");
    broker.setMode(DatabaseBroker.DatabaseMode.MODE_DIRECT);
    return path;
  }

  /**
   * Sets up the program as "-direct -path copy -db database -emp employee" does before the main
   * window is built: Timekeeper's own setup on a fresh copy of the sample data. Returns the path.
   */
  public static String directStart(String database, String employee) throws Exception {
    String path = copy();
    DatabaseBroker.initJvkioSupport();
    Timekeeper.m90Path = path;
    Timekeeper.m90Database = database;
    Timekeeper.loggedInEmployee = employee;
    Timekeeper.activeEmployee = "";
    Timekeeper.managementUser = false;
    java.lang.reflect.Method setup = Timekeeper.class.getDeclaredMethod("doSetup");
    setup.setAccessible(true);
    setup.invoke(null);
    return path;
  }
}

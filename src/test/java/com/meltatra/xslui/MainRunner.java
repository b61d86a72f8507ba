/*
 * Starts a main class in a child JVM built from the current java.home and classpath, then returns
 * its exit code and its stdout and stderr, each decoded as UTF-8. Stderr is drained on a second
 * thread while the calling thread drains stdout, so neither pipe can fill up and stall the child.
 */
package com.meltatra.xslui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a main class in a JVM of its own, with the test classpath, as a user runs it.
 */
public class MainRunner
{
  public int exitCode;
  public String out;
  public String err;

  /**
   * Returns only after both streams have reached end of stream and the process has exited.
   */
  public static MainRunner run(Class mainClass, String... args) throws Exception
  {
    List command = new ArrayList();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    command.add(mainClass.getName());
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).start();
    MainRunner result = new MainRunner();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // Reading stderr on its own thread matters because a child that filled its stderr pipe while
    // only stdout was read would block, and so would this call.
    Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
    errReader.start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(process.getInputStream(), out);
    // The join comes before err is decoded, so the stderr buffer is complete when it is read.
    errReader.join();
    result.exitCode = process.waitFor();
    result.out = out.toString("UTF-8");
    result.err = err.toString("UTF-8");
    return result;
  }

  private static void copy(InputStream in, ByteArrayOutputStream out)
  {
    try
    {
      byte[] buffer = new byte[4096];
      // read returns -1 at end of stream, which comes once the child closes its end.
      for (int n; (n = in.read(buffer)) != -1; )
        out.write(buffer, 0, n);
    }
    catch (Exception e)
    {
      // A lambda Runnable can't throw checked exceptions; on the reader thread this ends only that
      // thread, and join still returns.
      throw new RuntimeException(e);
    }
  }
}

// Stand-in for the job-processing library's registry of named processors (the maker's core library is not published).
package jetbrains.exodus.core.execution;

import java.util.HashMap;
import java.util.Map;

public class ThreadJobProcessorPool {
  private static final Map<String, ThreadJobProcessor> processors = new HashMap<String, ThreadJobProcessor>();

  public static synchronized ThreadJobProcessor getOrCreateJobProcessor(String name) {
    return processors.computeIfAbsent(name, ThreadJobProcessor::new);
  }
}

package com.sensorsdata.analytics.tools.logagent;

/**
 * A user's pre-processor, named in the config as processor=<class> and created through its public
 * no-arg constructor. It turns each raw line into the line that is parsed. An empty result drops
 * the line; an exception sends the original line to invalid_records.
 */
public interface Processor {
    String process(String line) throws Exception;
}

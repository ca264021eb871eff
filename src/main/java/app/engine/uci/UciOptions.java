/*
 * Lets callers read an engine's options as a map keyed by option name.
 */
package app.engine.uci;

import java.util.Map;

public interface UciOptions {
   Map<String, String> getOptions();
}

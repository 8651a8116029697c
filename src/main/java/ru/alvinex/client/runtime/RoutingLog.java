/*
 * Formats a message by putting each argument, in order, in place of the next "{}" and prints it to
 * standard error, tagged with the level.
 */
package ru.alvinex.client.runtime;

/** Platform-compatible replacement for SLF4J's {@code {}} placeholder convention. */
final class RoutingLog {

    void info(String pattern, Object... arguments) {
        write("INFO", pattern, arguments);
    }

    void warn(String pattern, Object... arguments) {
        write("WARN", pattern, arguments);
    }

    private void write(String level, String pattern, Object[] arguments) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object argument : arguments) {
            int at = pattern.indexOf("{}", from);
            // Extra arguments are dropped and extra placeholders stay literal: "a {} b {}" with
            // the single argument 1 prints "a 1 b {}".
            if (at < 0) break;
            text.append(pattern, from, at).append(argument);
            from = at + 2;
        }
        text.append(pattern.substring(from));
        System.err.println("[FILTAR/" + level + "] " + text);
    }
}

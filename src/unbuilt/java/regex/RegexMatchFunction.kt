/*
 * Runs a regular expression over a string and turns the match or matches into result values. Both
 * modes compile the pattern on each call, drive the engine directly through a PatternMatcher, and
 * apply one capture rule. No groups gives the whole match, one group gives that group, and more
 * groups fail the call.
 */
package regex

import lists.ListFactory
import patterns.CompiledPattern
import patterns.PatternMatcher
import values.ValueFactory

// Applies a pattern to a value: kind 0 yields the first match, any other kind yields every match.
class RegexMatchFunction(@JvmField val kind: Int) : (String, String) -> Any? {
    override fun invoke(value: String, patternString: String): Any? {
        // A pattern that does not compile yields FailedResult in either mode rather than throwing.
        val pattern = try {
            CompiledPattern.compile(patternString)
        } catch (e: Exception) {
            null
        }

        if (kind == 0) {
            val result: EvalResult
            if (pattern == null) {
                result = FailedResult.INSTANCE
            } else {
                val matcher = PatternMatcher(pattern, value)
                if (!pattern.engine.match(matcher.input, 0, matcher.inputLength, 0, matcher.groups, 1)) {
                    // NO_MATCH stays distinct from FailedResult, which is kept for a bad pattern
                    // or too many groups.
                    result = EvalResult.NO_MATCH
                } else {
                    // The engine writes straight into matcher.groups, so the matcher's flags are
                    // set by hand to record the match before groups are read.
                    matcher.hasMatch = true
                    matcher.hasGroups = false
                    matcher.appendPosition = 0
                    result = try {
                        val groupCount = matcher.groupCount
                        if (groupCount > 1) {
                            throw IllegalArgumentException("At most one capture group is supported")
                        }
                        val captured = if (groupCount == 0) {
                            ValueFactory.fromString(matcher.group(0))
                        } else if (matcher.group(1) != null) {
                            ValueFactory.fromString(matcher.group(1))
                        } else {
                            // Example: pattern a(b)? on input ac matches, but group 1 took no
                            // part, so the value is MISSING.
                            ValueFactory.MISSING
                        }
                        ResultFactory.single(captured)
                    } catch (e: IllegalArgumentException) {
                        FailedResult.INSTANCE
                    }
                }
            }
            return result
        } else {
            if (pattern == null) return FailedResult.INSTANCE
            val matches = ListFactory.builder()
            val matcher = PatternMatcher(pattern, value)
            try {
                while (true) {
                    val groups = matcher.groups
                    val start: Int
                    if (matcher.hasMatch) {
                        // groups[0] and groups[1] hold the previous match's start and end. An
                        // empty match such as 3 to 3 moves the next search to 4, so the same spot
                        // is not matched forever.
                        var end = groups[1]
                        if (groups[0] == end) {
                            end++
                        }
                        start = end
                    } else {
                        start = 0
                    }
                    val found: Boolean
                    if (!matcher.pattern.engine.match(matcher.input, start, matcher.inputLength, 0, groups, 1)) {
                        found = false
                    } else {
                        matcher.hasMatch = true
                        matcher.hasGroups = false
                        matcher.appendPosition = 0
                        found = true
                    }
                    if (!found) {
                        break
                    }
                    val groupCount = matcher.groupCount
                    if (groupCount > 1) {
                        // Raised inside the loop, so one extra group discards every match already
                        // collected and the call fails.
                        throw IllegalArgumentException("At most one capture group is supported")
                    }
                    val captured = if (groupCount == 0) {
                        ValueFactory.fromString(matcher.group(0))
                    } else if (matcher.group(1) != null) {
                        ValueFactory.fromString(matcher.group(1))
                    } else {
                        ValueFactory.MISSING
                    }
                    matches.add(captured)
                }
                // When nothing matched, the empty list is still returned as a list result, not
                // NO_MATCH.
                matches.forceCopy = true
                val contents = matches.contents
                val list = ListFactory.fromArray(matches.size, contents)
                return ResultFactory.list(list)
            } catch (e: IllegalArgumentException) {
                return FailedResult.INSTANCE
            }
        }
    }

    companion object {
        /**
         * Shared instances work across calls because each invocation builds its own matcher and
         * list.
         */
        @JvmField
        val FIRST = RegexMatchFunction(0)

        @JvmField
        val ALL = RegexMatchFunction(1)
    }
}

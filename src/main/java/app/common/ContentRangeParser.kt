package app.common

import app.dorravex.ResumePlan
import java.util.regex.Pattern

object ContentRangeParser {
    // Decides from the Content-Range header whether a download can resume at the local offset.
    // A 416 response carries `bytes */TOTAL` and counts as completed when TOTAL equals the offset;
    // a 206 response carries `bytes START-END/TOTAL` and resumes only when START equals the offset.
    // Anything else restarts from zero.
    fun parseContentRange(
        header: String?,
        localOffset: Long,
        responseCode: Int,
    ): ResumePlan {
        // A negative offset is treated as zero, which never resumes.
        val safeOffset = if (localOffset < 0L) 0L else localOffset
        if (responseCode == 416) {
            // The header is trimmed and matched anchored; the "bytes" prefix is accepted in any
            // letter case.
            val completedPattern = Pattern.compile(
                "^bytes \\*/(\\d+)$",
                Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
            )
            val content = header?.trim().orEmpty()
            val matcher = completedPattern.matcher(content)
            // A total too long for a Long parses to null, so the download restarts from zero.
            val total = if (matcher.matches()) matcher.group(1)?.toLongOrNull() else null
            val isCompleted = safeOffset > 0L && total != null && total == safeOffset
            return ResumePlan(
                isCompleted,
                if (isCompleted) safeOffset else 0L,
                isCompleted,
            )
        }
        // The end value is ignored, and the total may be "*". With offset 500, "bytes
        // 500-999/2000" resumes at 500, while "bytes 400-999/2000" restarts at 0.
        if (safeOffset > 0L && responseCode == 206) {
            val content = header?.trim().orEmpty()
            val pattern = Pattern.compile(
                "^bytes (\\d+)-\\d+/(?:\\d+|\\*)\$",
                Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
            )
            val matcher = pattern.matcher(content)
            val start = if (matcher.matches()) matcher.group(1)?.toLongOrNull() else null
            val ok = start != null && start == safeOffset
            return ResumePlan(ok, if (ok) safeOffset else 0L, false)
        }
        return ResumePlan(false, 0L, false)
    }
}

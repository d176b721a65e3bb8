/*
 * Handles results for the driver registration screen, with the action chosen by kind. Kind 0 turns
 * recognized text from an identity document into a number, a birth date, a display name and a
 * first surname. Kind 1 looks for a vehicle plate in recognized text. Any other kind launches the
 * given IntentSender through the activity's scanLauncher. Found fields are built into a JSONObject
 * and posted to the UI thread in a JsEvalRunnable, and only when something was found. NameParser
 * and PlateRegexes supply the normalization, labels and patterns.
 */
package app.dorravex

import android.content.IntentSender
import androidx.activity.result.IntentSenderRequest
import com.google.mlkit.vision.text.Text
import java.util.Locale
import org.json.JSONObject
import pe.dorravex.app.DriverRegistrationActivity

class TextRecognitionCallback(val activity: DriverRegistrationActivity, val kind: Int) :
    Function1<Any?, Any?> {
    /**
     * The type of value depends on kind: Text for 0 and 1, and IntentSender otherwise. A
     * mismatched value throws ClassCastException.
     */
    override fun invoke(value: Any?): Unit {
        when (kind) {
            0 -> {
                val result = value as Text
                val ocrLines = ArrayList<DniOcrLine>()
                // The index counts only non-blank lines, in the order the blocks and lines are
                // iterated.
                var index = 0
                for (block in result.textBlocks) {
                    val lines = block.lines
                    val entries = ArrayList<DniOcrLine>()
                    for (line in lines) {
                        val text = (line.text ?: "").trim()
                        val entry = if (text.isBlank()) null else {
                            val box = line.boundingBox
                            // A missing bounding box gives -1 for left and top, so such lines sort
                            // ahead of all boxed ones.
                            DniOcrLine(
                                text,
                                box?.left ?: -1,
                                box?.top ?: -1,
                                index++
                            )
                        }
                        if (entry != null) {
                            entries.add(entry)
                        }
                    }
                    ocrLines.addAll(entries)
                }
                // Lines are sorted by top and then by left, giving visual reading order. For
                // example, a line at top 40 comes before one at top 120 in any block order, and
                // lines with equal tops go left to right.
                val sortedList = ocrLines.sortedWith(
                    compareBy<DniOcrLine> { line -> line.top }.thenBy { line -> line.left }
                )
                val visualLines = ArrayList<String>()
                for (line in sortedList) {
                    visualLines.add(line.text.trim())
                }
                val trimmedLines = ArrayList<String>()
                for (candidate in visualLines) {
                    if (!candidate.isBlank()) {
                        trimmedLines.add(candidate)
                    }
                }
                val joined = trimmedLines.joinToString("\n")
                // Takes the first run of exactly eight digits with no digit on either side.
                // "12345678" matches, but nothing inside "123456789" does. If there is no match,
                // the value is the empty string.
                val dniMatch = Regex("(?<!\\d)\\d{8}(?!\\d)").find(joined)
                val dni = dniMatch?.value ?: ""
                // Matches two digits, two digits and four digits, split by spaces, dots, slashes
                // or hyphens. Groups 1 to 3 are day, month and year, and they are reordered below,
                // so DD/MM/YYYY becomes YYYY-MM-DD.
                val dobRegex = Regex("(?<!\\d)(\\d{2})[\\s./-]+(\\d{2})[\\s./-]+(\\d{4})(?!\\d)")
                val birthScanIndex = trimmedLines.indexOfFirst { line ->
                    NameParser.normalize(line).contains("NACIMIENTO", false)
                }
                // Search the date in the "NACIMIENTO" line and the three after it, if present.
                val dobScanLines = if (birthScanIndex >= 0) trimmedLines.drop(birthScanIndex).take(4) else trimmedLines
                // The first scanned line with a date wins. If no line has the birth label, every
                // line is searched.
                val dobMatch = dobScanLines.firstNotNullOfOrNull { line -> dobRegex.find(line) }
                val birthDate = if (dobMatch == null) "" else {
                    val groups = dobMatch.groupValues
                    val year = groups[3]
                    val month = groups[2]
                    val day = groups[1]
                    "$year-$month-$day"
                }
                val paternal = NameParser.extractName(trimmedLines, NameParser.paternoLabels)
                val maternal = NameParser.extractName(trimmedLines, NameParser.maternoLabels)
                val givenNames = NameParser.extractName(trimmedLines, NameParser.givenLabels)
                // The generic surname labels are tried only when neither the paternal nor the
                // maternal surname was found.
                val fallbackSurnames = if (!paternal.isBlank() || !maternal.isBlank()) "" else NameParser.extractName(trimmedLines, NameParser.surnameLabels)
                // Parts are keyed by their normalized form, so repeats that differ only in
                // normalization appear once, in the order given, paternal, maternal. associateBy
                // keeps the last spelling for each key, and that spelling is the one shown.
                val displayParts = LinkedHashSet<String>()
                val displayNameParts = listOf(givenNames, paternal, maternal, fallbackSurnames)
                val cleanedDisplayParts = displayNameParts.map { part -> NameParser.trimSeparators(part) }.filter { part -> !part.isBlank() }
                cleanedDisplayParts.forEach { part -> displayParts.add(NameParser.normalize(part)) }
                val originalNamesByNormalized = cleanedDisplayParts.associateBy { part -> NameParser.normalize(part) }
                val displayName = displayParts.mapNotNull { part -> originalNamesByNormalized[part] }.joinToString(" ")
                val cleanedSurname = NameParser.trimSeparators(paternal)
                // When no paternal surname was found, the first surname is taken from the fallback
                // surname text.
                val outputSurname = if (cleanedSurname.isBlank()) {
                    val remainingTokens = ArrayList<String>()
                    for (token in NameParser.trimSeparators(fallbackSurnames).split(' ')) {
                        if (!token.isBlank()) {
                            remainingTokens.add(token)
                        }
                    }
                    // The first surname runs up to and including the first token that is not a particle.
                    val surnameTokens = ArrayList<String>()
                    // For example, "DE LA CRUZ ROJAS" gives "DE LA CRUZ" when the normalized "DE"
                    // and "LA" are in NameParser.particles.
                    for (token in remainingTokens) {
                        surnameTokens.add(token)
                        if (!NameParser.particles.contains(NameParser.normalize(token))) {
                            break
                        }
                    }
                    surnameTokens.joinToString(" ")
                } else cleanedSurname
                // An object is posted only if the number, the date or the display name is
                // non-blank. A first surname on its own does not trigger it.
                if (!dni.isBlank() || !birthDate.isBlank() || !displayName.isBlank()) {
                    activity.runOnUiThread(
                        JsEvalRunnable(
                            activity,
                            JSONObject().put("dniNumber", dni).put("birthDate", birthDate).put(
                                "displayName",
                                displayName
                            ).put("firstSurname", outputSurname),
                            2
                        )
                    )
                }
            }
            1 -> {
                val result = value as Text
                var plate = ""
                val lines = ArrayList<String>()
                for (block in result.textBlocks) {
                    val blockLines = block.lines
                    val entries = ArrayList<String>()
                    for (line in blockLines) {
                        entries.add(line.text ?: "")
                    }
                    lines.addAll(entries)
                }
                // Lines are taken in recognition order, and the first accepted plate ends the loop
                // through break.
                while (lines.isNotEmpty()) {
                    val rawLine = lines.removeAt(0)
                    // Locale.ROOT keeps the uppercase result independent of the device locale. En
                    // and em dashes become '-' so that the patterns see a plain hyphen.
                    val candidate =
                        rawLine.uppercase(Locale.ROOT)
                            .replace('\u2013', '-')
                            .replace('\u2014', '-')
                    val trimmed = candidate.trim()
                    if (!trimmed.isBlank()) {
                        // A line exactly equal to an issuer keyword is skipped, while a line that
                        // only contains one is still tested.
                        val isIssuerKeyword =
                            PlateRegexes.issuerKeywords.any { keyword -> trimmed == keyword }
                        if (!isIssuerKeyword) {
                            val matchA = PlateRegexes.plateFormatAPattern.find(trimmed)
                            // Format A is accepted only when its second group has a letter.
                            // Otherwise the same line is still tried against format B.
                            if (matchA != null) {
                                val a = matchA.groupValues[1]
                                val b = matchA.groupValues[2]
                                var hasLetter = false
                                for (c in b) {
                                    if (Character.isLetter(c)) {
                                        hasLetter = true

                                        break
                                    }
                                }
                                if (hasLetter) {
                                    plate = "$a-$b"
                                    break
                                }
                            }
                            val matchB = PlateRegexes.plateFormatBPattern.find(trimmed)
                            // Format B needs a letter in its first group. Both formats output the
                            // two groups joined by a hyphen.
                            if (matchB != null) {
                                val a = matchB.groupValues[1]
                                val b = matchB.groupValues[2]
                                var hasLetter = false
                                for (c in a) {
                                    if (Character.isLetter(c)) {
                                        hasLetter = true

                                        break
                                    }
                                }
                                if (hasLetter) {
                                    plate = "$a-$b"
                                    break
                                }
                            }
                        }
                    }
                }
                if (!plate.isBlank()) {
                    activity.runOnUiThread(
                        JsEvalRunnable(
                            activity,
                            JSONObject().put("plate", plate),
                            1
                        )
                    )
                }
            }
            else -> {
                // The IntentSender is wrapped in an IntentSenderRequest for the activity's
                // registered launcher.
                activity.scanLauncher.launch(IntentSenderRequest.Builder(value as IntentSender).build())
            }
        }
    }
}

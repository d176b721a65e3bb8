package app.dorravex

import java.text.Normalizer
import java.util.Locale

/** Reads the name fields of a Peruvian identity card or driving licence from its OCR lines. */
object NameParser {
    val paternoLabels = listOf("APELLIDO PATERNO", "PRIMER APELLIDO")
    val maternoLabels = listOf("APELLIDO MATERNO", "SEGUNDO APELLIDO")
    val givenLabels = listOf("PRE NOMBRES", "PRENOMBRES", "NOMBRES")
    val surnameLabels = listOf("APELLIDOS")

    /** Words that start a compound surname, as in "DE LA CRUZ". */
    val particles = setOf("DE", "DEL", "LA", "LAS", "LOS", "SAN", "SANTA", "Y")

    private val allLabels = paternoLabels + maternoLabels + givenLabels + surnameLabels

    /** Upper case without accents, one char for one char, so positions match the original. */
    private fun fold(text: String): String = buildString(text.length) {
        for (c in text) append(Normalizer.normalize(c.toString(), Normalizer.Form.NFD)[0].uppercaseChar())
    }

    /** Upper case without accents and with single spaces, for comparing words. */
    fun normalize(text: String): String = fold(text).replace(Regex("\\s+"), " ").trim()

    /** Drops spaces and separators such as ':' or '-' at both ends. */
    fun trimSeparators(text: String): String = text.trim { it.isWhitespace() || it in ":;,.-_|/\\'\"" }

    /**
     * The value of the first line that carries one of [labels]: the rest of that line, or else the
     * next line when that is not a label too; "" when there is none.
     */
    fun extractName(lines: List<String>, labels: List<String>): String {
        for ((index, line) in lines.withIndex()) {
            val folded = fold(line)
            val match = labels.firstNotNullOfOrNull { label -> Regex(label.split(' ').joinToString("\\s*") + "\\b").find(folded) } ?: continue
            val sameLine = trimSeparators(line.substring(match.range.last + 1))
            if (sameLine.isNotBlank()) return sameLine
            val next = lines.getOrNull(index + 1) ?: return ""
            val nextFolded = normalize(next)
            return if (allLabels.any { nextFolded.contains(it) }) "" else trimSeparators(next)
        }
        return ""
    }
}

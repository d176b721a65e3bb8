/*
 * Pairs an optional tag with an int id; toString labels it Target.
 */
package app.dorravex

data class TagIdTarget(val tag: String?, val id: Int) {
    override fun toString(): String = "Target(tag=$tag, id=$id)"
}

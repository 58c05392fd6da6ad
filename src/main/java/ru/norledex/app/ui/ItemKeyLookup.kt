package ru.norledex.app.ui

internal class ItemKeyLookup(
    private val lookup: (Any?) -> Any,
    private val array: List<Any?>,
) : (Int) -> Any {
    /**
     * Indexes array, so an index outside its range throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = lookup(array[index])
}

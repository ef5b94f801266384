/*
 * A closed set of the eight block kinds that Markdown text splits into, so a `when` over MdBlock
 * must cover every one.
 */
package com.melbetor.angels.ui.screen

sealed class MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock()
    data class CodeBlock(val code: String, val lang: String) : MdBlock()
    data class Paragraph(val text: String) : MdBlock()
    /**
     * colCount is stored apart from rows, and nothing here ties it to the size of any row.
     */
    data class Table(val rows: List<List<String>>, val colCount: Int) : MdBlock()
    data class UnorderedList(val items: List<String>) : MdBlock()
    data class OrderedList(val items: List<String>) : MdBlock()
    data object HorizontalRule : MdBlock()
    data class Quote(val text: String) : MdBlock()
}

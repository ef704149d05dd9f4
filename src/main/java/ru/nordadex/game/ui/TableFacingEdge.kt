/*
 * Lists three table edges, left, right and bottom, with no top value.
 */
package ru.nordadex.game.ui

enum class TableFacingEdge { LEFT, RIGHT, BOTTOM }

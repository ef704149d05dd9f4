package ru.nordadex.game.ui

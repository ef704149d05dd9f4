package ru.nordadex.game.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A balance line made of a bean icon and the amount, which reports its on-screen centre
// through a callback.
@Composable
fun BubyshkaBalance(
    amount: Int,
    compact: Boolean,
    modifier: Modifier = Modifier,
    darkText: Boolean = false,
    onBalancePosition: ((Offset) -> Unit)? = null
) {
    // Fires again whenever the row's layout or position changes, so the callback can run many
    // times. The centre is in root coordinates, and a null callback reports nothing.
    Row(
        modifier = modifier.onGloballyPositioned { coordinates ->
            onBalancePosition?.invoke(coordinates.boundsInRoot().center)
        },
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BeanIcon(
            modifier = Modifier.size(if (compact) 14.dp else 18.dp)
        )
        // Line height stays 14.sp in both modes, so compact 12.sp text keeps the same line height
        // as 14.sp text.
        Text(
            text = amount.toString(),
            color = if (darkText) Color(0xFF352A1B) else Color.White,
            fontSize = if (compact) 12.sp else 14.sp,
            lineHeight = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

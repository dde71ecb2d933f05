package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A composable lambda value, not a function; callers invoke it inside their own layout.
 */
val appInfoRow: @Composable () -> Unit =
    {
        Row(
            modifier = Modifier.padding(18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Null content description marks the icon as decorative, so accessibility services
            // skip it and rely on the text beside it.
            Icon(
                Icons.Default.Info,
                null,
                Modifier.size(22.dp),
                MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Islamic Quiz 1.0", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                // Smaller size and onSurfaceVariant keep this line visually below the title.
                Text(
                    "Made with ❤️ by Jordan · Made in India 🇮🇳",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

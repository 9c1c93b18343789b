package app.theme

import androidx.compose.ui.unit.dp

/** The gap between the talking character and its speech line. */
val CharacterSpacing = 8.dp

/*
 * Builds the sign-in screen. It keeps the form's mode and typed text in remembered state and
 * reports every choice through callbacks, while the caller owns loading, errors and the sign-in
 * itself. Field draws one bordered input whose label shows through until something is typed, and
 * WayIn draws one outlined option row. The whole layout is forced right-to-left, with only the
 * email and password inputs switched back to left-to-right.
 */
package auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.dictionary.Mood
import app.dictionary.MoodAnimation
import app.filepicker.colors
import app.theme.AppTypography
import com.velnovia.player.R

/**
 * The login screen: the email sheet (name in sign-up mode, email, password, the error, submit and
 * the sign-in/sign-up toggle), then the other ways in: Google, the main app, the web login, and the
 * demo film. Every way in is inactive while [isLoading].
 */
@Composable
fun LoginScreen(
    isLoading: Boolean,
    errorMessage: String?,
    onLoginClick: () -> Unit,
    onDemoClick: () -> Unit,
    onBack: () -> Unit,
    onViwaClick: () -> Unit,
    onGoogleClick: () -> Unit,
    onEmail: (signUp: Boolean, name: String, email: String, password: String) -> Unit,
) {
    // Sign-up mode starts off, so the screen opens on sign-in. Toggling the mode changes only the
    // labels and whether the name field shows; the typed values survive the toggle.
    val signUp = remember { mutableStateOf(false) }
    // Plain remember keeps the texts across recompositions only, so they reset when the screen
    // leaves composition, and nothing here writes them to storage.
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // One flag drives submit and the three sign-in rows, so all four go inactive together while
    // the caller reports loading.
    val enabled = !isLoading
    // Right-to-left is forced here whatever the device locale, so inside this block Start means
    // the right edge and the close button sits at the top right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Box(Modifier.fillMaxSize().background(colors.background).systemBarsPadding()) {
            // The form is capped at 440 dp wide and centred at the top, and it scrolls so every
            // control stays reachable on short screens.
            Column(
                Modifier.align(Alignment.TopCenter).widthIn(max = 440.dp).verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 40.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(painterResource(R.drawable.logo), contentDescription = "زیبو", modifier = Modifier.height(40.dp))
                MoodAnimation(Mood.Login, 104.dp)
                Text(
                    if (signUp.value) "ساخت حساب زیبو" else "ورود به زیبو",
                    color = colors.textPrimary,
                    style = AppTypography.titleLarge,
                )
                Text(
                    "با همان حساب زیبو: کلمه‌ها به لایتنرت می‌روند و استاد هوشمند همین‌جا هم کنارت است.",
                    color = colors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = AppTypography.bodyMedium,
                )
                Spacer(Modifier.height(4.dp))
                // The name field shows only in sign-up mode, but its value is kept and still
                // passed to onEmail on sign-in.
                if (signUp.value) Field(name, "نام", KeyboardType.Text, ltr = false, isPassword = false)
                // Email and password are typed left-to-right inside the right-to-left screen.
                Field(email, "ایمیل", KeyboardType.Email, ltr = true, isPassword = false)
                Field(password, "رمز", KeyboardType.Password, ltr = true, isPassword = true)
                // The caller's error text is shown as given. A null message hides the line, and
                // the text stays until the caller changes it.
                if (errorMessage != null) {
                    // This colour has the same value as AppPalette.error's default but is written
                    // out here, so changing the palette does not change it.
                    Text(errorMessage, color = Color(0xFFFF8A80), textAlign = TextAlign.Center, style = AppTypography.bodySmall)
                }
                // Submit passes the current mode and all three texts to onEmail unchecked; empty
                // fields arrive as empty strings, so checking them is up to the caller.
                Box(
                    Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp))
                        .background(if (enabled) colors.accent else colors.surfaceVariant)
                        .clickable(enabled = enabled) { onEmail(signUp.value, name.value, email.value, password.value) },
                    contentAlignment = Alignment.Center,
                ) {
                    // While loading, a spinner replaces the label, and the box also switches to
                    // the variant fill and ignores taps.
                    if (isLoading) {
                        CircularProgressIndicator(Modifier.size(22.dp), color = colors.accent, strokeWidth = 2.dp)
                    } else {
                        Text(if (signUp.value) "ساخت حساب" else "ورود", color = colors.onAccent, style = AppTypography.labelLarge)
                    }
                }
                // clip comes before clickable, so the press ripple is cut to the rounded shape.
                // Flipping the mode clears neither the fields nor the caller's error.
                Text(
                    if (signUp.value) "حساب داری؟ وارد شو" else "حساب نداری؟ بساز",
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { signUp.value = !signUp.value }.padding(6.dp),
                    color = colors.accent,
                    style = AppTypography.labelMedium,
                )
                WayIn("ورود با گوگل", enabled, onGoogleClick)
                WayIn("ورود با برنامه‌ی زیبو", enabled, onViwaClick)
                WayIn("ورود از سایت زیبو", enabled, onLoginClick)
                Text(
                    "اول یه فیلم نمونه ببینم",
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onDemoClick).padding(6.dp),
                    color = colors.textMuted,
                    style = AppTypography.labelMedium,
                )
            }
            // After the form, so that it is on top of the form's scroll area.
            Box(
                Modifier.align(Alignment.TopStart).padding(12.dp).size(40.dp).clip(CircleShape).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Close, contentDescription = "بستن", tint = colors.textSecondary)
            }
        }
    }
}

/** One field of the email sheet, its label shown while it is empty. */
@Composable
private fun Field(value: MutableState<String>, label: String, keyboardType: KeyboardType, ltr: Boolean, isPassword: Boolean) {
    Box(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp)).background(colors.surface)
            .border(1.dp, colors.outline, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The label is drawn beneath the input only while the value is empty, so it disappears at
        // the first character and comes back when the text is cleared. It lies outside the
        // direction override, so it keeps the screen's right-to-left start even on the
        // left-to-right fields.
        if (value.value.isEmpty()) Text(label, color = colors.textMuted, style = AppTypography.bodyLarge)
        CompositionLocalProvider(LocalLayoutDirection provides if (ltr) LayoutDirection.Ltr else LayoutDirection.Rtl) {
            // Every keystroke writes straight into the caller's MutableState. singleLine keeps the
            // text on one line, and the cursor takes the accent colour.
            BasicTextField(
                value = value.value,
                onValueChange = { value.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = AppTypography.bodyLarge.copy(color = colors.textPrimary),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
            )
        }
    }
}

/** A bordered row for one of the other ways in. */
@Composable
private fun WayIn(text: String, enabled: Boolean, onClick: () -> Unit) {
    // The border is drawn before clickable, so the ripple fills the rounded area inside it. When
    // disabled, the row keeps its look but ignores taps.
    Box(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp))
            .border(1.dp, colors.outline, RoundedCornerShape(14.dp)).clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = colors.textPrimary, style = AppTypography.titleSmall)
    }
}

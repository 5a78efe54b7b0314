package com.obvimex.box

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Splash content: logo and app name fade in together over 650 ms on a light grey background.
 */
@Composable
fun LaunchSplashScreen() {
    // remember keeps one Animatable across recompositions; without it the fade would restart from
    // 0 on every frame.
    val alpha = remember { Animatable(0f) }
    val appName = stringResource(R.string.app_name)

    // The Unit key starts the fade once per entry into composition, not again on recomposition.
    LaunchedEffect(Unit) {
        alpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 650)
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF6F6F6)),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.graphicsLayer { this.alpha = alpha.value },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.launch_splash_logo),
                contentDescription = appName,
                modifier = Modifier.size(56.dp)
            )
            Spacer(modifier = Modifier.width(14.dp))
            // The height matches the 56 dp logo, so the text is centred against the image.
            Box(
                modifier = Modifier.height(56.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = appName,
                    fontSize = 34.sp,
                    lineHeight = 40.sp,
                    letterSpacing = 0.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF111111)
                )
            }
        }
    }
}

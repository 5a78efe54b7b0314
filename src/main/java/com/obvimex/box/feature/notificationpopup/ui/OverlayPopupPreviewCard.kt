/*
 * Renders a white card that previews an overlay popup: a faint watermark sits behind a centered
 * title, an image area and two equal-width buttons. When imageUri has non-blank text, it goes
 * through StoredMediaResolver into Coil's AsyncImage. Otherwise the image area shows the drawable
 * resource given by placeholderResId. The composable holds no state, and the buttons get only a
 * label and a modifier here.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.obvimex.box.core.media.StoredMediaResolver
import com.obvimex.box.core.ui.component.AppPreviewButton

@Composable
fun OverlayPopupPreviewCard(
    title: String,
    imageUri: String?,
    placeholderResId: Int,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        // BoxWithConstraints exposes maxWidth so the watermark can scale with the card. Its font
        // size is 16% of maxWidth, with the dp number reused as sp and clamped to 44..77. A 360dp
        // card gives 57.6sp, a 240dp card gives 38.4 (raised to 44), and a 600dp card gives 96
        // (lowered to 77). The 324dp minimum height keeps the card from collapsing below the
        // watermark.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 324.dp),
        ) {
            // Faint watermark text behind the content, scaled with the card width
            Text(
                text = "ICYliveX",
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(),
                color = Color(0x14000000),
                fontSize = (maxWidth * 0.16f).value.coerceIn(44f, 77f).sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
            )

            // spacedBy(0.dp) adds no gaps, so the vertical spacing comes only from the image box's
            // top and bottom padding and the button row's offset.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 2.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = title,
                    color = Color(0xFF111111),
                    style = MaterialTheme.typography.titleLarge,
                )

                // The padding comes before height, so the box takes 10 + 226 + 12 = 248dp. The
                // image slot is 226dp, and clipping rounds the corners of whatever is drawn
                // inside.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp, bottom = 12.dp)
                        .height(226.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.Transparent),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null, empty or whitespace-only imageUri all fall through to the
                    // placeholder, so the resolver is never called with blank text.
                    if (!imageUri.isNullOrBlank()) {
                        // ContentScale.Fit keeps the whole image visible inside the 226dp-high
                        // slot. It leaves empty bands on the sides or top and bottom when the
                        // aspect ratio differs from the slot's.
                        AsyncImage(
                            model = StoredMediaResolver.toUiModel(imageUri),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(226.dp),
                            alignment = Alignment.Center,
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        // The placeholder keeps a fixed 90dp square and is centered by the box's
                        // contentAlignment, however wide the card is.
                        Image(
                            painter = painterResource(placeholderResId),
                            contentDescription = null,
                            modifier = Modifier
                                .width(90.dp)
                                .height(90.dp),
                        )
                    }
                }

                // offset shifts only where the row is drawn, not its layout space. Moving it up
                // 15dp passes the 12dp bottom padding and overlaps the image slot by 3dp, while
                // the column still reserves the row's original space below.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset(y = (-15).dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons use weight(1f), so they split the width left after the 12dp
                    // spacer equally.
                    AppPreviewButton(
                        "切换壁纸",
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(12.dp))
                    AppPreviewButton(
                        "完成",
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

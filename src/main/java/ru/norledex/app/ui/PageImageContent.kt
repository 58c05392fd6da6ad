/*
 * Shows one decoded homework page image full width inside a column.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import ru.norledex.app.data.HomeworkPage

internal class PageImageContent(
    private val image: ImageBitmap,
    private val page: HomeworkPage,
) {
    @Composable
    fun ColumnScope.Content() {
            Image(
                bitmap = image,
                contentDescription = "Страница ${page.sortOrder + 1}",
                modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp, max = 520.dp),
                contentScale = ContentScale.Fit,
            )
    }
}

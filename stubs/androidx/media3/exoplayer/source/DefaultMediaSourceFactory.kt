// Stand-in for media3's androidx.media3.exoplayer.source.DefaultMediaSourceFactory: holds the data source factory the
// player stand-in reads media with.
package androidx.media3.exoplayer.source

import android.content.Context
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.extractor.DefaultExtractorsFactory

/**
 * Drops the extractors factory, which media3 parses progressive media with.
 */
class DefaultMediaSourceFactory @JvmOverloads constructor(
    internal val dataSourceFactory: DefaultDataSource.Factory,
    @Suppress("UNUSED_PARAMETER") extractorsFactory: DefaultExtractorsFactory = DefaultExtractorsFactory(),
) {
    constructor(context: Context) : this(DefaultDataSource.Factory(context))
}

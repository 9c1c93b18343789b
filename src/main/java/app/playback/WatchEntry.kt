/*
 * Holds one watch-table row as an immutable value, with derived completion and progress.
 */
package app.playback

data class WatchEntry(
	val mediaKey:String,
	val uri:String,
	val path:String?,
	val title:String,
	val durationMs:Long,
	val positionMs:Long,
	val updatedAt:Long,
	val subtitleId:String?,
	val subtitleUri:String?,
	val secondSubtitleId:String?,
	val secondSubtitleUri:String?,
	val subtitleOffsetMs:Long,
	val speed:Float,
){
	/**
	 * Past 95% counts as finished: 96000 of 100000 ms is, 95000 is not, and zero duration never
	 * is.
	 */
	val isFinished:Boolean get()= this.durationMs>0L&&this.positionMs>this.durationMs*.95
	val progress:Float get()= if(this.durationMs>0L) (this.positionMs.toFloat()/this.durationMs.toFloat()).coerceIn(0f,1f)else 0f
}

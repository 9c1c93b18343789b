/*
 * Multi-purpose holder whose constructor sets kind and fills primary, secondary and flag with
 * objects whose roles depend on that kind. Each method casts those fields back, so it only works
 * for the kind that stored matching types. Kind 5 finds a pointer matching a position, kind 1
 * reports whether a selection is crossed, and kind 2 drives a selection manager. Kind 4 creates
 * and configures a MediaCodec inside an adapter, releasing whatever was built if setup throws.
 */
package app.dictionary

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Build
import android.os.HandlerThread
import android.os.Trace
import android.speech.tts.TextToSpeech
import android.view.Surface
import java.io.IOException
import java.util.Locale

class ControlHolder : U1.j_2 {
	val kind: Int
	var primary: Any? = null
	var secondary: Any? = null
	/**
	 * Kind 1 stores the start-handle flag here, and kinds 2 and 4 start with it true.
	 */
	var flag: Boolean = false

	constructor() {
		this.kind = 3
	}

	constructor(pointerChanges: l.p_2, pointerEvent: a3.a_2) {
		this.kind = 5
		secondary = pointerChanges
		primary = pointerEvent
	}

	constructor(adapterThread: U1.b_2, enqueuerThread: U1.b_2) {
		this.kind = 4
		this.secondary = adapterThread
		this.primary = enqueuerThread
		this.flag = true
	}

	constructor(isStartHandle: Boolean, selection: M.w_2, info: M.t_2) {
		this.kind = 1
		this.flag = isStartHandle
		this.secondary = selection
		this.primary = info
	}

	constructor(manager: M.V_2) {
		this.kind = 2
		this.primary = manager
		this.flag = true
	}

	/**
	 * Returns h of the first pointer in the event's k_2 list whose a matches position per
	 * y0.r_2.d, and false when nothing matches or the list is empty. Needs primary set by the
	 * kind-5 constructor.
	 */
	fun isEnabled(position: Long): Boolean {
		val pointers = (primary as a3.a_2).k_2 as List<*>
		var match: Any? = null
		for (pointer in pointers) {
			if (y0.r_2.d((pointer as y0.u_2).a, position)) {
				match = pointer
				break
			}
		}
		return (match as y0.u_2?)?.h ?: false
	}

	/**
	 * Compares info.b with info.c: b=2, c=5 gives NOT_CROSSED, b=5, c=2 gives CROSSED, and equal
	 * values give COLLAPSED.
	 */
	fun crossState(): M.k {
		val info = primary as M.t_2
		val start = info.b
		val end = info.c
		if (start < end) return M.k.NOT_CROSSED
		if (start > end) return M.k.CROSSED
		return M.k.COLLAPSED
	}

	/**
	 * Applies the stored selection to the manager only while flag is still true.
	 */
	fun applySelection() {
		if (flag) {
			M.V_2.a(primary as M.V_2, secondary as P0.O?)
		}
	}

	fun dragSelection(startPosition: U0.x_2, endPosition: Long, pressed: Boolean, ktx: B2.a_2,): Long {
		val vm = primary as M.V_2
		val newSelection = M.V_2.c(vm, startPosition, endPosition, pressed, false, ktx, false)
		// This is the only place flag changes after construction, and it is never set back, so one
		// differing drag result stops applySelection for this holder.
		if (!P0.O.a(newSelection, secondary as P0.O?)) flag = false
		// A collapsed result (per P0.O.c) switches the manager to Cursor mode, and any other
		// result switches it to Selection.
		vm.p(if (P0.O.c(newSelection)) B.g0_2.Cursor else B.g0_2.Selection)
		return newSelection
	}

	/**
	 * Creates the codec by name, wraps it in an E0.g0_2 adapter, then configures it with the
	 * format, surface, crypto and computed flags. The trace section spans only creation and
	 * wrapping.
	 */
	@Throws(IOException::class)
	override fun h(configuration: p3.p_2): E0.g0_2 {
		val codecInfo = (configuration.a as U1.n_2).a_3
		var codec: MediaCodec? = null
		var adapter: E0.g0_2? = null
		try {
			Trace.beginSection("createCodec:$codecInfo")
			codec = MediaCodec.createByCodecName(codecInfo)
			val l: U1.l_2
			val value: Int
			// On API 36+ with flag set, B.n0_2 is used with base flag 4. Otherwise U1.e_2 is bound
			// to the thread from primary, with base flag 0.
			if (flag && Build.VERSION.SDK_INT >= 36) {
				l = B.n0_2(29, codec)
				value = 4
			} else {
				l = U1.e_2(codec, (primary as U1.b_2).get() as HandlerThread?)
				value = 0
			}
			adapter = E0.g0_2(codec, (secondary as U1.b_2).get() as HandlerThread?, l, configuration.f as O2.i_2?)
			Trace.endSection()
			// With no surface, when the codec info's h is set on API 35+, bit 8 is ORed in: base 4
			// becomes 12, and base 0 becomes 8.
			val surface = configuration.d as Surface?
			val flags = if (surface == null && (configuration.a as U1.n_2).h && Build.VERSION.SDK_INT >= 35) value or 8 else value
			E0.g0_2.b(adapter, configuration.b as MediaFormat?, surface, configuration.e as MediaCrypto?, flags)
			return adapter
		} catch (e: Exception) {
			// If the adapter was never built, only the raw codec is released. Otherwise the
			// adapter is released. The exception is rethrown either way.
			if (adapter == null) {
				codec?.release()
			} else {
				adapter.release()
			}
			throw e
		}
	}

	/**
	 * Only kind 1 gets a custom string, built from flag, crossState and the stored info.
	 */
	override fun toString(): String {
		when (kind) {
			1 -> return "SingleSelectionLayout(isStartHandle=$flag, crossed=${crossState()}, info=\n\t$primary)"
			else -> return super.toString()
		}
	}
}

/*
 * Remembers a value across recompositions and restores it from a state registry through two slots.
 * The first slot holds a SavedEntry built from the registry's saved value or from init, and the
 * second holds a RegisterEffect that is rebuilt whenever the entry, saver, registry, key, value or
 * inputs change. That effect is passed to Effects.sideEffect on every pass.
 */
package compose.saveable

import effects.RegisterEffect

import funcs.RestoreFunction
import funcs.SaveFunction

import runtime.ComposerState
import runtime.Composers
import runtime.Composition
import runtime.Effects

import savers.LambdaSaver

import java.util.Arrays

/** Saver used by [rememberSaveable] when no custom one is given. */
@JvmField
val defaultSaver: LambdaSaver = LambdaSaver(4, SaveFunction(7), RestoreFunction(8))

fun unsavableMessage(value: Any?): String {
    return "$value cannot be saved using the current SaveableStateRegistry. " +
        "The default implementation only supports types which can be stored inside the Bundle. " +
        "Please consider implementing a custom Saver for this class and pass it to rememberSaveable()."
}

fun rememberSaveableImpl(
    vararg inputs: Any?,
    saver: StateSaver<Any?, Any?>,
    init: () -> Any?,
    composer: Composition,
    changed: Int,
): Any? {
    val state = composer as ComposerState
    // The compound key hash in base 36 becomes the registry key, so a hash of 35 gives "z".
    val key = state.compoundKeyHash.toString(36)
    val registry = state.consume(RegistryLocals.local) as StateRegistry?
    var slot = state.nextSlot()
    val empty = Composers.empty
    if (slot === empty) {
        // First composition: restore from the registry when it has a value for this key.
        val saved = registry?.consume(key)
        val restored = if (saved != null) saver.restore(saved) else null
        val initial = restored ?: init()
        val created = SavedEntry(saver, registry, key, initial, inputs)
        state.updateSlot(created)
        slot = created
    }
    val entry = slot as SavedEntry
    var value: Any? = null
    // A stored value is reused only when the inputs match element by element. Otherwise, as with a
    // null value, init runs again.
    if (Arrays.equals(inputs, entry.inputs)) {
        value = entry.value
    }
    if (value == null) {
        value = init()
    }
    // The registration is rebuilt whenever any of its parts changed.
    val invalid = state.changed(entry) or
        ((((changed and 0x70) xor 0x30) > 32 && state.changed(saver)) || (changed and 0x30) == 32) or
        // Boolean or does not short-circuit, so every state.changed check here runs on each pass.
        state.changed(registry) or
        state.changedText(key) or
        state.changed(value) or
        state.changed(inputs)
    var effect = state.nextSlot()
    val result: Any?
    if (!invalid && effect !== empty) {
        result = value
    } else {
        result = value
        val registration = RegisterEffect(entry, saver, registry, key, value, inputs, 1)
        state.updateSlot(registration)
        effect = registration
    }
    Effects.sideEffect(effect as Function0<*>, state)
    return result
}

fun rememberSaveable(
    vararg inputs: Any?,
    init: () -> Any?,
    composer: Composition,
): Any? {
    // 3456 is 0xD80: and-ing with 0x70 gives 0, and xor 0x30 gives 48, which is above 32, so the
    // saver is compared. And-ing with 0x30 gives 0, not 32.
    return rememberSaveableImpl(*inputs, saver = defaultSaver, init = init, composer = composer, changed = 3456)
}

fun rememberSaveableWithSaver(
    vararg inputs: Any?,
    saver: StateSaver<Any?, Any?>,
    init: () -> Any?,
    composer: Composition,
    changed: Int,
): Any? {
    return rememberSaveableImpl(
        *inputs,
        saver = saver,
        init = init,
        composer = composer,
        changed = ((changed shl 3) and 0x1c00) or 0x180,
    )
}

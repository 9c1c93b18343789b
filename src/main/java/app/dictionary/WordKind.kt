/*
 * Pairs each kind with its sentence lines and short options. Book has both lists empty, and the
 * animation is the enum name.
 */
package app.dictionary

/**
 * What the talking character speaks about: the short [options] it says first, the sentence [lines]
 * that follow, and its Rive [animation]. The project names only [Book] and holds none of the
 * lines, options or animation names, so the lists are empty and [TalkingCharacter] has nothing
 * to say until they are filled in.
 */
enum class WordKind(val lines: List<String>, val options: List<String>) {
    Book(emptyList(), emptyList());

    /** The Rive animation played while this kind speaks. */
    val animation: String
        get() = name
}

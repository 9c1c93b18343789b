/*
 * Lists the mascot's moods; each mood's animation is its enum name, so Sad plays "Sad".
 */
package app.dictionary

/**
 * The mascot's moods, shown by [MoodAnimation]. The Rive file and its animation names are not in
 * the project, so each mood's [animation] is its entry name.
 */
enum class Mood {
    Thinking,
    Happy,
    Sad,
    Tired,
    Login,
    Empty,
    Permission,
    Update;

    /** The Rive animation played for this mood. */
    val animation: String
        get() = name
}

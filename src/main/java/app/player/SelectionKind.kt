package app.player

/** What a word-picking gesture picked in a subtitle line: one word, the whole line, or a phrase. */
enum class SelectionKind { Word, Line, Phrase }

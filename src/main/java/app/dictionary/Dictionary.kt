package app.dictionary

/** The dictionary the subtitle lines look picked words up in (issue 8); the player screen only hands it on. */
class Dictionary

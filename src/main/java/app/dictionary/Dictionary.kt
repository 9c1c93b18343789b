package app.dictionary

/** The dictionary the subtitle lines look picked words up in; the player screen only hands it on. */
class Dictionary

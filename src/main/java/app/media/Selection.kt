package app.media

/** A word or phrase picked in the subtitle while the dictionary sheet shows it; the overlay only tests for one. */
class Selection

package app.captions

/** The on-device English speech pack: installed, downloading, available to download, or not offered. */
enum class PackStatus { Installed, Pending, Missing, Unsupported }

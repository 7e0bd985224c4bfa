package kz.seltetia.android.feature.locations

/** Whether the backend offers the owner's locations list; UNKNOWN until the first answer. */
enum class LocationsSupport { UNKNOWN, SUPPORTED, UNSUPPORTED }

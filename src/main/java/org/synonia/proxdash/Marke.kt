package org.synonia.proxdash

// Marke mit Titel, Farbe und Zielpfad.
class Marke(val titel: String, val farbe: Long, val pfad: String)

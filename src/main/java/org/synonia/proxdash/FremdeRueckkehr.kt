/*
 * Exception whose fixed German message says the sign-in does not match this app and must be
 * started again.
 */
package org.synonia.proxdash

class FremdeRueckkehr :
    Exception("Die Anmeldung passt nicht zu dieser App – bitte noch einmal beginnen")

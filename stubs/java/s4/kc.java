// Stand-in for ML Kit's document-scanner failure reasons (obfuscated s4.kc).
package s4;

public enum kc {
    LOW_MEMORY, GOOGLE_PLAY_SERVICES_VERSION_TOO_OLD, UNKNOWN_ERROR
}

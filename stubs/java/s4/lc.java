// Stand-in for ML Kit's log event types (obfuscated s4.lc).
package s4;

public enum lc {
    ON_DEVICE_DOCUMENT_SCANNER_UI_CREATE
}

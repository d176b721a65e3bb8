// Stand-in for AndroidX WorkManager's Configuration.
package androidx.work;

/**
 * Empty here, unlike AndroidX's Configuration, which has a Builder.
 */
public class Configuration {
}
